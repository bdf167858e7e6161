/*
 * Buys the chosen subscription plan through Google Play Billing and records the purchase in the
 * "MemoryAppPrefs" preferences. onCreate reads the plan and price extras, fills the summary,
 * disables the pay button and connects the BillingClient. After a successful setup,
 * consultarProducto queries the SUBS details for the plan's product ID, and once they are stored
 * the button is enabled and wired to lanzarFlujoCompra. Play reports back through
 * onPurchasesUpdated: each purchased item is acknowledged if needed, then activarPremiumLocal
 * extends the stored expiry and finishes with RESULT_OK. A setup, query, purchase or
 * acknowledgement failure opens an error dialog that offers SimulacionPagoActivity.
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

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla de pago real integrada con Google Play Billing Library.
 * - Se conecta al BillingClient en onCreate()
 * - Consulta los detalles del producto seleccionado en Play Console
 * - Lanza el flujo de compra nativo de Google Play
 * - Recibe la confirmación en onPurchasesUpdated() y activa Premium
 */
public class PasarelaPagoActivity extends BaseActivity implements PurchasesUpdatedListener {

    /** IDs de producto (subscription) — deben coincidir con Play Console */
    private static final String PRODUCT_ID_MENSUAL = "memfeel_premium_mensual";
    /**
     * consultarProducto uses the monthly ID only when the plan equals PLAN_MENSUAL; every other
     * value, null included, uses this annual ID.
     */
    private static final String PRODUCT_ID_ANUAL   = "memfeel_premium_anual";

    /** Extra con el precio en céntimos del plan elegido */
    public static final String EXTRA_PRECIO_CENTIMOS = "precio_centimos";

    /**
     * Stays null when the extra is absent. Every use compares it with a constant, so null counts
     * as not monthly in rellenarResumen, consultarProducto and lanzarSimulacion, and as not annual
     * in activarPremiumLocal.
     */
    private String planSeleccionado;
    /**
     * Defaults to 199 when the extra is missing and is forwarded to the simulation screen as
     * "sim_cents". The prices on screen come from string resources, not from this number.
     */
    private int precioCentimos;

    // Views
    private Button btnPagar;
    /**
     * Both status views are toggled together by mostrarEstado and ocultarEstado.
     */
    private CircularProgressIndicator progressPago;
    private TextView tvEstadoBilling;

    // Google Play Billing
    private BillingClient billingClient;
    /**
     * Stays null until the product query succeeds; lanzarFlujoCompra returns early while it is
     * null.
     */
    private ProductDetails productDetails;   // resultado de la consulta del producto

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences p = newBase.getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String idioma = p.getString("idioma_app", "Español");
        // Same language rule as the other premium screens: only "English" selects en, and
        // everything else selects es.
        String lc = idioma.equalsIgnoreCase("English") ? "en" : "es";
        Locale locale = new Locale(lc);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pasarela_pago);

        planSeleccionado = getIntent().getStringExtra(PremiumActivity.EXTRA_PLAN);
        precioCentimos   = getIntent().getIntExtra(EXTRA_PRECIO_CENTIMOS, 199);

        Toolbar toolbar = findViewById(R.id.toolbar_pago);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        btnPagar          = findViewById(R.id.btn_pagar);
        progressPago      = findViewById(R.id.progress_pago);
        tvEstadoBilling   = findViewById(R.id.tv_estado_billing);

        rellenarResumen(precioCentimos);

        // Deshabilitar botón hasta que el BillingClient esté listo
        btnPagar.setEnabled(false);
        // The button has no click listener yet; habilitarBotonPago adds one only after the product
        // details have loaded.
        btnPagar.setAlpha(0.5f);

        inicializarBillingClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Play Billing service connection opened in inicializarBillingClient.
        if (billingClient != null) billingClient.endConnection();
    }

    private void rellenarResumen(int precioCentimos) {
        TextView tvPlan  = findViewById(R.id.tv_plan_seleccionado);
        TextView tvPrecio = findViewById(R.id.tv_precio_pago);
        TextView tvTotal  = findViewById(R.id.tv_total_pago);

        // The plan name and the price strings both follow this flag, and the same price string
        // fills both the price and total fields.
        boolean esMensual = PremiumActivity.PLAN_MENSUAL.equals(planSeleccionado);
        String nombrePlan = esMensual ? getString(R.string.plan_mensual) : getString(R.string.plan_anual);
        String precio     = esMensual ? getString(R.string.precio_mensual) : getString(R.string.precio_anual);

        tvPlan.setText(getString(R.string.pago_plan_label, nombrePlan));
        tvPrecio.setText(precio);
        tvTotal.setText(precio);
    }

    // ════════════════════════════════════════════════════════════
    // GOOGLE PLAY BILLING
    // ════════════════════════════════════════════════════════════

    private void inicializarBillingClient() {
        // Setting this activity as the listener routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();

        // The progress indicator and text stay visible until the query succeeds or an error dialog
        // hides them.
        mostrarEstado(getString(R.string.billing_conectando));

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The product query is made only after an OK setup; any other code goes to the
                // error dialog.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consultarProducto();
                } else {
                    runOnUiThread(() -> mostrarErrorBilling(billingResult.getDebugMessage()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only changes the status text. No reconnect is attempted, and the
                // pay button keeps its current state.
                runOnUiThread(() -> mostrarEstado(getString(R.string.billing_desconectado)));
            }
        });
    }

    /** Consulta a Google Play los detalles del producto de suscripción. */
    private void consultarProducto() {
        String productId = PremiumActivity.PLAN_MENSUAL.equals(planSeleccionado)
                ? PRODUCT_ID_MENSUAL : PRODUCT_ID_ANUAL;

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()))
                .build();

        // Success needs an OK code and a non-empty list. Only one product was requested, so only
        // the first entry is kept.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && productDetailsList != null && !productDetailsList.isEmpty()) {

                productDetails = productDetailsList.get(0);

                // Hiding the status and enabling the button touch views, so they are posted to the
                // UI thread.
                runOnUiThread(() -> {
                    ocultarEstado();
                    habilitarBotonPago();
                });
            } else {
                runOnUiThread(() -> mostrarErrorBilling(billingResult.getDebugMessage()));
            }
        });
    }

    /** Habilita el botón y asigna el flujo de compra real. */
    private void habilitarBotonPago() {
        btnPagar.setEnabled(true);
        btnPagar.setAlpha(1f);
        // The listener is attached here and not in onCreate, so a tap can reach lanzarFlujoCompra
        // only after productDetails is set.
        btnPagar.setOnClickListener(v -> lanzarFlujoCompra());
    }

    /** Lanza el diálogo nativo de Google Play para que el usuario confirme la compra. */
    private void lanzarFlujoCompra() {
        if (productDetails == null) return;

        // Para suscripciones hay que seleccionar una "offer" válida de la lista
        List<ProductDetails.SubscriptionOfferDetails> offerDetails =
                productDetails.getSubscriptionOfferDetails();

        // With no offer there is nothing to buy, and the method returns without any message.
        if (offerDetails == null || offerDetails.isEmpty()) return;

        // The token of the first offer in the returned list is used for the purchase.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerDetails.get(0).getOfferToken())
                                .build()))
                .build();

        // The outcome is delivered asynchronously to onPurchasesUpdated, not by this call.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Callback de Google Play tras completar o cancelar la compra.
     * Si el estado es OK se procesa cada compra recibida.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();

        // An OK code with a null list fails this test and is not USER_CANCELED, so it falls
        // through to the error dialog.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                procesarCompra(purchase);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // El usuario cerró el diálogo — no hacer nada
        } else {
            runOnUiThread(() -> mostrarErrorBilling(billingResult.getDebugMessage()));
        }
    }

    /**
     * Procesa una compra válida: hace el acknowledge (requerido por Google Play)
     * y luego activa Premium en SharedPreferences.
     */
    private void procesarCompra(Purchase purchase) {
        // Purchases not in the PURCHASED state, such as pending ones, are skipped with no message
        // and grant nothing.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

        // Hacer acknowledge si aún no se ha confirmado
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // Premium is granted only after Play confirms the acknowledgement; a failed
            // acknowledgement shows the error dialog instead.
            billingClient.acknowledgePurchase(ackParams, ackResult -> {
                if (ackResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    runOnUiThread(this::activarPremiumLocal);
                } else {
                    runOnUiThread(() -> mostrarErrorBilling(ackResult.getDebugMessage()));
                }
            });
        } else {
            // An already acknowledged purchase is granted directly.
            runOnUiThread(this::activarPremiumLocal);
        }
    }

    /** Activa Premium para el usuario actual, sumando la duración del plan al periodo vigente. */
    private void activarPremiumLocal() {
        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String correo = PremiumLimits.getCorreoActual(this);
        long ahora = System.currentTimeMillis();
        long hastaActual = prefs.getLong(PremiumLimits.keyPremiumHasta(correo), 0);
        // Time is added from the later of now and the current expiry. For example, with 10 days
        // left on a monthly plan, the new expiry is now + 10 days + 30 days; with an expired or
        // absent date it is now + 30 days.
        long base = Math.max(ahora, hastaActual);
        // The long literals keep the arithmetic from overflowing int: 30 days is 2,592,000,000 ms,
        // which exceeds Integer.MAX_VALUE (2,147,483,647), and 365 days is 31,536,000,000 ms.
        long duracion = PremiumActivity.PLAN_ANUAL.equals(planSeleccionado) ? 365L*24*60*60*1000 : 30L*24*60*60*1000;
        // Clears any cancel-pending flag set by GestionarSuscripcionActivity. The start date is
        // reset to now even when an existing period is being extended.
        prefs.edit()
             .putBoolean(PremiumLimits.keyPremium(correo), true)
             .putBoolean(PremiumLimits.keyCancelPendiente(correo), false)
             .putString(PremiumLimits.keyPlanPremium(correo), planSeleccionado)
             .putLong(PremiumLimits.keyPremiumDesde(correo), ahora)
             .putLong(PremiumLimits.keyPremiumHasta(correo), base + duracion)
             .apply();

        // The dialog is not cancelable, so leaving it means pressing accept, which returns
        // RESULT_OK. PremiumActivity's launcher finishes itself on that result.
        new MaterialAlertDialogBuilder(this)
                .setTitle("🎉 " + getString(R.string.pago_exitoso_titulo))
                .setMessage(getString(R.string.pago_exitoso_msg))
                .setPositiveButton(getString(R.string.aceptar), (d, w) -> {
                    setResult(RESULT_OK);
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    // ── Helpers de UI ─────────────────────────────────────────

    /** Muestra el progress + texto informativo mientras se conecta a Play Store. */
    private void mostrarEstado(String mensaje) {
        progressPago.setVisibility(View.VISIBLE);
        tvEstadoBilling.setVisibility(View.VISIBLE);
        tvEstadoBilling.setText(mensaje);
    }

    private void ocultarEstado() {
        progressPago.setVisibility(View.GONE);
        tvEstadoBilling.setVisibility(View.GONE);
    }

    /**
     * Muestra un error de Google Play Billing con opción de cerrar o usar el modo demo.
     */
    private void mostrarErrorBilling(String debugMsg) {
        // The status views are hidden before the dialog opens; the dialog shows fixed resource
        // text.
        ocultarEstado();
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.pago_error_titulo))
                .setMessage(getString(R.string.pago_error_backend))
                .setNegativeButton(getString(R.string.aceptar), null)
                .setPositiveButton(getString(R.string.pago_modo_demo), (d, w) -> lanzarSimulacion())
                .show();
    }

    /** Lanza la pantalla de simulación (fallback si Play no responde). */
    private void lanzarSimulacion() {
        // The plan, formatted price and cents are passed to the simulation screen. It is started
        // with startActivity, so no result comes back here and this screen stays open underneath.
        boolean esMensual = PremiumActivity.PLAN_MENSUAL.equals(planSeleccionado);
        String precio = esMensual ? getString(R.string.precio_mensual) : getString(R.string.precio_anual);
        Intent intent = new Intent(this, SimulacionPagoActivity.class);
        intent.putExtra("sim_plan", planSeleccionado);
        intent.putExtra("sim_precio", precio);
        intent.putExtra("sim_cents", precioCentimos);
        startActivity(intent);
    }
}
