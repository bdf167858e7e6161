package com.melsavio.memories.data.remote.model;

public class LoginRequest {
    public String email;
    public String password;

    /**
     * Body of auth/login; both values are sent as given.
     */
    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
