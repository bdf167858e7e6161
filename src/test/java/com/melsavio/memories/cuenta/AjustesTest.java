package com.melsavio.memories.cuenta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.activities.credenciales.LoginActivity;
import com.melsavio.memories.data.remote.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 5: modo oscuro, idioma en todas las pantallas y cierre de sesión. */
public class AjustesTest extends PruebaBase {

    @After
    public void modoClaro() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void modoOscuroEIdiomaSeGuardanYSeAplicanEnOtraPantalla() {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        ((SwitchCompat) a.findViewById(R.id.switch_modo_oscuro)).setChecked(true);
        a.findViewById(R.id.ivFlagEnAjustes).performClick();

        SharedPreferences prefs = contexto.getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        assertTrue(prefs.getBoolean("modo_oscuro", false));
        assertEquals("English", prefs.getString("idioma_app", ""));
        assertEquals(1.0f, a.findViewById(R.id.ivFlagEnAjustes).getAlpha(), 0f);

        LoginActivity otra = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Log in", ((Button) otra.findViewById(R.id.btnLogin)).getText().toString());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                otra.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // De vuelta al español
        AjustesActivity b = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        assertEquals("Settings", ((TextView) b.findViewById(R.id.tv_titulo_ajustes)).getText().toString());
        b.findViewById(R.id.ivFlagEsAjustes).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Entrar", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
    }

    @Test
    public void cerrarSesionBorraLaSesionYVuelveAlLoginConLaPilaVacia() {
        iniciarSesion("Rosa");
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        a.findViewById(R.id.btn_cerrar_sesion).performClick();

        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        int pilaVacia = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(pilaVacia, login.getFlags() & pilaVacia);
        assertFalse(new SessionManager(contexto).estaLogueado());
        assertTrue(a.isFinishing());
        // Sin sesión, el login ya no se salta
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }
}
