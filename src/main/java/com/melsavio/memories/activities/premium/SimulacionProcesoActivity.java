package com.melsavio.memories.activities.premium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;

import java.util.Locale;

/**
 * Pantalla de procesamiento del cobro simulado.
 *
 * Muestra 3 pasos con cambios de icono en el tiempo:
 *   0 ms  → Paso 1 activo
 * 1500 ms → Paso 1 ✅ · Paso 2 activo
 * 3200 ms → Paso 2 ✅ · Paso 3 activo
 * 4800 ms → Paso 3 ✅ → navega a [SimulacionExitoActivity]
 *
 * El botón Atrás está bloqueado (no se puede cancelar a mitad).
 */
public class SimulacionProcesoActivity extends BaseActivity {

    // ── Extras entrantes ──────────────────────────────────────────────────────
    public static final String EXTRA_PLAN               = "proc_plan";
    public static final String EXTRA_PRECIO             = "proc_precio";
    public static final String EXTRA_PRECIO_CENTS       = "proc_cents";
    public static final String EXTRA_NUMERO_ENMASCARADO = "proc_numero";
    public static final String EXTRA_TITULAR            = "proc_titular";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences prefs = newBase.getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String idioma  = prefs.getString("idioma_app", "Español");
        String codigo  = idioma.equalsIgnoreCase("English") ? "en" : "es";
        Locale locale  = new Locale(codigo);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simulacion_proceso);

        TextView tvIcono1 = findViewById(R.id.tv_icono_paso1);
        TextView tvIcono2 = findViewById(R.id.tv_icono_paso2);
        TextView tvIcono3 = findViewById(R.id.tv_icono_paso3);

        // Los LinearLayouts de cada paso (necesarios para cambiar alpha)
        LinearLayout llPaso2 = (LinearLayout) tvIcono2.getParent();
        LinearLayout llPaso3 = (LinearLayout) tvIcono3.getParent();

        // ── t=1500 ms: completar paso 1, activar paso 2 ──────────────────────
        handler.postDelayed(() -> {
            tvIcono1.setText("✅");
            // Paso 2 pasa de apagado a encendido
            llPaso2.animate().alpha(1f).setDuration(300).start();
            tvIcono2.setText("⏳");
        }, 1500);

        // ── t = 3200 ms: completar paso 2, activar paso 3 ────────────────────
        handler.postDelayed(() -> {
            tvIcono2.setText("✅");
            llPaso3.animate().alpha(1f).setDuration(300).start();
            tvIcono3.setText("⏳");
        }, 3200);

        // ── t=4800 ms: completar paso 3 → navegar a éxito ────────────────────
        handler.postDelayed(() -> {
            tvIcono3.setText("✅");
            handler.postDelayed(this::navegarAExito, 500); // breve pausa visual
        }, 4800);
    }

    // Bloqueo total de la navegación atrás durante el proceso
    @Override
    public void onBackPressed() {
        // No hacer nada — el proceso no puede cancelarse
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void navegarAExito() {
        Intent intent = new Intent(this, SimulacionExitoActivity.class);
        intent.putExtra(SimulacionExitoActivity.EXTRA_PLAN,    getIntent().getStringExtra(EXTRA_PLAN));
        intent.putExtra(SimulacionExitoActivity.EXTRA_PRECIO,  getIntent().getStringExtra(EXTRA_PRECIO));
        intent.putExtra(SimulacionExitoActivity.EXTRA_NUMERO,  getIntent().getStringExtra(EXTRA_NUMERO_ENMASCARADO));
        intent.putExtra(SimulacionExitoActivity.EXTRA_TITULAR, getIntent().getStringExtra(EXTRA_TITULAR));
        // SimulacionExito no queda en el historial de actividades
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }
}
