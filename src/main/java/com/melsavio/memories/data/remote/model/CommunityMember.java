/*
 * Holds one community membership, linking a user id to a community id with a role and a status.
 */
package com.melsavio.memories.data.remote.model;

/** Miembro de una comunidad. */
public class CommunityMember {
    public int id;
    public int user_id;
    public int community_id;
    public String role;
    public String status;
    public RemoteUser user;
}
