/*
 * Holds the Google sign-in data to send; the constructor stores idToken in the snake_case field
 * id_token.
 */
package com.melsavio.memories.data.remote.model;

public class GoogleLoginRequest {
    public String id_token;
    public String email;
    public String name;

    public GoogleLoginRequest(String idToken, String email, String name) {
        this.id_token = idToken;
        this.email = email;
        this.name = name;
    }
}
