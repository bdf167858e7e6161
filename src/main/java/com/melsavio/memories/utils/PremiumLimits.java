package com.melsavio.memories.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gestión de planes Free/Premium y límites de uso.
 *
 * Free (por defecto):
 *  - 3 etiquetas por diario
 *  - POST hasta 15 MB
 *
 * Premium:
 *  - Etiquetas ilimitadas
 *  - POST hasta 200 MB
 *
 * Con DESBLOQUEO_PREMIUM_INTERNO = true todos los usuarios se tratan como Premium.
 */
public class PremiumLimits {

    /**
     * Same file name as RecompensasLogros.PREFS. The rl_max_fotos_ limit written there is read
     * here in getFotosRestantesHoy, so both names must change together.
     */
    private static final String PREFS = "MemoryAppPrefs";

    // Mientras sea true, todos los usuarios tienen acceso Premium.
    public static final boolean DESBLOQUEO_PREMIUM_INTERNO = true;

    // ────── Límites Free ──────
    public static final int MAX_ETIQUETAS_FREE = 3;

    public static final int MAX_COMUNIDADES_FREE = 2;
    public static final int MAX_MOMENTOS_FREE = 10;
    public static final int MAX_CICLOS_FREE = 3;
    /**
     * The L suffix keeps the product in long: 5 GB is 5,368,709,120 bytes, which is above
     * Integer.MAX_VALUE.
     */
    public static final long ALMACENAMIENTO_FREE_BYTES = 5L * 1024 * 1024 * 1024; // 5 GB

    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes. The Premium value below is 209,715,200.
     */
    public static final long MAX_BYTES_POST_FREE = 15L * 1024 * 1024; // 15 MB

    // ── Árbol genealógico ──
    public static final int MAX_GENERACIONES_FREE = 1;

    /**
     * Equals RecompensasLogros.BASE_CHARS_DIARIO, the base before achievement rewards.
     */
    public static final int MAX_CHARS_DIARIO_FREE = 280;
    // ───── Post Premium ─────
    /** Hasta 200 MB por POST */
    public static final long MAX_BYTES_POST_PREMIUM = 200L * 1024 * 1024;

    // ───── Diario Premium ─────
    public static final int MAX_CHARS_DIARIO_PREMIUM = 25000;

    // ───── Post Context ─────
    public static final int MAX_HASHTAGS_FREE    = 2;
    public static final int MAX_HASHTAGS_PREMIUM = 10;
    /**
     * Also the fallback in getFotosRestantesHoy when no achievement limit is stored. Equals
     * RecompensasLogros.BASE_FOTOS_DIA.
     */
    public static final int MAX_FOTOS_DIA_FREE = 3;
    // ────── Límites Premium ──────
    public static final int  MAX_COMUNIDADES_PREMIUM    = 10;
    public static final int  MAX_MOMENTOS_PREMIUM       = 50;
    public static final int  MAX_CICLOS_PREMIUM         = 30;
    /**
     * 107,374,182,400 bytes, so this also needs long arithmetic.
     */
    public static final long ALMACENAMIENTO_PREMIUM_BYTES = 100L * 1024 * 1024 * 1024; // 100 GB
    // ── Árbol genealógico ──
    public static final int MAX_GENERACIONES_PREMIUM = 10;

    // ── Claves de SharedPreferences ──
    public static String getCorreoActual(Context context) {
        // Returns "" when no user is stored. Every caller below treats "" as no session and
        // returns its default instead of touching per-user keys.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("correo_usuario", "");
    }

    /**
     * The email is appended as is, so each account on the device keeps its own plan data in the
     * shared file.
     */
    public static String keyPremium(String correo)       { return "es_premium_" + correo; }
    public static String keyPlanPremium(String correo)   { return "plan_premium_" + correo; }
    public static String keyPremiumDesde(String correo)  { return "premium_desde_" + correo; }
    public static String keyPremiumHasta(String correo)  { return "premium_hasta_" + correo; }
    public static String keyCancelPendiente(String correo) { return "cancelacion_pendiente_" + correo; }

    // ──── API pública de acceso (usada por el resto de la app) ────

    public static boolean esPremium(Context context) {
        // While this flag is true, the subscription lookup below never runs and every plan getter
        // returns the Premium value.
        if (DESBLOQUEO_PREMIUM_INTERNO) return true;
        String correo = getCorreoActual(context);
        if (correo.isEmpty()) return false;

        // Premium = ¿debe tener acceso a funciones?
        long hasta = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(keyPremiumHasta(correo), -1);
        // The default -1 and a stored 0 both count as no subscription data and fall back to the
        // es_premium_ flag. Expiry is strict and uses the device clock: at currentTimeMillis() ==
        // hasta, access has already ended.
        if (hasta > 0) {
            // Tiene datos de suscripción → acceso si aún está en el periodo contratado
            return System.currentTimeMillis() < hasta;
        }
        // Sin datos de suscripción → usar el flag legacy
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(keyPremium(correo), false);
    }

    /**
     * Devuelve true si el usuario con ese correo tiene suscripción activa.
     * Basado en los datos de suscripción local (no solo el flag es_premium).
     */
    public static boolean esPremiumDe(Context context, String correo) {
        if (DESBLOQUEO_PREMIUM_INTERNO) return true;
        // Unlike esPremium, the email comes from the caller and may be null. Otherwise the same
        // rules apply.
        if (correo == null || correo.isEmpty()) return false;
        long hasta = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(keyPremiumHasta(correo), -1);
        if (hasta > 0) {
            return System.currentTimeMillis() < hasta;
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(keyPremium(correo), false);
    }

    /** Máx. bytes por post según plan. */
    public static long getMaxBytesPost(Context context) {
        return esPremium(context) ? MAX_BYTES_POST_PREMIUM : MAX_BYTES_POST_FREE;
    }

    /** Máx. caracteres por diario según plan. */
    public static int getMaxCharsDiario(Context context) {
        return esPremium(context) ? MAX_CHARS_DIARIO_PREMIUM : MAX_CHARS_DIARIO_FREE;
    }

    /** Máx. etiquetas por diario (Integer.MAX_VALUE = ilimitadas). */
    public static int getMaxEtiquetas(Context context) {
        // Integer.MAX_VALUE means unlimited. Compare counts against it but never add to it,
        // because adding overflows to a negative number.
        return esPremium(context) ? Integer.MAX_VALUE : MAX_ETIQUETAS_FREE;
    }
    // ── Post Context ──────────────────────────────────────────────────────────

    /** Máx. hashtags por post según plan. */
    public static int getMaxHashtags(Context context) {
        return esPremium(context) ? MAX_HASHTAGS_PREMIUM : MAX_HASHTAGS_FREE;
    }

    /** Máx. generaciones en el árbol genealógico según plan. */
    // ── Árbol genealógico ──

    public static int getMaxGeneracionesArbol(Context context) {
        return esPremium(context) ? MAX_GENERACIONES_PREMIUM : MAX_GENERACIONES_FREE;
    }
    /** Máx. comunidades según plan. */
    public static int getMaxComunidades(Context context) {
        return esPremium(context) ? MAX_COMUNIDADES_PREMIUM : MAX_COMUNIDADES_FREE;
    }

    /** Máx. momentos según plan. */
    public static int getMaxMomentos(Context context) {
        return esPremium(context) ? MAX_MOMENTOS_PREMIUM : MAX_MOMENTOS_FREE;
    }

    /** Máx. ciclos según plan. */
    public static int getMaxCiclos(Context context) {
        return esPremium(context) ? MAX_CICLOS_PREMIUM : MAX_CICLOS_FREE;
    }

    /** Almacenamiento máximo en bytes según plan. */
    public static long getAlmacenamientoMax(Context context) {
        return esPremium(context) ? ALMACENAMIENTO_PREMIUM_BYTES : ALMACENAMIENTO_FREE_BYTES;
    }



    // ── Límite diario de fotos (free: 3/día por defecto) ──

    /**
     * Devuelve el número de fotos subidas HOY por el usuario actual.
     * Se resetea automáticamente cada día.
     */
    public static int getFotosSubidasHoy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String correo = getCorreoActual(context);
        if (correo.isEmpty()) return 0;

        // Locale.US keeps the digits ASCII, so the stored string compares equal across device
        // languages. The default time zone makes the day roll over at local midnight.
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String fechaGuardada = prefs.getString("fecha_fotos_subidas_" + correo, "");

        // A read on a new day also writes: it stores today's date and zeroes the count through
        // apply().
        if (!hoy.equals(fechaGuardada)) {
            // Ha cambiado el día → resetear
            prefs.edit()
                    .putString("fecha_fotos_subidas_" + correo, hoy)
                    .putInt("fotos_subidas_hoy_" + correo, 0)
                    .apply();
            return 0;
        }
        return prefs.getInt("fotos_subidas_hoy_" + correo, 0);
    }

    /**
     * Incrementa el contador de fotos subidas hoy en 'cantidad'.
     * Cantidades menores o iguales a 0 se ignoran.
     */
    public static void incrementarFotosSubidasHoy(Context context, int cantidad) {
        if (cantidad <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String correo = getCorreoActual(context);
        if (correo.isEmpty()) return;

        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String fechaGuardada = prefs.getString("fecha_fotos_subidas_" + correo, "");

        // Counts from 0 when the stored date is not today, and rewrites the date, so an increment
        // works even if no read happened first that day.
        int actual = hoy.equals(fechaGuardada)
                ? prefs.getInt("fotos_subidas_hoy_" + correo, 0)
                : 0;

        prefs.edit()
                .putString("fecha_fotos_subidas_" + correo, hoy)
                .putInt("fotos_subidas_hoy_" + correo, actual + cantidad)
                .apply();
    }

    /**
     * Devuelve cuántas fotos le quedan al usuario hoy.
     * Para Premium siempre devuelve Integer.MAX_VALUE (sin límite).
     */
    public static int getFotosRestantesHoy(Context context) {
        // Premium skips both the stored limit and the counter, so no daily reset happens on this
        // path.
        if (esPremium(context)) return Integer.MAX_VALUE;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String correo = getCorreoActual(context);
        // This limit is written by RecompensasLogros.guardarLimites: 3 by default, up to 10 with
        // rewards.
        int limite = correo.isEmpty() ? MAX_FOTOS_DIA_FREE
                : prefs.getInt("rl_max_fotos_" + correo, MAX_FOTOS_DIA_FREE);
        // Clamped at 0 when uploads exceed a lowered limit: a limit of 3 with 5 uploaded gives 0,
        // not -2.
        return Math.max(0, limite - getFotosSubidasHoy(context));
    }

    // ─── Límite de entradas de diario por día (free: recompensado por logros) ───

    public static int getDiariosEscritosHoy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String correo = getCorreoActual(context);
        if (correo.isEmpty()) return 0;
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String fechaGuardada = prefs.getString("fecha_diarios_hoy_" + correo, "");
        // Same daily-reset rule as the photo counter, with its own date key, so diaries and photos
        // roll over independently.
        if (!hoy.equals(fechaGuardada)) {
            prefs.edit()
                    .putString("fecha_diarios_hoy_" + correo, hoy)
                    .putInt("diarios_escritos_hoy_" + correo, 0)
                    .apply();
            return 0;
        }
        return prefs.getInt("diarios_escritos_hoy_" + correo, 0);
    }

    public static void incrementarDiariosEscritosHoy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String correo = getCorreoActual(context);
        if (correo.isEmpty()) return;
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String fechaGuardada = prefs.getString("fecha_diarios_hoy_" + correo, "");
        // Always adds exactly 1. A first increment of the day starts from 0.
        int actual = hoy.equals(fechaGuardada) ? prefs.getInt("diarios_escritos_hoy_" + correo, 0) : 0;
        prefs.edit()
                .putString("fecha_diarios_hoy_" + correo, hoy)
                .putInt("diarios_escritos_hoy_" + correo, actual + 1)
                .apply();
    }

    // ─── Límite de posts por día (free: recompensado por logros) ───

    public static int getPostsPublicadosHoy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String correo = getCorreoActual(context);
        if (correo.isEmpty()) return 0;
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String fechaGuardada = prefs.getString("fecha_posts_hoy_" + correo, "");
        // Same daily-reset rule, under post-specific keys.
        if (!hoy.equals(fechaGuardada)) {
            prefs.edit()
                    .putString("fecha_posts_hoy_" + correo, hoy)
                    .putInt("posts_publicados_hoy_" + correo, 0)
                    .apply();
            return 0;
        }
        return prefs.getInt("posts_publicados_hoy_" + correo, 0);
    }

    public static void incrementarPostsPublicadosHoy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String correo = getCorreoActual(context);
        if (correo.isEmpty()) return;
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String fechaGuardada = prefs.getString("fecha_posts_hoy_" + correo, "");
        // Always adds exactly 1. A first increment of the day starts from 0.
        int actual = hoy.equals(fechaGuardada) ? prefs.getInt("posts_publicados_hoy_" + correo, 0) : 0;
        prefs.edit()
                .putString("fecha_posts_hoy_" + correo, hoy)
                .putInt("posts_publicados_hoy_" + correo, actual + 1)
                .apply();
    }
}
