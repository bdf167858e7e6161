package com.melsavio.memories.glide;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.SessionManager;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Configura Glide para cargar las URLs con un OkHttpClient propio que
 * adjunta el header {@code Authorization: Bearer <token>} a las peticiones
 * que vayan al host de la API. El token sale de {@link SessionManager#getToken()}.
 */
@GlideModule
public class MemfeelGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull com.bumptech.glide.Glide glide,
                                   @NonNull com.bumptech.glide.Registry registry) {
        // The interceptor lives as long as the client, so it holds the application context and not
        // a screen context.
        Context appCtx = context.getApplicationContext();

        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    String host = original.url().host();
                    // The API host is the one ApiClient uses now, read on every request.
                    String apiHost = Uri.parse(ApiClient.urlBase()).getHost();
                    // El token solo se adjunta si el host coincide con el de la
                    // API, para no enviarlo a otros servidores.
                    if (apiHost != null && apiHost.equals(host)) {
                        // The token is read on every request, so a login or logout after
                        // registration applies without rebuilding the client.
                        String token = new SessionManager(appCtx).getToken();
                        // With a null or empty token the request goes out with no Authorization
                        // header.
                        if (token != null && !token.isEmpty()) {
                            // header() replaces any Authorization header the request already had.
                            original = original.newBuilder()
                                    .header("Authorization", "Bearer " + token)
                                    .build();
                        }
                    }
                    return chain.proceed(original);
                })
                .build();

        // Replaces Glide's default GlideUrl loader, so every URL load goes through this client.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // No se buscan módulos de Glide declarados en el AndroidManifest.
        return false;
    }
}
