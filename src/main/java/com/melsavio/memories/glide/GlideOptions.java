package com.melsavio.memories.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * Opciones de petición tipadas de la app. GlideRequests guarda siempre sus opciones
 * como GlideOptions; no añade nada a RequestOptions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
