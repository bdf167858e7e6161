/*
 * Holds one comment on a publication, with its author and the publication nested as objects.
 */
package com.melsavio.memories.data.remote.model;

public class ComentarioRemoto {
    public int id;
    public int publicacion_id;
    public int user_id;
    public String contenido;
    public String created_at;
    public Publicacion publicacion;
    public RemoteUser user;
}
