package com.melsavio.memories.data.remote;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Interruptores de funcionalidades del backend y avisos para las
 * funciones pendientes de conectar con el servidor.
 */
public final class FuncionesBackend {

    // ── Interruptores de funcionalidades ─────────────────────────────────
    public static final boolean AMIGOS          = true;
    public static final boolean FAVORITOS       = true;
    public static final boolean COMENTARIOS     = true;
    public static final boolean GESTION_COMUNIDAD = true;
    public static final boolean ARBOL           = true;
    public static final boolean LEGADO_GUARDADO = true;
    public static final boolean CAPSULA         = true;
    public static final boolean REFERIDOS       = true;
    /** True solo contra el backend de producción. */
    public static final boolean PRODUCCION      =
            "https://app.memories.example/api/app/".contains("app.memories.example");

    /**
     * This class holds static flags and helpers only and is not meant to be instantiated.
     */
    private FuncionesBackend() { }

    /**
     * Informa al usuario que la función aún no está disponible y cierra
     * la pantalla al aceptar.
     */
    public static void mostrarProximamente(Activity actividad) {
        // The dialog is not cancelable, so back and outside taps do not close it. Its only exit is
        // the button, which finishes the given activity. The activity must still be live to show
        // the dialog.
        new MaterialAlertDialogBuilder(actividad)
                .setTitle("Disponible próximamente")
                .setMessage("Estamos terminando de conectar esta sección con el servidor. Estará disponible muy pronto.")
                .setCancelable(false)
                .setPositiveButton("Entendido", (d, w) -> actividad.finish())
                .show();
    }

    /**
     * Aviso breve de que una función aún no está disponible.
     */
    public static void avisarProximamente(Context contexto) {
        // A short toast that leaves the current screen open, unlike mostrarProximamente.
        Toast.makeText(contexto, "Esta función estará disponible muy pronto.",
                Toast.LENGTH_SHORT).show();
    }
}
