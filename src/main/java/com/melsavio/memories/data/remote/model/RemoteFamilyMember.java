/*
 * Holds one family tree node. node_id is a primitive long, but both parent ids and linked_user_id
 * are boxed types, so they can be null, for a node with no parent or no linked user.
 */
package com.melsavio.memories.data.remote.model;

public class RemoteFamilyMember {
    public long id;
    public String nombre;
    public String apellidos;
    public String relacion;
    public long node_id;
    public Long parent_node_id;
    public Long parent_node_id2;
    public String foto;
    public Integer linked_user_id;
    public String email;
    public boolean en_app;
}
