/*
 * Holds the name and profile photo URL returned for an invitation.
 */
package com.melsavio.memories.data.remote.model;

public class InviteResponse {
    public String name;
    public String foto_perfil_url;
}
