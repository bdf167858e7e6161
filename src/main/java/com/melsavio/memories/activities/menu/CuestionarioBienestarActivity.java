/*
 * Builds a questionnaire at runtime, one card with a 1–6 slider per entry of the who5_preguntas
 * array. On submit it turns the answers into 0–5 scores, saves them through GestorBaseDatos and
 * passes the returned score and the per-question values to CargaBienestarActivity.
 * construirPreguntas must run before enviar, because it fills sliders and respondido in parallel,
 * index for index. A question counts as answered only once its slider has been touched, so a
 * slider left at its starting 1 still blocks submission. The user's email comes from the intent,
 * or from shared preferences if the intent has none.
 */
package com.melsavio.memories.activities.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.EmotionHelper;
import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.List;

public class CuestionarioBienestarActivity extends BaseActivity {

    /**
     * Names passed to EmotionHelper.getColor, spelled without accents; their order sets the colour
     * sequence across the questions.
     */
    private static final String[] EMOCIONES_BORDE = {
            "Alegria", "Confianza", "Pasion",
            "Rabia", "Miedo", "Tristeza"
    };

    private GestorBaseDatos db;
    private String correo;

    private LinearLayout llPreguntas;
    private final List<Slider> sliders = new ArrayList<>();
    /**
     * Parallel to sliders: set true when slider i is touched and checked by enviar before anything
     * is saved.
     */
    private boolean[] respondido;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cuestionario_bienestar);

        db = new GestorBaseDatos(this);
        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        correo = getIntent().getStringExtra("correo_usuario");
        // Falls back to the stored email when the intent gives none or an empty one; the result
        // can still be empty.
        if (correo == null || correo.isEmpty()) {
            correo = prefs.getString("correo_usuario", "");
        }

        llPreguntas = findViewById(R.id.ll_preguntas_bienestar);

        ImageView ivVolver = findViewById(R.id.iv_volver_bienestar);
        if (ivVolver != null) ivVolver.setOnClickListener(v -> finish());

        construirPreguntas();

        Button btnEnviar = findViewById(R.id.btn_enviar_bienestar);
        if (btnEnviar != null) btnEnviar.setOnClickListener(v -> enviar());
    }

    /** Genera cada pregunta con su barra del 1 al 6 (el Slider ya incluye marcas) */
    private void construirPreguntas() {
        String[] preguntas = getResources().getStringArray(R.array.who5_preguntas);
        String[] opciones = getResources().getStringArray(R.array.who5_opciones);
        // La primera opción etiqueta el extremo 6 y la última el extremo 1
        String etiquetaMax = opciones[0];
        String etiquetaMin = opciones[opciones.length - 1];

        // Sized from the questions array, so index i always matches the i-th slider added below.
        respondido = new boolean[preguntas.length];
        int colorTextoPrincipal = ContextCompat.getColor(this, R.color.texto_principal);
        int colorTextoSecundario = ContextCompat.getColor(this, R.color.texto_secundario);
        int colorTarjeta = ContextCompat.getColor(this, R.color.fondo_tarjetas);

        // Rotación persistente: el color de borde/barra de cada pregunta cambia
        // cada vez que se abre la pantalla (avanza la paleta entre sesiones)
        SharedPreferences prefsColor =
                getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        // Read and then increment at once, so each opening shifts every question's colour one
        // step; with offset 2, question 1 uses "Pasion" and question 2 uses "Rabia".
        int offset = prefsColor.getInt("bienestar_color_rot", 0);
        prefsColor.edit().putInt("bienestar_color_rot", offset + 1).apply();

        for (int i = 0; i < preguntas.length; i++) {
            // Color "emoción" de esta pregunta (varía cada vez vía el offset)
            int colorEmocion = EmotionHelper.getColor(
                    EMOCIONES_BORDE[(offset + i) % EMOCIONES_BORDE.length]);
            ColorStateList tinteSlider = ColorStateList.valueOf(colorEmocion);

            // ── Tarjeta ──
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin = dp(14);
            card.setLayoutParams(cardLp);
            card.setPadding(dp(20), dp(18), dp(20), dp(20));
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(colorTarjeta);
            cardBg.setCornerRadius(dp(20));
            cardBg.setStroke(dp(2), colorEmocion); // borde en color de emoción
            card.setBackground(cardBg);

            // ── Cabecera: número + pregunta ──
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);

            TextView badge = new TextView(this);
            badge.setText(String.valueOf(i + 1));
            badge.setTextColor(colorTextoPrincipal);
            badge.setTextSize(13);
            badge.setTypeface(badge.getTypeface(), android.graphics.Typeface.BOLD);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setShape(GradientDrawable.OVAL);
            badgeBg.setColor(colorTarjeta); // fondo como la tarjeta
            badgeBg.setStroke(dp(2), colorEmocion); // borde en color de emoción
            badge.setBackground(badgeBg);
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(dp(30), dp(30));
            badge.setLayoutParams(badgeLp);
            header.addView(badge);

            TextView tvPregunta = new TextView(this);
            tvPregunta.setText(preguntas[i]);
            tvPregunta.setTextColor(colorTextoPrincipal);
            tvPregunta.setTextSize(15.5f);
            LinearLayout.LayoutParams pregLp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            pregLp.leftMargin = dp(12);
            tvPregunta.setLayoutParams(pregLp);
            header.addView(tvPregunta);
            card.addView(header);

            // ── Barra 1–6 (Slider con marcas); la barra de progreso toma
            // el mismo color que el borde de la tarjeta ──
            final int idx = i;
            Slider slider = new Slider(this);
            LinearLayout.LayoutParams slLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            slLp.topMargin = dp(14);
            slider.setLayoutParams(slLp);
            slider.setValueFrom(1f);
            slider.setValueTo(6f);
            slider.setStepSize(1f);
            // A starting value of 1 looks the same as a chosen 1, which is why respondido records
            // touches separately.
            slider.setValue(1f);
            slider.setTickVisible(true);
            slider.setThumbTintList(tinteSlider);
            slider.setTrackActiveTintList(tinteSlider);
            slider.setTrackInactiveTintList(ColorStateList
                    .valueOf(ContextCompat.getColor(this, R.color.color_divisor)));
            // Marcas: blancas en la parte activa, del color de emoción en la inactiva
            slider.setTickActiveTintList(ColorStateList.valueOf(0xFFFFFFFF));
            slider.setTickInactiveTintList(tinteSlider);
            // Burbuja con el número encima del pulgar al arrastrar
            slider.setLabelFormatter(value -> String.valueOf((int) value));
            slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override public void onStartTrackingTouch(Slider s) {
                    // Set on both start and stop, so a single tap counts as an answer.
                    respondido[idx] = true;
                }
                @Override public void onStopTrackingTouch(Slider s) {
                    respondido[idx] = true;
                }
            });
            card.addView(slider);

            // Etiquetas de los extremos bajo la barra
            LinearLayout filaExtremos = new LinearLayout(this);
            filaExtremos.setOrientation(LinearLayout.HORIZONTAL);
            TextView tvMin = new TextView(this);
            tvMin.setText("1 · " + etiquetaMin);
            tvMin.setTextSize(12);
            tvMin.setTextColor(colorTextoSecundario);
            tvMin.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            filaExtremos.addView(tvMin);
            TextView tvMax = new TextView(this);
            tvMax.setText(etiquetaMax + " · 6");
            tvMax.setTextSize(12);
            tvMax.setTextColor(colorTextoSecundario);
            tvMax.setGravity(Gravity.END);
            tvMax.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            filaExtremos.addView(tvMax);
            card.addView(filaExtremos);

            llPreguntas.addView(card);
            sliders.add(slider);
        }
    }

    private void enviar() {
        int[] valores = new int[sliders.size()];
        for (int i = 0; i < sliders.size(); i++) {
            // Stops at the first untouched question and shows a toast; nothing is saved and no
            // values are sent.
            if (!respondido[i]) {
                Toast.makeText(this, R.string.bienestar_incompleto, Toast.LENGTH_SHORT).show();
                return;
            }
            // Slider 1–6 → puntuación original WHO-5 (0..5)
            valores[i] = (int) sliders.get(i).getValue() - 1;
        }
        // Reads valores[0] through valores[4], so the questions array needs at least five entries.
        int punt = db.guardarCuestionarioBienestar(correo, valores[0], valores[1], valores[2], valores[3], valores[4]);
        // A negative return means the save failed, and the user stays on this screen with an error
        // toast.
        if (punt >= 0) {
            // Transición a pantalla de carga; esta se cierra para que no se
            // pueda volver atrás
            Intent intent = new Intent(this, CargaBienestarActivity.class);
            intent.putExtra("punt", punt);
            intent.putExtra("valores", valores);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing after starting the loading screen keeps back navigation from returning to
            // a questionnaire that was already submitted.
            finish();
        } else {
            Toast.makeText(this, R.string.error_generico, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, 14 at density 2.75 is 38.5, which rounds
     * to 39.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
