/*
 * Holds the id of a publication to attach to a community; the constructor only stores it.
 */
package com.melsavio.memories.data.remote.model;

public class CommunityPostRequest {
    public int publicacion_id;

    public CommunityPostRequest(int publicacion_id) {
        this.publicacion_id = publicacion_id;
    }
}
