/*
 * Checks the manage-subscription screen. It writes a monthly plan and an expiry twenty days ahead
 * straight into preferences for the signed-in email, then opens the screen. Cancelling through the
 * confirmation dialog must set the pending-cancel flag and close the screen. A newly opened screen
 * must then show the cancelled notice, hide the cancel section and offer renewal, which leads to
 * the plan chooser.
 */
package com.melsavio.memories.premium;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.premium.GestionarSuscripcionActivity;
import com.melsavio.memories.activities.premium.PremiumActivity;
import com.melsavio.memories.utils.PremiumLimits;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.melsavio.memories.premium.PremiumTest.DIA;
import static com.melsavio.memories.premium.PremiumTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 31: gestionar la suscripción. */
public class GestionarSuscripcionTest extends PruebaBase {

    /**
     * Creates the screen without visible(), which is enough because only texts and visibility are
     * read.
     */
    private GestionarSuscripcionActivity abrir() {
        return Robolectric.buildActivity(GestionarSuscripcionActivity.class).setup().get();
    }

    @Test
    public void muestraPlanYFechaYCancelarDejaSoloRenovar() {
        String correo = iniciarSesion("Eva").user.email;
        // Expiry is based on the current clock, so the expected label is formatted from the same
        // instant with dd/MM/yyyy and the default locale.
        long hasta = System.currentTimeMillis() + 20 * DIA;
        prefs().edit().putString(PremiumLimits.keyPlanPremium(correo), PremiumActivity.PLAN_MENSUAL)
                .putLong(PremiumLimits.keyPremiumHasta(correo), hasta).apply();

        GestionarSuscripcionActivity a = abrir();
        assertEquals("Plan mensual · Memfeel Premium", ((TextView) a.findViewById(R.id.tv_gest_plan_nombre)).getText().toString());
        String fecha = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(hasta));
        assertEquals("Activo hasta el " + fecha, ((TextView) a.findViewById(R.id.tv_gest_activo_hasta)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cv_gest_upgrade).getVisibility());

        a.findViewById(R.id.btn_gest_cancelar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog click posted to the main looper before preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean(PremiumLimits.keyCancelPendiente(correo), false));
        assertTrue(a.isFinishing());

        // A second instance reads the flag when it is created, and the cancelled layout depends on
        // that.
        GestionarSuscripcionActivity b = abrir();
        assertEquals(View.VISIBLE, b.findViewById(R.id.tv_gest_cancelado_aviso).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.ll_gest_cancelar).getVisibility());
        b.findViewById(R.id.btn_gest_renovar).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
