/*
 * Holds one image of a publication, with its URL, storage path, filename and an int order.
 */
package com.melsavio.memories.data.remote.model;

public class PublicacionImagen {
    public int id;
    public String url;
    public String storage_path;
    public String filename;
    public int order;
}
