/*
 * Holds the id of the user invited to a community; the constructor only stores it.
 */
package com.melsavio.memories.data.remote.model;

public class CommunityInviteRequest {
    public int user_id;

    public CommunityInviteRequest(int user_id) {
        this.user_id = user_id;
    }
}
