/*
 * Holds a login result: a success flag, a message, the user and two separate token fields.
 */
package com.melsavio.memories.data.remote.model;

// ── Respuestas envueltas ──

public class LoginResponse {
    public boolean success;
    public String message;
    public RemoteUser user;
    public String plainTextToken;
    public String token;
}
