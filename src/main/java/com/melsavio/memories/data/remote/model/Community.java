/*
 * Holds a community with its members, publications and creator nested in it; every field is public
 * and has no checks.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class Community {

    public int id;
    public String name;
    public String description;
    public String created_at;
    public String updated_at;
    /** ID del usuario creador. */
    public int created_by;
    public List<CommunityMember> members;
    public List<Publicacion> publicaciones;
    public RemoteUser creator;
}
