/*
 * Holds the id of the user a friend request is sent to; the constructor only stores it.
 */
package com.melsavio.memories.data.remote.model;

// ── Body requests ──

public class PeticionRequest {
    public int amigo_id;

    public PeticionRequest(int amigoId) {
        this.amigo_id = amigoId;
    }
}
