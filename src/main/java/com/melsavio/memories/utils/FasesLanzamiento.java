package com.melsavio.memories.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.melsavio.memories.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

/**
 * Control por fases del lanzamiento: un único gate centralizado. Cada sección
 * tiene una fase mínima ("Memfeel N.0"); si la fase actual no la alcanza, el
 * acceso muestra un aviso de "próximamente".
 */
public final class FasesLanzamiento {

    /**
     * Only static members; not meant to be instantiated.
     */
    private FasesLanzamiento() {}

    /** Fase del lanzamiento activa. */
    public static int faseActual() {
        // Every Seccion has a minimum phase of 2 or more, so at phase 1 no section is available
        // and all five are listed as pending.
        return 1;
    }

    /**
     * Declaration order sets the order of the seccionesPendientes output. Sections may share a
     * phase, as MI_DIARIO and MIS_LOGROS do at 5.
     */
    public enum Seccion {
        MI_COMUNIDAD(2, R.string.navbar_grupo),
        MI_FAMILIA(3, R.string.navbar_arbol),
        MI_LEGADO(4, R.string.navbar_legado),
        MI_DIARIO(5, R.string.mi_diario),
        MIS_LOGROS(5, R.string.mis_logros);

        /** Fase mínima (de "Memfeel N.0") a la que la sección está disponible. */
        public final int fase;
        @StringRes public final int nombreRes;

        Seccion(int fase, @StringRes int nombreRes) {
            this.fase = fase;
            this.nombreRes = nombreRes;
        }
    }

    public static boolean disponible(@NonNull Seccion seccion) {
        // At phase 3, for example, MI_COMUNIDAD (2) and MI_FAMILIA (3) pass and the rest do not.
        return faseActual() >= seccion.fase;
    }

    /**
     * Sección a la que pertenece la pantalla, según su nombre simple de clase,
     * o null si la pantalla no es una sección gateada.
     */
    @Nullable
    public static Seccion seccionDePantalla(@NonNull Class<?> pantalla) {
        // Matching uses the simple class name, so renaming one of these activities makes this
        // return null and leaves that screen ungated.
        switch (pantalla.getSimpleName()) {
            case "GrupoActivity":
            case "ComunidadActivity":
                return Seccion.MI_COMUNIDAD;
            case "MiArbolFamiliarActivity":
                return Seccion.MI_FAMILIA;
            case "MiLegadoActivity":
            case "AlbumesGuardadosActivity":
            case "AlbumRecuerdosActivity":
            case "AlbumPreviewActivity":
            case "CollageEditorActivity":
            case "CapsulaDelTiempoActivity":
                return Seccion.MI_LEGADO;
            case "DetalleDiarioActivity":
            case "CuestionarioBienestarActivity":
            case "CargaBienestarActivity":
                return Seccion.MI_DIARIO;
            default:
                return null;         // la pantalla no depende de una sección
        }
    }

    /**
     * Secciones que aún no se sirven en esta fase, separadas por coma, cada una con
     * su "Memfeel N.0". Vacío = todo el producto activo.
     */
    @NonNull
    public static String seccionesPendientes(@NonNull Context context) {
        StringBuilder sb = new StringBuilder();
        for (Seccion s : Seccion.values()) {
            if (!disponible(s)) {
                // The comma goes only between entries. Each entry reads like "<name> (Memfeel
                // 2.0)", and an empty result means nothing is pending.
                if (sb.length() > 0) sb.append(", ");
                sb.append(context.getString(s.nombreRes)).append(" (Memfeel ").append(s.fase).append(".0)");
            }
        }
        return sb.toString();
    }

    @NonNull
    public static String mensajeProximamente(@NonNull Context context, @NonNull Seccion seccion) {
        // The format string receives the section's display name and its phase as text, for example
        // "4.0" for MI_LEGADO.
        return context.getString(R.string.fase_proximamente_msg,
                context.getString(seccion.nombreRes), seccion.fase + ".0");
    }

    /** Registra el evento de analítica y muestra el diálogo de "próximamente". */
    public static void mostrarProximamente(@NonNull Activity activity, @NonNull Seccion seccion) {
        // Locale.ROOT keeps the event name stable on devices whose locale changes the case mapping
        // of "I", giving for example "proximamente_mi_comunidad".
        Analitica.evento("proximamente_" + seccion.name().toLowerCase(Locale.ROOT));
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.fase_proximamente_titulo)
                .setMessage(mensajeProximamente(activity, seccion))
                .setPositiveButton(R.string.fase_entendido, null)
                .show();
    }

    /**
     * Toast variant that works with any Context. Unlike mostrarProximamente, it records no
     * analytics event.
     */
    public static void avisarProximamente(@NonNull Context context, @NonNull Seccion seccion) {
        Toast.makeText(context, mensajeProximamente(context, seccion), Toast.LENGTH_LONG).show();
    }
}
