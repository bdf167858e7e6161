package com.melsavio.memories.utils;

import android.content.Context;

/**
 * Recompensas por desbloquear un logro concreto.
 *
 * Al leer el array de logros obtenidos, este helper calcula los límites
 * diarios/uso de cada función para el plan Free.
 *
 * ─── Mapa de logros → recompensa ────────────────────────────────────────────
 *  idx  0  → +1 Diario diario
 *  idx  7  → +2 Diario diario
 *  idx  2  → +2 Diario diario  (total +5)
 *  idx  9  → Diario diario ilimitado
 *
 *  idx  1  → +1 Post diario
 *  idx  6  → +2 Post diario
 *  idx  4  → +2 Post diario    (total +5)
 *  idx 10  → Post diario ilimitado
 *
 *  idx  3  → +1 foto diaria
 *  idx  5  → +1 foto diaria
 *  idx  8  → +5 fotos diarias (total +7)
 *            = 10 fotos diarias en total
 *
 *  idx 11  → +200 chars por entrada de diario
 */
public class RecompensasLogros {

    /**
     * Must match PremiumLimits.PREFS, because PremiumLimits.getFotosRestantesHoy reads the
     * rl_max_fotos_ value stored here.
     */
    private static final String PREFS = "MemoryAppPrefs";

    // ── Límites base (free sin logros) ──────────────────────────────────────
    public static final int BASE_DIARIOS_DIA  = 2;
    public static final int BASE_POSTS_DIA    = 2;
    public static final int BASE_FOTOS_DIA    = 3;
    public static final int BASE_CHARS_DIARIO = 280;

    // ── Calcular máximos a partir del array de logros ────────────────────────

    /** Máximo de diarios por día. Devuelve Integer.MAX_VALUE si el logro #9 está obtenido. */
    public static int getMaxDiariosHoy(boolean[] logros) {
        // The length checks let a shorter array work, with missing indices counted as not
        // obtained. The array itself must not be null. Achievement 9 overrides the additive ones.
        if (logros.length > 9 && logros[9]) return Integer.MAX_VALUE;
        int max = BASE_DIARIOS_DIA;
        if (logros.length > 0 && logros[0]) max += 1;
        if (logros.length > 2 && logros[2]) max += 2;
        if (logros.length > 7 && logros[7]) max += 2;
        // With 0, 2 and 7 all obtained: 2 + 1 + 2 + 2 = 7.
        return max;
    }

    /** Máximo de posts por día. Devuelve Integer.MAX_VALUE si el logro #10 está obtenido. */
    public static int getMaxPostsHoy(boolean[] logros) {
        // Achievement 10 means unlimited. Otherwise the cap is at most 2 + 1 + 2 + 2 = 7.
        if (logros.length > 10 && logros[10]) return Integer.MAX_VALUE;
        int max = BASE_POSTS_DIA;
        if (logros.length > 1 && logros[1]) max += 1;
        if (logros.length > 4 && logros[4]) max += 2;
        if (logros.length > 6 && logros[6]) max += 2;
        return max;
    }

    /**
     * Máximo de fotos por día.
     * Las recompensas de los logros #3, #5 y #8 se suman.
     */
    public static int getMaxFotosDia(boolean[] logros) {
        int max = BASE_FOTOS_DIA;
        if (logros.length > 3 && logros[3]) max += 1;
        if (logros.length > 5 && logros[5]) max += 1;
        if (logros.length > 8 && logros[8]) max += 5;
        // With all three obtained: 3 + 1 + 1 + 5 = 10.
        return max;
    }

    /** Máximo de caracteres por diario (+200 si tiene el logro #11). */
    public static int getMaxCharsDiario(boolean[] logros) {
        int max = BASE_CHARS_DIARIO;
        // With achievement 11: 280 + 200 = 480.
        if (logros.length > 11 && logros[11]) max += 200;
        return max;
    }

    /**
     * Guarda todos los límites del usuario actual en SharedPreferences.
     */
    public static void guardarLimites(Context context, boolean[] logrosObtenidos) {
        String correo = PremiumLimits.getCorreoActual(context);
        if (correo.isEmpty()) return;
        // Unlimited is stored as Integer.MAX_VALUE. Nothing is written when there is no current
        // user.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("rl_max_diarios_" + correo, getMaxDiariosHoy(logrosObtenidos))
                .putInt("rl_max_posts_"   + correo, getMaxPostsHoy(logrosObtenidos))
                .putInt("rl_max_fotos_"   + correo, getMaxFotosDia(logrosObtenidos))
                .putInt("rl_max_chars_"   + correo, getMaxCharsDiario(logrosObtenidos))
                .apply();
    }

    // ── Leer límites cacheados ───────────────────────────────────────────────

    public static int getLimiteDiariosHoy(Context context) {
        String correo = PremiumLimits.getCorreoActual(context);
        // With no user, or nothing stored yet, the result is the base limit, i.e. the free plan
        // without achievements.
        if (correo.isEmpty()) return BASE_DIARIOS_DIA;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("rl_max_diarios_" + correo, BASE_DIARIOS_DIA);
    }

    public static int getLimitePostsHoy(Context context) {
        String correo = PremiumLimits.getCorreoActual(context);
        if (correo.isEmpty()) return BASE_POSTS_DIA;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("rl_max_posts_" + correo, BASE_POSTS_DIA);
    }

    public static int getLimiteFotosDia(Context context) {
        String correo = PremiumLimits.getCorreoActual(context);
        if (correo.isEmpty()) return BASE_FOTOS_DIA;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("rl_max_fotos_" + correo, BASE_FOTOS_DIA);
    }

    public static int getLimiteCharsDiario(Context context) {
        String correo = PremiumLimits.getCorreoActual(context);
        if (correo.isEmpty()) return BASE_CHARS_DIARIO;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("rl_max_chars_" + correo, BASE_CHARS_DIARIO);
    }
}
