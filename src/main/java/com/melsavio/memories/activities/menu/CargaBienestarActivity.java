package com.melsavio.memories.activities.menu;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;

import java.util.Random;

/**
 * Loading screen shown after the wellbeing questionnaire. It picks a random background from PALETA
 * and animates the logo. After MOSTRAR_STATS_MS it shows the score from the "punt" and "valores"
 * extras. Only then can it be closed, by a tap or by back.
 */
public class CargaBienestarActivity extends BaseActivity {

    /**
     * Delay before the stats card appears; until then back is ignored.
     */
    private static final long MOSTRAR_STATS_MS = 1600L;

    // Paleta para el fondo de carga, el spinner y las barras de dimensiones
    private static final int[] PALETA = {
            0xFFFFDE59, 0xFF7ED957, 0xFFFF66C4, 0xFFFF3131, 0xFF8C52FF, 0xFF004AAD
    };

    private View fondo;
    private ProgressBar spinner;
    private boolean statsVisibles = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_carga_bienestar);

        fondo = findViewById(R.id.cl_fondo_carga_bienestar);
        spinner = findViewById(R.id.pb_carga_bienestar);
        ImageView logo = findViewById(R.id.iv_logo_carga_bienestar);
        TextView tvTitulo = findViewById(R.id.tv_carga_gracias_titulo);
        TextView tvFrase = findViewById(R.id.tv_carga_gracias_frase);
        TextView tvHint = findViewById(R.id.tv_toca_continuar);

        // Frase de agradecimiento aleatoria
        String[] frases = getResources().getStringArray(R.array.bienestar_gracias_frases);
        // The length check matters: nextInt(0) throws IllegalArgumentException on an empty array.
        if (tvFrase != null && frases.length > 0) {
            tvFrase.setText(frases[new Random().nextInt(frases.length)]);
        }

        // Color de fondo al azar de la paleta
        int colorFondo = PALETA[new Random().nextInt(PALETA.length)];
        if (fondo != null) fondo.setBackgroundColor(colorFondo);
        // The spinner takes the palette colour farthest in luminance from the background, so it
        // never disappears into it.
        if (spinner != null) spinner.setIndeterminateTintList(
                ColorStateList.valueOf(colorSpinnerContrastado(colorFondo)));

        // Dark text on light backgrounds and white on dark ones. The logo is tinted the same way
        // so it matches the text.
        int colorTexto = esColorClaro(colorFondo) ? 0xFF222222 : 0xFFFFFFFF;
        if (tvTitulo != null) tvTitulo.setTextColor(colorTexto);
        if (tvFrase != null) tvFrase.setTextColor(colorTexto);
        if (tvHint != null) tvHint.setTextColor(colorTexto);
        if (logo != null) logo.setColorFilter(colorTexto, PorterDuff.Mode.SRC_IN);

        // Aparición animada
        if (logo != null) {
            logo.setScaleX(0f);
            logo.setScaleY(0f);
            logo.setAlpha(0f);
            logo.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(650).setInterpolator(new OvershootInterpolator(1.4f)).start();
        }

        // Tras un breve retardo se muestran las estadísticas
        new Handler(Looper.getMainLooper()).postDelayed(this::mostrarEstadisticas, MOSTRAR_STATS_MS);
    }

    /** Color de la Paleta más alejado en luminancia al fondo (contraste del spinner) */
    private int colorSpinnerContrastado(int colorFondo) {
        // mejorDist starts at -1, so the first entry is taken even at distance 0. On ties the
        // earlier palette entry wins.
        double lumFondo = luminancia(colorFondo);
        int mejor = PALETA[0];
        double mejorDist = -1;
        for (int c : PALETA) {
            double dist = Math.abs(luminancia(c) - lumFondo);
            if (dist > mejorDist) { mejorDist = dist; mejor = c; }
        }
        return mejor;
    }

    private double luminancia(int color) {
        // The weights add up to 1, so the result is in 0..1. Example: 0xFFFFDE59 gives (0.299*255
        // + 0.587*222 + 0.114*89)/255 ≈ 0.85 (light). 0xFF004AAD gives ≈ 0.25 (dark).
        return (0.299 * Color.red(color)
                + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255.0;
    }

    private boolean esColorClaro(int color) {
        return luminancia(color) > 0.6;
    }

    /** Muestra el bloque de estadísticas del resultado */
    private void mostrarEstadisticas() {
        // The delayed post still fires if the user has already left; skip building views for a
        // closing activity.
        if (isFinishing()) return;

        // A missing "punt" reads as 0, which shows in red with the lowest interpretation. A
        // missing "valores" only omits the bars.
        int punt = getIntent().getIntExtra("punt", 0);
        int[] valores = getIntent().getIntArrayExtra("valores");

        LinearLayout card = findViewById(R.id.card_stats_bienestar);
        TextView tvNota = findViewById(R.id.tv_stats_nota);
        TextView tvInterpret = findViewById(R.id.tv_stats_interpret);
        LinearLayout llDims = findViewById(R.id.ll_stats_dims);
        TextView tvHint = findViewById(R.id.tv_toca_continuar);

        int colorEstado = colorBienestar(punt);

        // Tarjeta con esquinas redondeadas
        if (card != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xF2FFFFFF); // blanco casi opaco
            bg.setCornerRadius(dp(20));
            card.setBackground(bg);
        }

        if (tvNota != null) {
            tvNota.setText(punt + "/100");
            tvNota.setTextColor(colorEstado);
        }
        if (tvInterpret != null) {
            tvInterpret.setText(interpretacionBienestar(punt));
            tvInterpret.setTextColor(colorEstado);
        }

        // Cada dimensión se pinta como una barra vertical que se rellena desde
        // abajo hasta su puntuación (altura reservada = columna vacía de fondo)
        if (llDims != null && valores != null) {
            // Clear first so a repeated call never stacks a second set of bars.
            llDims.removeAllViews();
            for (int i = 0; i < valores.length; i++) {
                // Colours cycle by index: bar 7 reuses the first palette colour.
                llDims.addView(crearBarraDimension(valores[i], PALETA[i % PALETA.length]));
            }
        }

        // Set before the fade-ins start, so back closes the screen as soon as the card is on its
        // way in.
        statsVisibles = true;
        if (card != null) {
            card.setAlpha(0f);
            card.setVisibility(View.VISIBLE);
            card.animate().alpha(1f).setDuration(450).start();
        }
        if (tvHint != null) {
            tvHint.setAlpha(0f);
            tvHint.setVisibility(View.VISIBLE);
            tvHint.animate().alpha(0.9f).setStartDelay(250).setDuration(450).start();
        }

        // Tocar cualquier parte de la pantalla cierra la actividad
        if (fondo != null) fondo.setOnClickListener(v -> salir());
    }

    /** Barra vertical (0–5): columna vacía + relleno ponderado hasta la puntuación */
    private View crearBarraDimension(int valor, int color) {
        // Clamp to the 0..5 bar scale. Example: 7 draws as 5 and -2 as 0.
        int nivel = Math.max(0, Math.min(5, valor));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams colLp =
                new LinearLayout.LayoutParams(dp(14), dp(64));
        colLp.setMargins(dp(6), 0, dp(6), 0);
        col.setLayoutParams(colLp);
        GradientDrawable track = new GradientDrawable();
        track.setColor(0x33000000); // fondo de la barra
        track.setCornerRadius(dp(7));
        col.setBackground(track);
        // Bottom gravity keeps the fill anchored at the base of the track.
        col.setGravity(Gravity.BOTTOM);

        // Espacio vacío arriba
        if (nivel < 5) {
            // The spacer weight (5 - nivel) and the fill weight (nivel) always sum to 5. So the fill
            // covers nivel/5 of the 64dp column; for example 3 gives about 38dp. A view whose weight
            // would be 0 is simply not added.
            View espaciador = new View(this);
            espaciador.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 5 - nivel));
            col.addView(espaciador);
        }
        // Relleno que sube: tantas "unidades" como la puntuación
        if (nivel > 0) {
            View relleno = new View(this);
            relleno.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, nivel));
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(color);
            fill.setCornerRadius(dp(7));
            relleno.setBackground(fill);
            col.addView(relleno);
        }
        return col;
    }

    /** Cierra la pantalla con fundido */
    private void salir() {
        finish();
        // Called right after finish() so the exit uses a fade instead of the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private int colorBienestar(int punt) {
        // Bands: 0–28 red, 29–50 amber, above 50 green. The same cutoffs are used in
        // interpretacionBienestar; keep both in sync.
        if (punt <= 28) return getColor(R.color.red);
        if (punt <= 50) return getColor(R.color.color_premium_amber);
        return getColor(R.color.green);
    }

    private String interpretacionBienestar(int punt) {
        if (punt <= 28) return getString(R.string.bienestar_interpret_muybajo);
        if (punt <= 50) return getString(R.string.bienestar_interpret_bajo);
        return getString(R.string.bienestar_interpret_bueno);
    }

    private int dp(int v) {
        // Rounds to whole pixels. Example: 14dp at density 2.75 is 38.5 → 39px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * super is never called, so back does nothing until the stats are visible.
     */
    @Override
    public void onBackPressed() {
        // La pantalla de carga no se puede abandonar; ya mostradas las stats, sale
        if (statsVisibles) salir();
    }
}
