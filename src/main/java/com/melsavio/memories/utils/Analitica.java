/*
 * Static wrapper that sends screens, user properties and events to Firebase Analytics and also
 * writes each one to logcat. init must run first. If init never runs or its getInstance call
 * throws, calls are only logged locally.
 */
package com.melsavio.memories.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analitica {
    private static final String TAG = "Analitica";
    private static boolean activa = false;
    private static com.google.firebase.analytics.FirebaseAnalytics fa;

    private Analitica() {}

    public static void init(Context contexto) {
        // Catching Throwable means a missing or broken Firebase setup leaves the wrapper inactive
        // instead of crashing the app.
        try {
            fa = com.google.firebase.analytics.FirebaseAnalytics.getInstance(
                    contexto.getApplicationContext());
            activa = true;
        } catch (Throwable t) {
            activa = false;
        }
        Log.d(TAG, "init: analitica " + (activa ? "activa" : "pendiente de configuracion"));
    }

    public static void pantalla(String nombre) {
        // Null or empty names are dropped before anything is sent or logged.
        if (nombre == null || nombre.isEmpty()) return;
        if (activa && fa != null) {
            Bundle b = new Bundle();
            b.putString("screen_name", nombre);
            fa.logEvent("screen_view", b);
        }
        Log.d(TAG, "pantalla: " + nombre);
    }

    public static void propiedad(String clave, String valor) {
        if (clave == null || clave.isEmpty()) return;
        if (activa && fa != null) fa.setUserProperty(clave, valor);
        Log.d(TAG, "propiedad: " + clave + "=" + valor);
    }

    public static void evento(String nombre) {
        if (nombre == null || nombre.isEmpty()) return;
        // Events carry no parameters, so the bundle passed is null.
        if (activa && fa != null) fa.logEvent(nombre, null);
        Log.d(TAG, "evento: " + nombre);
    }
}
