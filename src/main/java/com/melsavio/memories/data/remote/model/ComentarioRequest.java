/*
 * Holds the body for posting a comment; the constructor puts the content first and the publication
 * id second.
 */
package com.melsavio.memories.data.remote.model;

public class ComentarioRequest {
    public String contenido;
    public int publicacion_id;

    public ComentarioRequest(String contenido, int publicacionId) {
        this.contenido = contenido;
        this.publicacion_id = publicacionId;
    }
}
