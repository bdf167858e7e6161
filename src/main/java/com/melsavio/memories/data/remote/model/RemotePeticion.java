/*
 * Holds one friend request between a sender and a receiver, with both users nested in it and a
 * state string.
 */
package com.melsavio.memories.data.remote.model;

public class RemotePeticion {
    public int id;
    public int emisor_id;
    public int receptor_id;
    public String estado;
    public RemoteUser emisor;
    public RemoteUser receptor;
}
