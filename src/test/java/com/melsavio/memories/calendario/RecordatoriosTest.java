/*
 * Exercises reminders outside the UI. Rows dated on today's month and day are scheduled through
 * RecordatorioScheduler. Each alarm's saved intent is then handed straight to
 * RecordatorioReceiver, as if the alarm had fired. The tests check the posted notification, the
 * row's state and rescheduling afterwards, the next-reminder text on the calendar card, and that
 * BootReceiver reschedules only active rows and only on boot completion. Alarms are matched to
 * rows by their pending intent's request code.
 */
package com.melsavio.memories.calendario;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.CalendarioActivity;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.notificaciones.BootReceiver;
import com.melsavio.memories.utils.notificaciones.RecordatorioReceiver;
import com.melsavio.memories.utils.notificaciones.RecordatorioScheduler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 14: el aviso de las 09:00, el próximo aviso que muestra su tarjeta y la reprogramación tras reiniciar. */
public class RecordatoriosTest extends CalendarioPrueba {

    private GestorBaseDatos db;
    private ShadowAlarmManager alarmas;
    private ShadowNotificationManager avisos;

    @Before
    public void preparar() {
        db = new GestorBaseDatos(contexto);
        alarmas = shadowOf((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE));
        avisos = shadowOf((NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Month and day come from today, with + 1 because rows store 1-based months. A one-off date in
     * the current year therefore falls on today.
     */
    private long crear(String concepto, String tipo, String periodo, int anio) {
        Calendar c = Calendar.getInstance();
        long id = db.insertarFechaDestacada("eva@prueba.es", concepto, "Llama a casa", anio,
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), tipo, periodo);
        RecordatorioScheduler.programar(contexto, db.obtenerFechaDestacada(id));
        return id;
    }

    /** La alarma de la fecha id (su PendingIntent lleva el id como código de petición). */
    private ShadowAlarmManager.ScheduledAlarm alarmaDe(long id) {
        // The int request code widens to long for the comparison, so matching holds while ids fit
        // in an int.
        for (ShadowAlarmManager.ScheduledAlarm al : alarmas.getScheduledAlarms())
            if (shadowOf(al.operation).getRequestCode() == id) return al;
        throw new AssertionError("sin alarma para la fecha " + id);
    }

    /** Entrega al receiver el intent de la alarma de la fecha, como haría AlarmManager. */
    private void disparar(long id) {
        // Calls onReceive directly with the intent kept in the alarm's PendingIntent, so no real
        // time has to pass.
        new RecordatorioReceiver().onReceive(contexto, shadowOf(alarmaDe(id).operation).getSavedIntent());
    }

    @Test
    public void elAvisoMuestraLaNotificacionRetiraElMomentoYReprogramaElRitual() {
        long momento = crear("Día de la madre", "momento", "anual", Calendar.getInstance().get(Calendar.YEAR));
        disparar(momento);
        assertEquals(1, avisos.size());
        Notification n = avisos.getAllNotifications().get(0);
        assertEquals("Día de la madre", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RecordatorioScheduler.CHANNEL_ID, n.getChannelId());
        // Once fired, a one-off date is marked inactive, while a ritual below stays active and
        // gets a new alarm.
        assertFalse(db.obtenerFechaDestacada(momento).activo);

        long ritual = crear("Regar las plantas", "ciclo", "diario", 0);
        disparar(ritual);
        assertEquals(2, avisos.size());
        assertTrue(db.obtenerFechaDestacada(ritual).activo);
        // Siguiente ocurrencia: a las 09:00 en punto, nunca "dentro de un minuto"
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarmaDe(ritual).getTriggerAtMs());
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        // The new trigger lies after now, so firing never reschedules into the past.
        assertTrue(c.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void trasAvisarHoyLaTarjetaMuestraElAvisoQueQuedoProgramado() {
        // Las 15:00 locales, sea cual sea la hora de la máquina: el aviso de hoy ya pasó
        TimeZone original = TimeZone.getDefault();
        int horaUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Chooses the GMT offset that makes the local hour 15. The result of (15 - horaUtc + 36) %
        // 24 - 12 stays in -12..+11. For example, with UTC hour 10: 41 % 24 - 12 = +5, and 10 + 5
        // = 15.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - horaUtc + 36) % 24 - 12)));
        // The finally block restores the default zone so later tests run in the machine's own
        // zone.
        try {
            long ritual = crear("Llamar a la abuela", "ciclo", "semanal", 0);
            disparar(ritual);
            // The email is stored just before the activity is built, so the card lists this user's
            // row.
            contexto.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE).edit()
                    .putString("correo_usuario", "eva@prueba.es").commit();
            CalendarioActivity a = Robolectric.buildActivity(CalendarioActivity.class).setup().get();
            // The expected text formats the alarm's own trigger time in the current zone, so the
            // card must show the time actually scheduled.
            String proximo = a.getString(R.string.fd_proximo, new SimpleDateFormat("dd/MM/yyyy HH:mm",
                    Locale.getDefault()).format(new Date(alarmaDe(ritual).getTriggerAtMs())));
            assertNotNull(conTexto(a.findViewById(R.id.ll_fechas_destacadas), proximo));
        } finally {
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void alReiniciarSeReprogramanSoloLasActivas() {
        int anioQueViene = Calendar.getInstance().get(Calendar.YEAR) + 1;
        crear("Viaje", "momento", "anual", anioQueViene);
        crear("Domingo en familia", "ciclo", "semanal", 0);
        long retirada = crear("Examen", "momento", "anual", anioQueViene);
        db.marcarFechaDestacadaInactiva(retirada);
        // El reinicio borra todas las alarmas
        for (ShadowAlarmManager.ScheduledAlarm al : new ArrayList<>(alarmas.getScheduledAlarms()))
            ((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE)).cancel(al.operation);
        assertTrue(alarmas.getScheduledAlarms().isEmpty());

        // This broadcast is not a boot completion, so it must schedule nothing.
        new BootReceiver().onReceive(contexto, new Intent("android.intent.action.AIRPLANE_MODE"));
        assertTrue(alarmas.getScheduledAlarms().isEmpty());
        new BootReceiver().onReceive(contexto, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Two alarms remain: the active one-off date and the weekly ritual; the row marked
        // inactive is left out.
        assertEquals(2, alarmas.getScheduledAlarms().size());
    }
}
