/*
 * Holds an incident report to send, with its type, description, contact email and image strings.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class IncidenciaRequest {
    public String tipo;
    public String descripcion;
    public String email_contacto;
    public List<String> imagenes;
}
