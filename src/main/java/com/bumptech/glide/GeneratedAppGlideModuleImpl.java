package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.melsavio.memories.glide.GlideRequests;
import com.melsavio.memories.glide.MemfeelGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Lo que el procesador de anotaciones de Glide generaría para {@link MemfeelGlideModule}:
 * Glide busca esta clase por su nombre (Glide.getAnnotationGeneratedGlideModules) y solo
 * así aplica el módulo de la app. Escrita a mano porque el build no ejecuta ese procesador.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final MemfeelGlideModule appGlideModule;

    /** Glide la crea por reflexión con el contexto de la aplicación. */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MemfeelGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    /** Glide.with(...) devuelve GlideRequests, como con el código generado. */
    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
