package com.melsavio.memories.data.remote;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Cliente Retrofit de la API de la app (Gson sobre OkHttp).
 * Cada petición lleva {@code Accept: application/json} y, si hay sesión,
 * {@code Authorization: Bearer <token>} leído de {@link SessionManager} al hacer la llamada.
 */
public final class ApiClient {

    /** URL base del backend de producción. */
    public static final String URL_PRODUCCION = "https://app.memories.example/api/app/";
    /** Propiedad del sistema que cambia la URL base (la réplica local en pruebas y ejecuciones). */
    public static final String PROPIEDAD_URL = "memories.api.url";

    private static ApiService api;
    private static String urlActual;
    private static Context contextoActual;

    private ApiClient() { }

    /** URL base en uso: la de la propiedad {@link #PROPIEDAD_URL} si está puesta, si no la de producción. */
    public static String urlBase() {
        String url = System.getProperty(PROPIEDAD_URL);
        if (url == null || url.trim().isEmpty()) return URL_PRODUCCION;
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Servicio de la API. Se reconstruye cuando cambia la URL base o la aplicación,
     * y si no se reutiliza el mismo.
     */
    public static synchronized ApiService getApi(Context context) {
        String url = urlBase();
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (api == null || !url.equals(urlActual) || app != contextoActual) {
            OkHttpClient cliente = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request.Builder b = chain.request().newBuilder()
                                .header("Accept", "application/json");
                        // El token se lee en cada llamada: un login o un logout posterior
                        // se aplica sin reconstruir el cliente
                        String token = new SessionManager(app).getToken();
                        if (token != null && !token.isEmpty()) {
                            b.header("Authorization", "Bearer " + token);
                        }
                        return chain.proceed(b.build());
                    })
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(cliente)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
            urlActual = url;
            contextoActual = app;
        }
        return api;
    }
}
