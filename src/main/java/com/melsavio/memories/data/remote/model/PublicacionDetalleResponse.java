/*
 * Wraps a single publication under one data field; it is null if never set.
 */
package com.melsavio.memories.data.remote.model;

public class PublicacionDetalleResponse {
    public Publicacion data;
}
