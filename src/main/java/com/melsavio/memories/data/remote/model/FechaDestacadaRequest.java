/*
 * Holds a highlighted date to send; all five constructor parameters are strings, so passing them
 * in the wrong order compiles without complaint and swaps the fields.
 */
package com.melsavio.memories.data.remote.model;

public class FechaDestacadaRequest {
    public String concepto;
    public String mensaje;
    public String fecha;
    public String tipo;
    public String periodo;

    /**
     * Order is concepto, mensaje, fecha, tipo, periodo, each stored in the field of the same name.
     */
    public FechaDestacadaRequest(String concepto, String mensaje,
                                  String fecha, String tipo, String periodo) {
        this.concepto = concepto;
        this.mensaje  = mensaje;
        this.fecha    = fecha;
        this.tipo     = tipo;
        this.periodo  = periodo;
    }
}
