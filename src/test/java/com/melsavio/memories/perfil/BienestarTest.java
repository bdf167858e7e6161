/*
 * Drives the wellbeing questionnaire end to end. It finds the five sliders the screen builds
 * inside its question container and taps them the way a finger would. Submission must be refused
 * while one is untouched and accepted once all five are answered. The accepted run is checked in
 * three places, in order: the intent that starts the next screen, the row stored in the local
 * database, and the results screen built from that intent once its delayed work has run.
 */
package com.melsavio.memories.perfil;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.CargaBienestarActivity;
import com.melsavio.memories.activities.menu.CuestionarioBienestarActivity;
import com.melsavio.memories.database.GestorBaseDatos;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BienestarTest extends PruebaBase {

    /** Toca el slider en su extremo derecho (el 6), como lo haría el dedo. */
    private static void tocarAlMaximo(Slider s) {
        // Touches one pixel inside the right edge at mid-height, where the slider's top value
        // lies. Both events share downTime t, so the slider reads them as one gesture lasting 50
        // ms.
        float x = s.getWidth() - 1, y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Collects sliders from each card exactly one level below the container, in card order; every
     * child of the container is cast to LinearLayout, and a slider nested deeper would not be
     * found.
     */
    private static List<Slider> sliders(LinearLayout preguntas) {
        List<Slider> out = new ArrayList<>();
        for (int i = 0; i < preguntas.getChildCount(); i++) {
            LinearLayout tarjeta = (LinearLayout) preguntas.getChildAt(i);
            for (int j = 0; j < tarjeta.getChildCount(); j++)
                if (tarjeta.getChildAt(j) instanceof Slider) out.add((Slider) tarjeta.getChildAt(j));
        }
        return out;
    }

    /** Un slider sin tocar se rechaza; con los cinco respondidos se guarda 100 y la pantalla final lo muestra. */
    @Test
    public void rechazaSinTocarYGuardaCompletoConSuNota() {
        String correo = "bienestar@prueba.es";
        Intent inicio = new Intent(contexto, CuestionarioBienestarActivity.class).putExtra("correo_usuario", correo);
        CuestionarioBienestarActivity a = Robolectric.buildActivity(CuestionarioBienestarActivity.class, inicio)
                .setup().visible().get();
        List<Slider> sl = sliders(a.findViewById(R.id.ll_preguntas_bienestar));
        assertEquals(5, sl.size());

        // Only indices 0 to 3 are touched, leaving the fifth slider untouched; that is the case
        // that must be rejected.
        for (int i = 0; i < 4; i++) tocarAlMaximo(sl.get(i));
        a.findViewById(R.id.btn_enviar_bienestar).performClick();
        assertEquals(a.getString(R.string.bienestar_incompleto), ShadowToast.getTextOfLatestToast());
        // Rejection is checked three ways: the toast text, no next screen started, and nothing
        // stored for this email.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, new GestorBaseDatos(contexto).obtenerCuestionariosBienestar(correo).size());

        tocarAlMaximo(sl.get(4));
        a.findViewById(R.id.btn_enviar_bienestar).performClick();
        Intent resultado = shadowOf(a).getNextStartedActivity();
        // With every slider at its maximum the expected score is 100, passed on in the punt extra;
        // -1 would show the extra is missing.
        assertEquals(100, resultado.getIntExtra("punt", -1));
        assertEquals(100, new GestorBaseDatos(contexto).obtenerCuestionariosBienestar(correo).get(0).puntuacion);

        // Builds the results screen from the exact intent the questionnaire produced, then
        // advances the main looper by 2000 ms so posted delayed work finishes before the grade is
        // read.
        CargaBienestarActivity c = Robolectric.buildActivity(CargaBienestarActivity.class, resultado).setup().get();
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("100/100", ((TextView) c.findViewById(R.id.tv_stats_nota)).getText().toString());
        // One row per question, so five dimensions.
        assertEquals(5, ((LinearLayout) c.findViewById(R.id.ll_stats_dims)).getChildCount());
    }
}
