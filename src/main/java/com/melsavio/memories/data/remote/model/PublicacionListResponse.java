/*
 * Wraps a list of publications under one data field; the list is null if never set.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class PublicacionListResponse {
    public List<Publicacion> data;
}
