/*
 * Holds one incident returned from the remote side, with its state and image URLs; the URL list is
 * null if never set.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class RemoteIncidencia {
    public int id;
    public String tipo;
    public String descripcion;
    public String email_contacto;
    public String estado;
    public List<String> imagenes_urls;
    public String created_at;
}
