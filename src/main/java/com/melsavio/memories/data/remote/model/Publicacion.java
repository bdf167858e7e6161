/*
 * Holds one publication with its author, image list and mentioned users nested in it; it keeps two
 * photo fields, urlfoto and urlfoto_url, side by side, plus a separate image list.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

// ==================== PUBLICACIÓN ====================

public class Publicacion {
    public int id;
    public int user_id;
    public String emocion;
    public String fecha;
    public String categoria;
    public String contenido;
    public String urlfoto;
    public String urlfoto_url;
    public String visibility;
    public RemoteUser user;
    public List<PublicacionImagen> images;
    public List<RemoteUser> menciones;
}
