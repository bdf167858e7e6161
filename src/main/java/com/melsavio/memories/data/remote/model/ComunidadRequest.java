package com.melsavio.memories.data.remote.model;

public class ComunidadRequest {
    public String name;
    public String description;
    /** Foto y banner elegidos, en Base64; null (no se envían) si no se eligieron. */
    public String imagen;
    public String banner;

    /**
     * Name and description are stored as passed, with no trimming or checks.
     */
    public ComunidadRequest(String name, String description) {
        this.name        = name;
        this.description = description;
    }
}
