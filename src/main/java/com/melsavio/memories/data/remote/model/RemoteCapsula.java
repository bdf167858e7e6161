/*
 * Holds one capsule returned from the remote side; its images are a single string, as in
 * CapsulaRequest.
 */
package com.melsavio.memories.data.remote.model;

public class RemoteCapsula {
    public long id;
    public String fecha_creacion;
    public String imagenes;
    public String titulo;
    public String texto;
}
