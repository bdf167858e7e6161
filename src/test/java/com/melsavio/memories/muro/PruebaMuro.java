/*
 * Shared helpers for the wall tests: they create publications through the app's own API client and
 * read them back, so subclasses can seed data and then check screens against the backend's
 * answers. publicar encodes each photo as Base64 and fixes the date and public visibility. It
 * turns a null body or an IOException into an AssertionError, so a test fails during setup. muro
 * and detalle unwrap the data field of the response, and png makes tiny one-colour images to pass
 * to publicar.
 */
package com.melsavio.memories.muro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.CrearPublicacionRequest;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Apoyo de las pruebas del muro: publicaciones creadas y leídas en la réplica del backend. */
abstract class PruebaMuro extends PruebaBase {

    /** Crea una publicación del usuario con sesión, con sus fotos, y devuelve la respuesta del backend. */
    protected Publicacion publicar(String titulo, String emocion, String categoria, byte[]... fotos) {
        CrearPublicacionRequest req = new CrearPublicacionRequest();
        req.images = new ArrayList<>();
        // NO_WRAP keeps each image on a single Base64 line with no line breaks; calling with no
        // photos leaves images as an empty list, not null.
        for (byte[] f : fotos) req.images.add(Base64.encodeToString(f, Base64.NO_WRAP));
        req.contenido = AppUtils.combinarContenido(titulo, "Texto de " + titulo);
        req.emocion = emocion;
        req.categoria = categoria;
        req.fecha = "2024-05-01";
        req.visibility = "public";
        try {
            Publicacion p = ApiClient.getApi(contexto).publicacionCreate(req).execute().body();
            // A null body means no publication came back, so the test fails here with the title in
            // the message instead of with a later NullPointerException.
            if (p == null) throw new AssertionError("publicación rechazada: " + titulo);
            return p;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Las publicaciones del muro según el backend. */
    protected List<Publicacion> muro() {
        try {
            // Unlike publicar, a response without a body surfaces here as a NullPointerException
            // from body().data, not as an AssertionError.
            return ApiClient.getApi(contexto).publicacionInicio().execute().body().data;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fetches one publication by id and unwraps data; IOException becomes AssertionError, so
     * callers need no throws clause.
     */
    protected Publicacion detalle(int id) {
        try {
            return ApiClient.getApi(contexto).publicacionDetalle(id).execute().body().data;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Una imagen PNG pequeña de un color. */
    protected static byte[] png(int color) {
        // An 8×8 ARGB bitmap filled with one colour; PNG is lossless, so the quality argument of
        // 100 is ignored and the output stays small.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static final int ROJO = Color.RED;
}
