package com.melsavio.memories.activities;

import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.melsavio.memories.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Lo que toda pantalla hereda: idioma y modo oscuro guardados en Ajustes, y la pestaña activa. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private final Locale localeInicial = Locale.getDefault();

    @After
    public void restaurar() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Locale.setDefault(localeInicial);
    }

    @Test
    public void aplicaIdiomaYModoOscuroGuardadosYMarcaLaPestana() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MemoryAppPrefs", 0).edit()
                .putString("idioma_app", "English").putBoolean("modo_oscuro", true).commit();
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();

        assertEquals("Home", a.getString(R.string.nav_mi_inicio));
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        a.setContentView(R.layout.nav_inferior);
        a.resaltarNavActivo(R.id.cl_nav_grupo);
        assertTrue(a.findViewById(R.id.cl_nav_grupo).isSelected());
        assertFalse(a.findViewById(R.id.cl_nav_inicio).isSelected());
    }
}
