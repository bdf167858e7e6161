/*
 * Checks that the settings screen's choices are saved in the shared app preferences and reach
 * screens created afterwards. The language flag and the dark-mode switch are clicked, then a fresh
 * activity is built to read its strings or night mode. The dark-mode test also samples the main
 * screen's nav backgrounds and tints and requires a contrast ratio of at least 3 between each
 * foreground and its background. Logging out must clear the session, finish the settings screen
 * and start login on a cleared task.
 */
package com.melsavio.memories.cuenta;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;


import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.activities.credenciales.LoginActivity;
import com.melsavio.memories.activities.premium.SimulacionProcesoActivity;
import com.melsavio.memories.data.remote.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 5: idioma y modo oscuro en todas las pantallas y cierre de sesión. */
public class AjustesTest extends PruebaBase {

    @Test
    public void idiomaSeGuardaYSeAplicaEnOtraPantallaTambienAlVolverAlEspanol() {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        SharedPreferences prefs = contexto.getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);

        a.findViewById(R.id.ivFlagEnAjustes).performClick();
        assertEquals("English", prefs.getString("idioma_app", ""));
        // Full opacity marks the selected flag.
        assertEquals(1.0f, a.findViewById(R.id.ivFlagEnAjustes).getAlpha(), 0f);
        // A new activity is built after the click, so its resources are set up under the saved
        // language.
        SimulacionProcesoActivity otra = Robolectric.buildActivity(SimulacionProcesoActivity.class).setup().get();
        assertEquals("Processing your payment", otra.getString(R.string.proceso_titulo));

        // De vuelta al español: las pantallas nuevas no conservan el inglés
        a.findViewById(R.id.ivFlagEsAjustes).performClick();
        otra = Robolectric.buildActivity(SimulacionProcesoActivity.class).setup().get();
        assertEquals("Procesando tu pago", otra.getString(R.string.proceso_titulo));
    }

    @Test
    public void modoOscuroSeGuardaYSeAplicaEnOtraPantalla() {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        a.findViewById(R.id.switch_modo_oscuro).performClick();
        assertTrue(contexto.getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE).getBoolean("modo_oscuro", false));

        SimulacionProcesoActivity otra = Robolectric.buildActivity(SimulacionProcesoActivity.class).setup().get();
        // The mask keeps only the night bits of uiMode and ignores the UI type bits.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                otra.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // En el muro oscuro se leen la pestaña activa, las inactivas, el engranaje y el "+" del botón
        iniciarSesion("Olga");
        MainActivity muro = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Backgrounds are compared by their top-left pixel, and the active and inactive tabs must
        // differ.
        int activa = colorDe(muro.findViewById(R.id.cl_nav_inicio).getBackground());
        int inactiva = colorDe(muro.findViewById(R.id.cl_nav_perfil).getBackground());
        assertTrue(activa != inactiva);
        assertLegible(((TextView) muro.findViewById(R.id.tv_nav_inicio)).getCurrentTextColor(), activa);
        assertLegible(((TextView) muro.findViewById(R.id.tv_nav_perfil)).getCurrentTextColor(), inactiva);
        assertLegible(((ImageView) muro.findViewById(R.id.iv_configuracion)).getImageTintList().getDefaultColor(),
                muro.getColor(R.color.fondo_principal));
        FloatingActionButton fab = muro.findViewById(R.id.fabNuevaPublicacion);
        // The button's current drawable state picks the tint actually in effect from each state
        // list; 0 is the fallback when no state matches.
        int[] estado = fab.getDrawableState();
        assertLegible(fab.getImageTintList().getColorForState(estado, 0), fab.getBackgroundTintList().getColorForState(estado, 0));
    }

    private static int colorDe(Drawable fondo) {
        // The background must be a BitmapDrawable, or the cast fails the test.
        return ((BitmapDrawable) fondo).getBitmap().getPixel(0, 0);
    }

    private static void assertLegible(int color, int fondo) {
        // calculateContrast gives the WCAG contrast ratio, from 1 to 21, and throws if the
        // background is not opaque; 3 is the bar used here.
        assertTrue(ColorUtils.calculateContrast(color, fondo) >= 3);
    }

    @Test
    public void cerrarSesionBorraLaSesionYVuelveAlLoginConLaPilaVacia() {
        iniciarSesion("Rosa");
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        a.findViewById(R.id.btn_cerrar_sesion).performClick();

        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        int pilaVacia = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(pilaVacia, login.getFlags() & pilaVacia);
        assertFalse(new SessionManager(contexto).estaLogueado());
        assertTrue(a.isFinishing());
        // Sin sesión, el login ya no se salta
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }
}
