/*
 * Holds the title, text and images of a capsule to send; the images travel as one string, not a
 * list.
 */
package com.melsavio.memories.data.remote.model;

// ── Cápsulas ──

public class CapsulaRequest {
    public String titulo;
    public String texto;
    public String imagenes;

    public CapsulaRequest(String titulo, String texto, String imagenes) {
        this.titulo   = titulo;
        this.texto    = texto;
        this.imagenes = imagenes;
    }
}
