package com.melsavio.memories.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;
import com.melsavio.memories.R;

import java.util.Locale;

/**
 * Base de todas las pantallas: aplica el idioma y el modo oscuro guardados en Ajustes
 * y ofrece la barra de navegación inferior, el margen de la barra de estado y avisos breves.
 */
public class BaseActivity extends AppCompatActivity {

    /** Fichero de preferencias donde AjustesActivity guarda "idioma_app" y "modo_oscuro". */
    protected static final String PREFS_APP = "MemoryAppPrefs";

    /** Pestañas de la barra inferior (layout nav_inferior). */
    private static final int[] PESTANAS_NAV = {
            R.id.cl_nav_inicio, R.id.cl_nav_perfil, R.id.cl_nav_grupo,
            R.id.cl_nav_calendario, R.id.cl_nav_legado, R.id.cl_nav_arbol
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Idioma guardado: "English" → inglés; cualquier otro valor → español
        SharedPreferences p = newBase.getSharedPreferences(PREFS_APP, MODE_PRIVATE);
        String idioma = p.getString("idioma_app", "Español");
        Locale locale = new Locale(idioma.equalsIgnoreCase("English") ? "en" : "es");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // El modo oscuro se fija antes de crear la pantalla, para que se pinte ya con el tema correcto
        boolean oscuro = getSharedPreferences(PREFS_APP, MODE_PRIVATE).getBoolean("modo_oscuro", false);
        int modo = oscuro ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        if (AppCompatDelegate.getDefaultNightMode() != modo) AppCompatDelegate.setDefaultNightMode(modo);
        super.onCreate(savedInstanceState);
    }

    /** Marca como activa la pestaña navId de la barra inferior y el resto como inactivas. */
    protected void resaltarNavActivo(int navId) {
        for (int id : PESTANAS_NAV) {
            View pestana = findViewById(id);
            if (pestana == null) continue;
            boolean activa = id == navId;
            pestana.setBackgroundResource(activa ? R.drawable.bg_pestana_activa : R.drawable.bg_pestana_inactiva);
            pestana.setSelected(activa);
        }
    }

    /** Suma la altura de la barra de estado al padding superior de la cabecera viewId. */
    protected void aplicarInsetTop(int viewId) {
        View cabecera = findViewById(viewId);
        if (cabecera == null) return;
        // Se guarda una vez: cada reparto de insets parte del padding propio del layout
        final int paddingOriginal = cabecera.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(cabecera, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(v.getPaddingLeft(), paddingOriginal + top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
    }

    /** Mensaje breve en la parte inferior de la pantalla. */
    protected void snack(String mensaje) {
        View raiz = findViewById(android.R.id.content);
        if (raiz != null) Snackbar.make(raiz, mensaje, Snackbar.LENGTH_SHORT).show();
    }
}
