/*
 * Holds the fields of a new publication; it has no constructor, so every field starts null until
 * the caller sets it.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class CrearPublicacionRequest {
    public String contenido;
    public String visibility;
    public List<Integer> visible_to;
    public String emocion;
    public String fecha;
    public String categoria;
    public String urlfoto;
    public List<String> images;
}
