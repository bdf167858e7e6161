/*
 * Holds the body for reacting to a publication; the constructor takes the publication id first,
 * then the reaction type.
 */
package com.melsavio.memories.data.remote.model;

public class ReaccionRequest {
    public int publicacion_id;
    public String tipo_reaccion;

    public ReaccionRequest(int publicacionId, String tipoReaccion) {
        this.publicacion_id = publicacionId;
        this.tipo_reaccion = tipoReaccion;
    }
}
