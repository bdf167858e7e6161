package com.melsavio.memories.utils;

import android.content.Context;

import com.melsavio.memories.R;

import java.util.Arrays;

/**
 * Opciones de privacidad al publicar.
 */
public final class PrivacidadPublicacion {

    public static final String PUBLICO = "public";
    public static final String PRIVADO = "private";
    public static final String PERSONALIZADO = "custom";
    /** Posición de "Personalizado" en el array de opciones (solo con Mi Comunidad). */
    public static final int POS_PERSONALIZADO = 2;

    /**
     * Order must match R.array.opciones_privacidad, since positions map to these values by index.
     */
    private static final String[] VALORES = {PUBLICO, PRIVADO, PERSONALIZADO};

    private PrivacidadPublicacion() {
        // utilidad
    }

    /**
     * Opciones visibles. "Personalizado" solo se incluye si se pide
     * y la sección Mi Comunidad está disponible.
     */
    public static String[] opciones(Context ctx, boolean conPersonalizado) {
        String[] todas = ctx.getResources().getStringArray(R.array.opciones_privacidad);
        boolean incluir = conPersonalizado
                && FasesLanzamiento.disponible(FasesLanzamiento.Seccion.MI_COMUNIDAD);
        // Keeps only the first two entries, public and private.
        return incluir ? todas : Arrays.copyOf(todas, 2);
    }

    public static String valor(int posicion) {
        // Out-of-range positions fall back to public.
        return posicion >= 0 && posicion < VALORES.length ? VALORES[posicion] : PUBLICO;
    }

    public static int posicion(String valor) {
        int i = Arrays.asList(VALORES).indexOf(valor);
        // Unknown or null values map to position 0, public.
        return i >= 0 ? i : 0;
    }
}
