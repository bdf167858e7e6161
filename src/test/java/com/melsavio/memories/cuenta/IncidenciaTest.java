/*
 * Tests the incident report screen against the backend reached through ApiClient. A signed-in user
 * sends a typed description, and the test reads it back from the incident list. Input errors block
 * sending. An unreachable server brings a failure dialog and re-enables the button. Leaving
 * mid-send must not open a dialog on the closed screen. Outcomes are detected by polling the
 * latest dialog's alert title with esperar.
 */
package com.melsavio.memories.cuenta;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.ajustes.ReportarIncidenciaActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.RemoteIncidencia;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.melsavio.memories.cuenta.LoginTest.escribir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 6: reportar una incidencia. */
public class IncidenciaTest extends PruebaBase {

    /**
     * Null when there is no dialog or it lacks the AppCompat title view, so polling callers simply
     * keep waiting.
     */
    public static String titulo(Dialog d) {
        TextView t = d == null ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    private ReportarIncidenciaActivity abrir() {
        return Robolectric.buildActivity(ReportarIncidenciaActivity.class).setup().get();
    }

    @Test
    public void incidenciaConSesionSeEnviaConSuTipo() throws Exception {
        iniciarSesion("Iker");
        ReportarIncidenciaActivity a = abrir();
        // With a session the email field is hidden; the next test, without one, finds it shown.
        assertEquals(View.GONE, a.findViewById(R.id.ll_email_incidencia).getVisibility());
        ((Spinner) a.findViewById(R.id.sp_tipo_incidencia)).setSelection(3);
        escribir(a, R.id.et_descripcion_incidencia, "El calendario no carga");
        // The counter shows typed characters over the 2000 limit; the description has 22
        // characters.
        assertEquals("22/2000", ((TextView) a.findViewById(R.id.tv_contador_incidencia)).getText().toString());
        a.findViewById(R.id.btn_enviar_incidencia).performClick();
        esperar(() -> "Incidencia enviada".equals(titulo(ShadowDialog.getLatestDialog())));

        List<RemoteIncidencia> mias = ApiClient.getApi(contexto).incidenciaList().execute().body().data;
        assertEquals(1, mias.size());
        assertEquals("sugerencia", mias.get(0).tipo);
        assertEquals("El calendario no carga", mias.get(0).descripcion);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The dialog button's click reaches the activity through the main looper, so the looper is
        // idled before checking that the screen finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void descripcionVaciaYCorreoMaloNoSeEnvianYSinConexionSeAvisa() {
        ReportarIncidenciaActivity a = abrir();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_email_incidencia).getVisibility());
        EditText descripcion = a.findViewById(R.id.et_descripcion_incidencia);
        // A description of only spaces counts as empty.
        descripcion.setText("   ");
        a.findViewById(R.id.btn_enviar_incidencia).performClick();
        assertEquals("Escribe una descripción", descripcion.getError().toString());

        descripcion.setText("La app se cierra");
        escribir(a, R.id.et_email_incidencia, "no-es-correo");
        a.findViewById(R.id.btn_enviar_incidencia).performClick();
        assertEquals("Introduce un correo válido", ((EditText) a.findViewById(R.id.et_email_incidencia)).getError().toString());
        // No dialog has appeared, so neither invalid input got as far as sending.
        assertNull(ShadowDialog.getLatestDialog());

        // An empty email passes validation, so the failure dialog can only come from the
        // connection.
        escribir(a, R.id.et_email_incidencia, "");
        // Sets the system property this test relies on for the API base, aiming requests at a
        // local port expected to refuse connections.
        System.setProperty("memories.api.url", "http://127.0.0.1:1/api/app/");
        a.findViewById(R.id.btn_enviar_incidencia).performClick();
        esperar(() -> "No se pudo enviar".equals(titulo(ShadowDialog.getLatestDialog())));
        assertTrue(a.findViewById(R.id.btn_enviar_incidencia).isEnabled());
    }

    @Test
    public void salirConAtrasMientrasSeEnviaNoAbreDialogoEnLaPantallaCerrada() throws Exception {
        iniciarSesion("Olga");
        ReportarIncidenciaActivity a = abrir();
        escribir(a, R.id.et_descripcion_incidencia, "No guarda el diario");
        a.findViewById(R.id.btn_enviar_incidencia).performClick();
        // Back is pressed right after sending, while the request is still expected to be in
        // flight.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());

        // Waits until the server holds the incident, so the send really completed after the screen
        // closed.
        esperar(() -> { try { return ApiClient.getApi(contexto).incidenciaList().execute().body().data.size() == 1; } catch (Exception e) { return false; } });
        long fin = System.currentTimeMillis() + 1000;
        // Then waits up to one second for any dialog; finding none means the finished screen
        // showed nothing.
        esperar(() -> ShadowDialog.getLatestDialog() != null || System.currentTimeMillis() > fin);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
