/*
 * Activates premium for the current account in shared preferences and shows a receipt built from
 * the Intent extras. attachBaseContext first applies the stored app language, so every string on
 * this screen resolves in that locale. onCreate extends the subscription only on first creation,
 * fades in the icon and fills the receipt views. Both the button and the back key leave the same
 * way: they bring PerfilActivity forward and finish this screen.
 */
package com.melsavio.memories.activities.premium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.menu.PerfilActivity;
import com.melsavio.memories.utils.PremiumLimits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Pantalla de éxito tras el cobro simulado.
 *
 * – Anima el icono de celebración con fade-in
 * – Rellena el recibo con los datos recibidos del Intent
 * – Activa el plan premium en SharedPreferences
 * – El botón vuelve a [Perfil] limpiando el back stack
 */
public class SimulacionExitoActivity extends BaseActivity {

    // ── Extras entrantes ──────────────────────────────────────────────────────
    public static final String EXTRA_PLAN    = "ex_plan";
    public static final String EXTRA_PRECIO  = "ex_precio";
    public static final String EXTRA_NUMERO  = "ex_numero";
    public static final String EXTRA_TITULAR = "ex_titular";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Only a stored "idioma_app" equal to "English" (any case) selects "en". Any other value,
        // including the "Español" default for a missing key, selects "es". The default locale is
        // set and the base context is wrapped before onCreate, so layout inflation already uses
        // that language.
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
        setContentView(R.layout.act_simulacion_exito);

        // ── 1. Activar premium en prefs (solo la primera vez: al recrearse no se suma otro periodo)
        String plan = getIntent().getStringExtra(EXTRA_PLAN);
        if (savedInstanceState == null) activarPremium(plan);

        // ── 2. Animación del icono ────────────────────────────────────────────
        TextView tvIcono = findViewById(R.id.tv_exito_icono);
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        tvIcono.startAnimation(fadeIn);

        // ── 3. Rellenar el recibo ─────────────────────────────────────────────
        rellenarRecibo();

        // ── 4. Botón → Perfil ─────────────────────────────────────────────────
        Button btnPerfil = findViewById(R.id.btn_exito_perfil);
        btnPerfil.setOnClickListener(v -> {
            Intent intent = new Intent(this, PerfilActivity.class);
            // CLEAR_TOP drops every activity above an existing PerfilActivity, and SINGLE_TOP
            // hands it this Intent instead of creating a second instance; finish() then removes
            // this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // Retorno limpio hacia PerfilActivity
        Intent intent = new Intent(this, PerfilActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    // ── Activación Premium ────────────────────────────────────────────────────
    private void activarPremium(String plan) {
        // A missing plan counts as "mensual"; any value other than "anual" gets the 30-day
        // duration.
        if (plan == null) plan = "mensual";
        final String planFinal = plan;
        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String correo = PremiumLimits.getCorreoActual(this);
        long ahora = System.currentTimeMillis();

        long hastaActual = prefs.getLong(PremiumLimits.keyPremiumHasta(correo), 0L);
        // Periods stack instead of restarting. If the stored expiry is 10 days ahead, a monthly
        // purchase ends 40 days from now. If it has already passed or is absent (0), it ends 30
        // days from now.
        long base  = Math.max(ahora, hastaActual);
        // The L suffix keeps the product in long. 30 days is 2,592,000,000 ms and 365 days is
        // 31,536,000,000 ms, and both exceed the int maximum of 2,147,483,647.
        long durMs = "anual".equals(planFinal) ? 365L * 24 * 60 * 60 * 1000 : 30L * 24 * 60 * 60 * 1000;

        // Every key is built from the current account's email, so another account's plan is
        // untouched. The pending-cancel flag is reset, and the start time is set to now even when
        // the end date is being extended.
        prefs.edit()
                .putBoolean(PremiumLimits.keyPremium(correo), true)
                .putBoolean(PremiumLimits.keyCancelPendiente(correo), false)
                .putString(PremiumLimits.keyPlanPremium(correo), planFinal)
                .putLong(PremiumLimits.keyPremiumDesde(correo), ahora)
                .putLong(PremiumLimits.keyPremiumHasta(correo), base + durMs)
                .apply();
    }

    // ── Rellenado del recibo con datos del Intent ─────────────────────────────
    private void rellenarRecibo() {
        String plan    = getIntent().getStringExtra(EXTRA_PLAN);
        String precio  = getIntent().getStringExtra(EXTRA_PRECIO);
        String numero  = getIntent().getStringExtra(EXTRA_NUMERO);
        getIntent().getStringExtra(EXTRA_TITULAR);

        // Any plan other than "mensual", null included, is labelled with the plan_anual string.
        String nombrePlan = "mensual".equals(plan)
                ? getString(R.string.plan_mensual) + " · Memfeel Premium"
                : getString(R.string.plan_anual)   + " · Memfeel Premium";

        String fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                .format(new Date());

        // Referencia: MF-YYYYMMDD-XXXX
        String fechaRef = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        // The suffix is a random number from 0 to 9999 padded to four digits; for example 42
        // becomes "0042", giving "MF-" + yyyyMMdd + "-0042". It is not stored, so a recreated
        // screen shows a new reference.
        String sufijo   = String.format("%04d", new Random().nextInt(10000));
        String referencia = "MF-" + fechaRef + "-" + sufijo;

        TextView tvPlan     = findViewById(R.id.tv_recibo_plan);
        TextView tvImporte  = findViewById(R.id.tv_recibo_importe);
        TextView tvTarjeta  = findViewById(R.id.tv_recibo_tarjeta);
        TextView tvFecha    = findViewById(R.id.tv_recibo_fecha);
        TextView tvRef      = findViewById(R.id.tv_recibo_ref);

        tvPlan.setText(nombrePlan);
        // A missing price extra is shown as a dash.
        tvImporte.setText(precio != null ? precio : "—");

        // Mostrar solo los últimos 4 dígitos en el recibo (número ya viene enmascarado)
        tvTarjeta.setText(numero != null ? numero : "•••• •••• •••• ••••");

        tvFecha.setText(fecha);
        tvRef.setText(referencia);
    }
}
