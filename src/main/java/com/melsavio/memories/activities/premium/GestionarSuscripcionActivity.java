/*
 * Shows the current account's premium subscription state, read from the "MemoryAppPrefs"
 * preferences, and offers upgrade, renew or cancel actions. attachBaseContext applies the stored
 * app language before anything is inflated. onCreate then loads the preferences, and configurarUI
 * reads the cancel-pending flag, plan and expiry date, picks which views are visible and wires the
 * buttons. Upgrade and renew both open PremiumActivity and close this screen. Cancel goes through
 * a confirmation dialog that sets the cancel-pending flag and returns RESULT_OK.
 */
package com.melsavio.memories.activities.premium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GestionarSuscripcionActivity extends BaseActivity {

    /**
     * Assigned in onCreate before configurarUI runs, so nothing may read it earlier; configurarUI
     * and the cancel dialog depend on it.
     */
    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the prefs field is still null here and the
        // preferences are read straight from newBase.
        SharedPreferences p = newBase.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE);
        String idioma = p.getString("idioma_app", "Español");
        // Any stored value other than "English" (case-insensitive), including the default
        // "Español", maps to Spanish.
        String lc = idioma.equalsIgnoreCase("English") ? "en" : "es";
        Locale locale = new Locale(lc);
        // The JVM default locale is changed as well, so the SimpleDateFormat in configurarUI,
        // which uses Locale.getDefault(), follows the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        // Wrapping the base context in this configuration makes getString resolve the en or es
        // resources.
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gestionar_suscripcion);
        // Must come before configurarUI, which dereferences prefs.
        prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar_gestionar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        configurarUI();
    }

    private void configurarUI() {
        String correo = PremiumLimits.getCorreoActual(this);

        // Each key is built from the account string returned by PremiumLimits.getCorreoActual. The
        // defaults are no pending cancellation, the monthly plan and an expiry of 0.
        boolean cancelPendiente = prefs.getBoolean(PremiumLimits.keyCancelPendiente(correo), false);
        String plan = prefs.getString(PremiumLimits.keyPlanPremium(correo), PremiumActivity.PLAN_MENSUAL);
        // Any stored plan other than PLAN_MENSUAL is shown and handled as annual.
        boolean esMensual = PremiumActivity.PLAN_MENSUAL.equals(plan);
        long hasta = prefs.getLong(PremiumLimits.keyPremiumHasta(correo), 0);

        String fechaStr = "—";
        // An expiry of 0 or less keeps the dash placeholder. For example, if no expiry is stored,
        // "—" is passed to the premium_activo_hasta string.
        if (hasta > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            fechaStr = sdf.format(new Date(hasta));
        }
        // An effectively final copy is needed because the cancel lambda captures it, and fechaStr
        // itself is reassigned above.
        final String fechaFinal = fechaStr;

        TextView tvPlan = findViewById(R.id.tv_gest_plan_nombre);
        TextView tvActivoHasta = findViewById(R.id.tv_gest_activo_hasta);
        TextView tvCancelAviso = findViewById(R.id.tv_gest_cancelado_aviso);
        CardView cvUpgrade = findViewById(R.id.cv_gest_upgrade);
        View llRenovar = findViewById(R.id.ll_gest_renovar);
        View llCancelar = findViewById(R.id.ll_gest_cancelar);
        Button btnMejorar = findViewById(R.id.btn_gest_mejorar);
        Button btnRenovar = findViewById(R.id.btn_gest_renovar);
        Button btnCancelar = findViewById(R.id.btn_gest_cancelar);

        // Every view is null-checked, so a layout without one of these ids does not crash here.
        if (tvPlan != null)
            tvPlan.setText((esMensual ? getString(R.string.plan_mensual) : getString(R.string.plan_anual)) + " · Memfeel Premium");
        if (tvActivoHasta != null)
            tvActivoHasta.setText(getString(R.string.premium_activo_hasta, fechaStr));

        // A pending cancellation shows the notice and the renew row and hides the cancel row and
        // upgrade card. Otherwise the cancel row is shown, and the upgrade card appears only for
        // the monthly plan.
        if (cancelPendiente) {
            if (tvCancelAviso != null) tvCancelAviso.setVisibility(View.VISIBLE);
            if (cvUpgrade != null) cvUpgrade.setVisibility(View.GONE);
            if (llRenovar != null) llRenovar.setVisibility(View.VISIBLE);
            if (llCancelar != null) llCancelar.setVisibility(View.GONE);
        } else {
            if (tvCancelAviso != null) tvCancelAviso.setVisibility(View.GONE);
            if (llRenovar != null) llRenovar.setVisibility(View.GONE);
            if (llCancelar != null) llCancelar.setVisibility(View.VISIBLE);
            if (cvUpgrade != null) cvUpgrade.setVisibility(esMensual ? View.VISIBLE : View.GONE);
        }

        // finish() removes this screen from the back stack, so it is rebuilt from fresh preference
        // values when opened again.
        if (btnMejorar != null) btnMejorar.setOnClickListener(v -> {
            startActivity(new Intent(this, PremiumActivity.class));
            finish();
        });

        if (btnRenovar != null) btnRenovar.setOnClickListener(v -> {
            startActivity(new Intent(this, PremiumActivity.class));
            finish();
        });

        if (btnCancelar != null) btnCancelar.setOnClickListener(v ->
                mostrarConfirmacionCancelar(fechaFinal));
    }

    private void mostrarConfirmacionCancelar(String fechaStr) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.premium_cancelar_titulo))
                .setMessage(getString(R.string.premium_cancelar_msg))
                .setPositiveButton(getString(R.string.premium_cancelar_confirmar), (d, w) -> {
                    String correo = PremiumLimits.getCorreoActual(this);
                    // Only the cancel-pending flag is written; the premium flag and expiry date
                    // stay as they are. apply() writes asynchronously.
                    prefs.edit().putBoolean(PremiumLimits.keyCancelPendiente(correo), true).apply();
                    // RESULT_OK tells a caller that started this screen for a result that
                    // cancellation was confirmed. The negative button has a null listener, so it
                    // just dismisses the dialog.
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton(getString(R.string.cancelar), null)
                .show();
    }
}
