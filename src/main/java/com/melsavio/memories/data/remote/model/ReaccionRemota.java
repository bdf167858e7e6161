/*
 * Holds one reaction by a user on a publication, with the publication nested in it.
 */
package com.melsavio.memories.data.remote.model;

public class ReaccionRemota {
    public int id;
    public int user_id;
    public int publicacion_id;
    public String tipo_reaccion;
    public Publicacion publicacion;
}
