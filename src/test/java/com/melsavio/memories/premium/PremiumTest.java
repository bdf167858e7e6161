/*
 * Covers plan choice and the Play Billing payment screen. DIA and prefs are shared with the other
 * premium tests. The first test follows the annual plan from the plan screen to the payment
 * screen. There the pay button is off and an error dialog appears, and its button leads to the
 * demo payment with plan and price carried over. The second test calls onPurchasesUpdated directly
 * with hand-built purchases and checks which of them grant thirty days.
 */
package com.melsavio.memories.premium;

import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.premium.PasarelaPagoActivity;
import com.melsavio.memories.activities.premium.PremiumActivity;
import com.melsavio.memories.activities.premium.SimulacionPagoActivity;
import com.melsavio.memories.utils.PremiumLimits;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static android.content.Context.MODE_PRIVATE;
import static com.melsavio.memories.cuenta.IncidenciaTest.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 29: elegir plan, pasarela de Google Play (que aquí no cobra) y compra pagada simulada. */
public class PremiumTest extends PruebaBase {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The 24L makes the product a long, and 365 * DIA =
     * 31,536,000,000 would overflow an int.
     */
    static final long DIA = 24L * 60 * 60 * 1000;

    /**
     * The MemoryAppPrefs file where the premium keys are read and written, so tests can seed and
     * inspect premium state directly.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
    }

    /**
     * Each call builds a new payment screen for the given plan; the test then calls
     * onPurchasesUpdated on it directly.
     */
    private PasarelaPagoActivity pasarela(String plan) {
        Intent i = new Intent(contexto, PasarelaPagoActivity.class).putExtra(PremiumActivity.EXTRA_PLAN, plan);
        return Robolectric.buildActivity(PasarelaPagoActivity.class, i).setup().get();
    }

    @Test
    public void unPlanAbreLaPasarelaYSinCobroSeOfreceLaDemo() {
        iniciarSesion("Sara");
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        premium.findViewById(R.id.btn_seleccionar_anual).performClick();
        Intent aPasarela = shadowOf(premium).getNextStartedActivity();
        assertEquals(PasarelaPagoActivity.class.getName(), aPasarela.getComponent().getClassName());
        assertEquals(PremiumActivity.PLAN_ANUAL, aPasarela.getStringExtra(PremiumActivity.EXTRA_PLAN));

        PasarelaPagoActivity a = Robolectric.buildActivity(PasarelaPagoActivity.class, aPasarela).setup().get();
        // The pay button stays disabled, and the latest dialog is the error titled "Pago no
        // disponible".
        assertFalse(a.findViewById(R.id.btn_pagar).isEnabled());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pago no disponible", titulo(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that whatever the dialog button posted runs before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent demo = shadowOf(a).getNextStartedActivity();
        assertEquals(SimulacionPagoActivity.class.getName(), demo.getComponent().getClassName());
        assertEquals(PremiumActivity.PLAN_ANUAL, demo.getStringExtra(SimulacionPagoActivity.EXTRA_PLAN));
        // The annual price text travels to the demo screen along with the plan.
        assertEquals("19,99 €", demo.getStringExtra(SimulacionPagoActivity.EXTRA_PRECIO_TEXTO));
    }

    @Test
    public void soloUnaCompraPagadaYConfirmadaActivaPremiumTreintaDias() throws Exception {
        String correo = iniciarSesion("Hugo").user.email;
        // Every call uses an OK result, so only the purchase contents decide the outcome.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        // Sin confirmar: la confirmación con la tienda falla y no se activa nada
        pasarela(PremiumActivity.PLAN_MENSUAL).onPurchasesUpdated(ok, Collections.singletonList(
                new Purchase("{\"purchaseState\":1,\"acknowledged\":false,\"purchaseToken\":\"t\"}", "")));
        // Pendiente de pago: tampoco
        pasarela(PremiumActivity.PLAN_MENSUAL).onPurchasesUpdated(ok, Collections.singletonList(
                new Purchase("{\"purchaseState\":2,\"acknowledged\":true,\"purchaseToken\":\"t\"}", "")));
        // In Play Billing purchaseState 1 is purchased and 2 is pending; neither the
        // unacknowledged purchase nor the pending one may write an expiry.
        assertFalse(prefs().contains(PremiumLimits.keyPremiumHasta(correo)));

        // The purchase is bracketed by clock reads: the expiry must lie between before + 30 days
        // and now + 30 days, because the screen reads the clock somewhere in between.
        long antes = System.currentTimeMillis();
        pasarela(PremiumActivity.PLAN_MENSUAL).onPurchasesUpdated(ok, Collections.singletonList(
                new Purchase("{\"purchaseState\":1,\"acknowledged\":true,\"purchaseToken\":\"t\"}", "")));
        long hasta = prefs().getLong(PremiumLimits.keyPremiumHasta(correo), 0);
        assertTrue(hasta >= antes + 30 * DIA && hasta <= System.currentTimeMillis() + 30 * DIA);
        // The premium flag and the plan name are written along with the expiry.
        assertTrue(prefs().getBoolean(PremiumLimits.keyPremium(correo), false));
        assertEquals(PremiumActivity.PLAN_MENSUAL, prefs().getString(PremiumLimits.keyPlanPremium(correo), null));
    }
}
