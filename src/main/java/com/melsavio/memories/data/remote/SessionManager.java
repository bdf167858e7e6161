/*
 * Persists the login session in a private SharedPreferences file. guardarSesion writes the token,
 * the remember flag and, when a user is given, the id, email and full name. The getters read these
 * back with defaults, and cerrarSesion removes every key except the email. Writes use apply, so
 * they reach memory at once and disk in the background.
 */
package com.melsavio.memories.data.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsavio.memories.data.remote.model.RemoteUser;

/**
 * Gestiona el token de sesión y los datos básicos del usuario.
 * Guarda todo en SharedPreferences para persistencia.
 */
public class SessionManager {

    private static final String PREFS      = "MemoryAppPrefs";
    public  static final String KEY_TOKEN  = "auth_token";
    public  static final String KEY_USER_ID = "user_id";
    public  static final String KEY_CORREO = "correo_usuario";
    public static final String KEY_NOMBRE = "user_name";
    public static final String KEY_RECORDAR = "recordar_sesion";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // Uses the application context so that holding this manager does not keep an Activity
        // alive.
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Guarda el token y los datos del usuario.
     */
    public void guardarSesion(String token, RemoteUser user, boolean recordar) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(KEY_TOKEN, token);
        e.putBoolean(KEY_RECORDAR, recordar);
        if (user != null) {
            e.putInt(KEY_USER_ID, user.id);
            // A null email leaves any previously stored email in place.
            if (user.email != null) e.putString(KEY_CORREO, user.email);
            e.putString(KEY_NOMBRE, user.nombreCompleto());
        }
        e.apply();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public int getUserId() {
        // Returns -1 when no id is stored, for example after cerrarSesion.
        return prefs.getInt(KEY_USER_ID, -1);
    }

    public String getCorreo() {
        return prefs.getString(KEY_CORREO, "");
    }

    public boolean estaLogueado() {
        String t = getToken();
        // An empty token counts as logged out, the same as a missing one.
        return t != null && !t.isEmpty();
    }

    /**
     * Borra los datos de sesión (logout); el correo se conserva.
     */
    public void cerrarSesion() {
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_NOMBRE)
                .remove(KEY_RECORDAR)
                .apply();
    }
}
