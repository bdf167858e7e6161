/*
 * Walks the demo payment flow from card form to progress screen to receipt. The first test enters
 * a 12-digit number and a past expiry, expects both fields flagged and no navigation, then fixes
 * them. It checks the live card preview and the extras sent to the progress screen. The second
 * test starts the progress screen directly and advances the clock until it hands over to the
 * receipt. The receipt must store one year of premium once, even across recreation.
 */
package com.melsavio.memories.premium;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.PerfilActivity;
import com.melsavio.memories.activities.premium.PremiumActivity;
import com.melsavio.memories.activities.premium.SimulacionExitoActivity;
import com.melsavio.memories.activities.premium.SimulacionPagoActivity;
import com.melsavio.memories.activities.premium.SimulacionProcesoActivity;
import com.melsavio.memories.utils.PremiumLimits;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import static com.melsavio.memories.cuenta.LoginTest.escribir;
import static com.melsavio.memories.premium.PremiumTest.DIA;
import static com.melsavio.memories.premium.PremiumTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 30: pago de demostración, de la tarjeta al recibo. */
public class SimulacionPagoTest extends PruebaBase {

    @Test
    public void rechazaNumeroCortoYFechaCaducadaYAceptaUnaTarjetaBuena() {
        Intent i = new Intent(contexto, SimulacionPagoActivity.class)
                .putExtra(SimulacionPagoActivity.EXTRA_PLAN, PremiumActivity.PLAN_ANUAL)
                .putExtra(SimulacionPagoActivity.EXTRA_PRECIO_TEXTO, "19,99 €");
        SimulacionPagoActivity a = Robolectric.buildActivity(SimulacionPagoActivity.class, i).setup().get();
        // The button label is built from the price text passed in.
        assertEquals("Pagar 19,99 €", ((Button) a.findViewById(R.id.btn_sim_pagar)).getText().toString());

        // Twelve digits, too short for a card number.
        escribir(a, R.id.et_sim_numero, "411111111111");
        // Read as month 01 of year 20, an expiry already in the past.
        escribir(a, R.id.et_sim_expiry, "0120");
        escribir(a, R.id.et_sim_cvv, "123");
        escribir(a, R.id.et_sim_nombre, "Ana Gil");
        a.findViewById(R.id.btn_sim_pagar).performClick();
        assertNotNull(((TextInputLayout) a.findViewById(R.id.til_sim_numero)).getError());
        assertNotNull(((TextInputLayout) a.findViewById(R.id.til_sim_expiry)).getError());
        // No screen may start while any field shows an error.
        assertNull(shadowOf(a).getNextStartedActivity());

        escribir(a, R.id.et_sim_numero, "4111111111111111");
        // (year + 1) % 100, zero-padded to two digits, so a value of 5 becomes 05; with month 12
        // the card is valid through the end of next year whenever the test runs.
        int anioQueViene = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100;
        escribir(a, R.id.et_sim_expiry, String.format(Locale.US, "12%02d", anioQueViene));
        // The preview groups the 16 digits in fours and shows the brand as VISA.
        assertEquals("4111 1111 1111 1111", ((TextView) a.findViewById(R.id.tv_preview_numero)).getText().toString());
        assertEquals("VISA", ((TextView) a.findViewById(R.id.tv_preview_marca)).getText().toString());
        a.findViewById(R.id.btn_sim_pagar).performClick();

        Intent proceso = shadowOf(a).getNextStartedActivity();
        assertEquals(SimulacionProcesoActivity.class.getName(), proceso.getComponent().getClassName());
        // Only the last four digits leave the form; the rest are replaced by dots.
        assertEquals("•••• •••• •••• 1111", proceso.getStringExtra(SimulacionProcesoActivity.EXTRA_NUMERO_ENMASCARADO));
        // The holder name arrives upper-cased.
        assertEquals("ANA GIL", proceso.getStringExtra(SimulacionProcesoActivity.EXTRA_TITULAR));
        assertEquals(PremiumActivity.PLAN_ANUAL, proceso.getStringExtra(SimulacionProcesoActivity.EXTRA_PLAN));
    }

    @Test
    public void losPasosLlevanAlReciboQueGuardaUnAnoDePremiumUnaSolaVez() {
        String correo = iniciarSesion("Leo").user.email;
        Intent i = new Intent(contexto, SimulacionProcesoActivity.class)
                .putExtra(SimulacionProcesoActivity.EXTRA_PLAN, PremiumActivity.PLAN_ANUAL)
                .putExtra(SimulacionProcesoActivity.EXTRA_PRECIO, "19,99 €")
                .putExtra(SimulacionProcesoActivity.EXTRA_NUMERO_ENMASCARADO, "•••• •••• •••• 1111");
        SimulacionProcesoActivity proceso = Robolectric.buildActivity(SimulacionProcesoActivity.class, i).setup().get();
        // The clock is advanced in steps: after 2000 ms the first step shows as done; another 4000
        // ms finishes the sequence, closes the screen and starts the receipt.
        shadowOf(proceso.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("✅", ((TextView) proceso.findViewById(R.id.tv_icono_paso1)).getText().toString());
        shadowOf(proceso.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(proceso.isFinishing());
        Intent exito = shadowOf(proceso).getNextStartedActivity();
        assertEquals(SimulacionExitoActivity.class.getName(), exito.getComponent().getClassName());

        // The clock is read before the receipt is created, because its setup is what stores the
        // expiry.
        long antes = System.currentTimeMillis();
        ActivityController<SimulacionExitoActivity> c = Robolectric.buildActivity(SimulacionExitoActivity.class, exito).setup();
        long hasta = prefs().getLong(PremiumLimits.keyPremiumHasta(correo), 0);
        // 365 × DIA is 31,536,000,000 ms, so the expiry must fall a year after a moment between
        // the two clock reads.
        assertTrue(hasta >= antes + 365 * DIA && hasta <= System.currentTimeMillis() + 365 * DIA);
        assertEquals(PremiumActivity.PLAN_ANUAL, prefs().getString(PremiumLimits.keyPlanPremium(correo), null));
        assertEquals("19,99 €", ((TextView) c.get().findViewById(R.id.tv_recibo_importe)).getText().toString());
        assertEquals("•••• •••• •••• 1111", ((TextView) c.get().findViewById(R.id.tv_recibo_tarjeta)).getText().toString());

        // Girar la pantalla no suma otro año
        c.recreate();
        // The expiry must be unchanged after recreation; a second year would have moved it by 365
        // × DIA.
        assertEquals(hasta, prefs().getLong(PremiumLimits.keyPremiumHasta(correo), 0));

        // The receipt's button leads to the profile screen.
        c.get().findViewById(R.id.btn_exito_perfil).performClick();
        assertEquals(PerfilActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
