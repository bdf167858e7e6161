/*
 * Drives the calendar's highlighted-dates section through its dialogs and checks both the stored
 * rows and the alarms scheduled for them. Each test starts with notification permission granted,
 * the signed-in email committed to the app prefs, a database handle and the built calendar
 * activity. Helpers click a view by its string resource text and idle the main looper after dialog
 * buttons whose click goes through it. The first test adds, edits and deletes a one-off date. The
 * second covers validation, the plan's ritual limit and the filter.
 */
package com.melsavio.memories.calendario;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.CalendarioActivity;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.PremiumLimits;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 13: fechas destacadas del calendario con su aviso programado. */
public class FechasDestacadasTest extends CalendarioPrueba {

    private static final String CORREO = "ana@prueba.es";
    private CalendarioActivity a;
    private GestorBaseDatos db;
    private ShadowAlarmManager alarmas;

    @Before
    public void abrirCalendario() {
        shadowOf((Application) contexto).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        contexto.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE).edit()
                .putString("correo_usuario", CORREO).commit();
        db = new GestorBaseDatos(contexto);
        a = Robolectric.buildActivity(CalendarioActivity.class).setup().get();
        // La sección programa con el AlarmManager de la pantalla
        alarmas = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
    }

    private View seccion() { return a.findViewById(R.id.ll_fechas_destacadas); }

    /**
     * Fails with the missing string as its message when no shown view has that exact text, instead
     * of a bare NullPointerException.
     */
    private void pulsar(View raiz, int resTexto) {
        TextView v = conTexto(raiz, a.getString(resTexto));
        assertNotNull(a.getString(resTexto), v);
        v.performClick();
    }

    /**
     * Returns whatever dialog opened last. Once a date picker opens, this is the picker, which is
     * why tests hold the form in a local before choosing a date.
     */
    private AlertDialog formulario() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Pulsa un botón de diálogo; AlertController entrega el clic a través del looper. */
    private static void aceptar(android.widget.Button boton) {
        boton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Las 09:00 del día dado del año que viene, que es cuando debe sonar un momento. */
    private static long nueveDe(int anio, int mes1, int dia) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and unset fields, so the result is exactly 09:00:00.000
        // local time. mes1 is 1-based, so June is set as 6 - 1 = 5.
        c.clear();
        c.set(anio, mes1 - 1, dia, 9, 0, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void seAnadeEditaYBorraUnMomentoConSuAlarma() {
        // Using next year keeps the chosen date in the future whatever today is, so its single
        // alarm is that day's 09:00.
        int anio = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pulsar(seccion(), R.string.fd_add);
        AlertDialog form = formulario();
        conPista(raizDialogo(), a.getString(R.string.fd_concepto_hint)).setText("Boda de Lucía");
        pulsar(raizDialogo(), R.string.fd_fecha_elegir);
        DatePickerDialog selector = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 5 is June in Calendar's 0-based months; the stored row reads it back as 6.
        selector.updateDate(anio, 5, 20);
        aceptar(selector.getButton(DatePickerDialog.BUTTON_POSITIVE));
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        List<GestorBaseDatos.FechaDestacada> fechas = db.obtenerFechasDestacadas(CORREO);
        assertEquals(1, fechas.size());
        GestorBaseDatos.FechaDestacada fd = fechas.get(0);
        assertEquals("momento", fd.tipo);
        assertEquals(6, fd.mes);
        assertEquals(a.getString(R.string.fd_guardada_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarmas.getScheduledAlarms().size());
        assertEquals(nueveDe(anio, 6, 20), alarmas.getScheduledAlarms().get(0).getTriggerAtMs());
        assertNotNull(conTexto(seccion(), "Boda de Lucía"));

        // Edición: pasa a ritual anual; la alarma se sustituye, no se duplica
        ((View) conTexto(seccion(), "Boda de Lucía").getParent().getParent()).performClick();   // la tarjeta
        EditText concepto = conPista(raizDialogo(), a.getString(R.string.fd_concepto_hint));
        assertEquals("Boda de Lucía", concepto.getText().toString());
        concepto.setText("Aniversario");
        // Switching to the ritual type without picking a period is expected to store the yearly
        // period, as checked below.
        pulsar(raizDialogo(), R.string.fd_tipo_ritual);
        formulario().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fd = db.obtenerFechaDestacada(fd.id);
        assertEquals("Aniversario", fd.concepto);
        assertTrue(fd.esCiclo());
        assertEquals("anual", fd.periodo);
        assertEquals(1, alarmas.getScheduledAlarms().size());

        // Borrado con confirmación: la fila y la alarma desaparecen
        pulsar(seccion(), R.string.fd_eliminar);
        // The confirmation goes through aceptar because the deletion is only checked after the
        // looper has run.
        aceptar(formulario().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(db.obtenerFechasDestacadas(CORREO).isEmpty());
        assertTrue(alarmas.getScheduledAlarms().isEmpty());
        assertNotNull(conTexto(seccion(), a.getString(R.string.fd_vacio)));
    }

    @Test
    public void sinConceptoNiFechaNoGuardaYElLimiteDelPlanLoImpide() {
        pulsar(seccion(), R.string.fd_add);
        AlertDialog form = formulario();
        // With an empty concept, the error lands on the field and nothing is saved.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText concepto = conPista(raizDialogo(), a.getString(R.string.fd_concepto_hint));
        assertEquals(a.getString(R.string.fd_error_concepto), concepto.getError().toString());
        concepto.setText("Cumpleaños");
        // With a concept but no date picked, a toast reports the missing date and the form stays
        // open.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.fd_error_fecha), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertTrue(db.obtenerFechasDestacadas(CORREO).isEmpty());
        form.dismiss();

        // Rituales al máximo del plan: uno más no se guarda ni programa
        int max = PremiumLimits.getMaxCiclos(a);
        // These rows go straight into the database, so they get no alarms. The later empty-alarm
        // check therefore concerns only the refused ritual.
        for (int i = 0; i < max; i++) db.insertarFechaDestacada(CORREO, "Ritual " + i, "", 2020, 1, 1, "ciclo", "mensual");
        pulsar(seccion(), R.string.fd_add);
        form = formulario();
        conPista(raizDialogo(), a.getString(R.string.fd_concepto_hint)).setText("Uno más");
        pulsar(raizDialogo(), R.string.fd_tipo_ritual);
        pulsar(raizDialogo(), R.string.fd_fecha_elegir);
        // The picker is accepted at its initial date, so only the plan limit can block this save.
        aceptar(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE));
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is formatted with max, so it follows the plan's limit rather than a fixed
        // count.
        assertEquals(a.getString(R.string.fd_limite_rituales, max), ShadowToast.getTextOfLatestToast());
        assertEquals(max, db.contarFechasDestacadasPorTipo(CORREO, "ciclo"));
        assertTrue(alarmas.getScheduledAlarms().isEmpty());

        // El filtro "Momentos" deja la lista vacía con su aviso propio
        form.dismiss();
        // Only rituals are stored, so filtering to one-off dates leaves nothing and shows the
        // filter's own empty text rather than the general one.
        pulsar(seccion(), R.string.fd_filtro_momentos);
        assertNotNull(conTexto(seccion(), a.getString(R.string.fd_vacio_filtro)));
        assertFalse(buscar(seccion(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Ritual ")).size() > 0);
    }
}
