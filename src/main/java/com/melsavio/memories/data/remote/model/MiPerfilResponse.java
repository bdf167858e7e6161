/*
 * Wraps the current user's profile under one data field; it is null if never set.
 */
package com.melsavio.memories.data.remote.model;

public class MiPerfilResponse {
    public RemoteUser data;
}
