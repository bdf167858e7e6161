package com.melsavio.memories.data.remote.model;

public class ComunidadRequest {
    public String name;
    public String description;

    /**
     * Name and description are stored as passed, with no trimming or checks.
     */
    public ComunidadRequest(String name, String description) {
        this.name        = name;
        this.description = description;
    }
}
