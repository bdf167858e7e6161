/*
 * Holds one highlighted date returned from the remote side; favorito and activo are primitive
 * booleans, so they read false whenever they are never assigned.
 */
package com.melsavio.memories.data.remote.model;

public class RemoteFechaDestacada {
    public long id;
    public String concepto;
    public String mensaje;
    public String fecha;
    public String tipo;
    public String periodo;
    public boolean favorito;
    public boolean activo;
    public String created_at;
}
