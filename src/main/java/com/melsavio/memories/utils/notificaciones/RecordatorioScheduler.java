package com.melsavio.memories.utils.notificaciones;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.CalendarioActivity;
import com.melsavio.memories.database.GestorBaseDatos;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Programa, reprograma y cancela los avisos AMISTOSOS de las fechas destacadas.
 *
 * Enfoque:
 *  - Las fechas destacadas (y sus recordatorios) viven en la BD local.
 *    AlarmManager solo es el mecanismo que dispara el aviso a la hora fijada.
 *  - Hora fija: HORA_RECORDATORIO, minuto 0.
 *  - Tono AMISTOSO: el cuerpo combina el concepto/mensaje de la fecha con un nudge
 *    aleatorio (array fd_notif_nudges) que invita a seguir registrando.
 *  - Confiabilidad: {@code setAndAllowWhileIdle} (no exige permiso especial); las
 *    alarmas se reprograman tras BOOT_COMPLETED.
 *
 * Los métodos son best-effort: ante falta de permisos, alarmas bloqueadas o
 * fallos de la BD simplemente se omite el aviso.
 */
public final class RecordatorioScheduler {

    /** Canal donde las fechas destacadas entregan sus avisos. */
    public static final String CHANNEL_ID = "memfeel_fechas_destacadas";

    /** Hora a la que se dispara el aviso. */
    private static final int HORA_RECORDATORIO = 9;

    /** Extra del Intent/PendingIntent con el id de la fecha. */
    static final String EXTRA_ID = "fecha_destacada_id";

    /** Preferencias con el instante de la alarma programada de cada fecha (clave: su id). */
    private static final String PREFS_AVISOS = "recordatorios_programados";

    private RecordatorioScheduler() { /* utilitaria */ }

    // ------------------------------------------------------------------
    //  Programar / cancelar
    // ------------------------------------------------------------------

    /**
     * Programa (o vuelve a programar) el recordatorio de una fecha.
     * Si la fecha ya pasó definitivamente o está inactiva, cancela cualquier
     * alarma previa y no programa nada.
     */
    public static void programar(Context context, GestorBaseDatos.FechaDestacada fd) {
        programar(context, fd, true);
    }

    /**
     * Igual que {@link #programar(Context, GestorBaseDatos.FechaDestacada)} pero
     * permitiendo controlar si el "hoy" todavía cuenta.
     *
     * @param permitirHoy true  → una fecha que coincide con hoy y cuya hora ya pasó
     *                            se dispara en un minuto.
     *                    false → si la ocurrencia de hoy ya pasó, se salta a la
     *                            siguiente (caso: reprogramación tras un disparo,
     *                            para no avisar dos veces el mismo día).
     */
    public static void programar(Context context, GestorBaseDatos.FechaDestacada fd, boolean permitirHoy) {
        if (context == null || fd == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Inactive dates skip the calculation and fall into the cancel branch below.
        long triggerAt = fd.activo ? calcularProximoDisparo(fd, System.currentTimeMillis(), permitirHoy) : -1L;
        if (triggerAt <= 0) {
            // La fecha ya no tiene próxima ocurrencia (vencida o inactiva): limpiar.
            cancelar(context, fd.id);
            return;
        }

        // The request code is the date id, so rescheduling replaces that date's pending alarm
        // instead of adding another.
        PendingIntent pi = pendingIntentDe(context, fd.id, true);
        if (pi == null) return;

        // Best-effort: ejecuciones una vez (no repetitivas). El siguiente disparo,
        // si corresponde, se reprograma desde RecordatorioReceiver / BootReceiver.
        // setAndAllowWhileIdle dispara también con el dispositivo en reposo.
        try {
            // This is a one-shot alarm. The receiver schedules the next one after each fire.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            avisos(context).edit().putLong(String.valueOf(fd.id), triggerAt).apply();
        } catch (Exception ignore) {
            // Alarmas bloqueadas o permiso faltante: omitir el aviso sin romper nada.
        }
    }

    /** Cancela la alarma programada para una fecha (si existe) y libera el intent. */
    public static void cancelar(Context context, long fechaDestacadaId) {
        if (context == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pendingIntentDe(context, fechaDestacadaId, false);
        if (am != null && pi != null) {
            // This removes the pending alarm from AlarmManager.
            am.cancel(pi);
        }
        if (pi != null) {
            // This also invalidates the PendingIntent, so a later FLAG_NO_CREATE lookup for this
            // id returns null.
            pi.cancel();
        }
        avisos(context).edit().remove(String.valueOf(fechaDestacadaId)).apply();
    }

    /** Instante (epoch ms) de la alarma que quedó programada para la fecha, o -1 si no hay. */
    public static long proximoAvisoProgramado(Context context, long fechaDestacadaId) {
        return avisos(context).getLong(String.valueOf(fechaDestacadaId), -1L);
    }

    private static SharedPreferences avisos(Context context) {
        return context.getSharedPreferences(PREFS_AVISOS, Context.MODE_PRIVATE);
    }

    /**
     * Vuelve a programar las alarmas de TODAS las fechas activas leyendo el estado
     * real desde la BD. Lo llama el receiver tras un reinicio del equipo (las
     * alarmas se pierden con el boot).
     */
    public static void reprogramarTodas(Context context) {
        if (context == null) return;
        try {
            GestorBaseDatos db = new GestorBaseDatos(context.getApplicationContext());
            List<GestorBaseDatos.FechaDestacada> todas = db.obtenerTodasFechasActivas();
            for (GestorBaseDatos.FechaDestacada fd : todas) {
                programar(context, fd, false);
            }
        } catch (Exception ignore) {
            // Cualquier fallo: no reprogramar, no tirar.
        }
    }

    // ------------------------------------------------------------------
    //  Cálculo de la próxima ocurrencia (puro, sin Context → testeable)
    // ------------------------------------------------------------------

    /**
     * Calcula cuándo cae el próximo disparo (hora fija) a partir del instante "ahora".
     *
     * Convención de campos de fd: mes = 1-12, dia = día del mes. Si {@code dia}
     * excede los días del mes, se corre al último día del mes.
     *
     * Reglas:
     *  - Única: la fecha ES esa hora (sin año se toma el actual). Si todavía no
     *    pasó, se dispara entonces; si cae hoy y ya pasó, solo vale con permitirHoy.
     *  - Ciclo: se camina día/semana/mes/trimestre/año hasta la primera ocurrencia
     *    estrictamente futura.
     *  - permitirHoy=true: si la ocurrencia de hoy ya pasó, se avisa en un minuto.
     *
     * @return epoch ms del próximo disparo, o -1 si nunca vuelve a tocar.
     */
    public static long calcularProximoDisparo(GestorBaseDatos.FechaDestacada fd,
                                              long ahora, boolean permitirHoy) {
        // The calendar uses the default time zone, so HORA_RECORDATORIO is local wall-clock time.
        Calendar cn = Calendar.getInstance();
        cn.setTimeInMillis(ahora);

        int mesIdx = clampMes(fd.mes);

        if (!fd.esCiclo()) {
            // Ocurrencia única a la hora fija del día fd.dia del año fd.anio.
            Calendar c = Calendar.getInstance();
            // clear() zeroes milliseconds and other leftover fields. set() alone would keep the
            // current millisecond in the trigger time.
            c.clear();
            int anio = fd.anio > 0 ? fd.anio : cn.get(Calendar.YEAR);
            // The day is set to 1 first so getActualMaximum reads this month's length. Setting 31
            // directly in a 30-day month would roll into the next month.
            c.set(anio, mesIdx, 1, HORA_RECORDATORIO, 0, 0);
            fijarDiaDelMes(c, fd.dia);
            if (c.getTimeInMillis() > ahora) return c.getTimeInMillis();
            // One minute of grace lets a date created today after the hour still notify. For
            // example, at 15:00, ahora + 60000 fires at 15:01.
            if (permitirHoy && mismoDiaCal(c, cn)) return ahora + 60_000L;
            return -1L; // pasó y no hay ocurrencia siguiente
        }

        // Recurrente.
        String p = (fd.periodo == null) ? "anual" : fd.periodo;
        Calendar c = Calendar.getInstance();

        switch (p) {
            case "diario": {
                c.setTimeInMillis(ahora);
                ponHora(c);
                if (c.getTimeInMillis() > ahora) return c.getTimeInMillis();
                if (permitirHoy) return ahora + 60_000L;
                c.add(Calendar.DAY_OF_MONTH, 1);
                return c.getTimeInMillis();
            }
            case "semanal": {
                int dow = diaSemanaInicio(fd); // DOW de Calendario del día de inicio
                c.setTimeInMillis(ahora);
                ponHora(c);
                while (c.get(Calendar.DAY_OF_WEEK) != dow) c.add(Calendar.DAY_OF_MONTH, 1);
                if (c.getTimeInMillis() > ahora) return c.getTimeInMillis();
                if (permitirHoy) return ahora + 60_000L;
                // Today's occurrence already passed and is not allowed, so the same weekday next
                // week is used.
                c.add(Calendar.DAY_OF_MONTH, 7);
                return c.getTimeInMillis();
            }
            case "trimestral": {
                c.clear();
                c.set(cn.get(Calendar.YEAR), mesIdx, 1, HORA_RECORDATORIO, 0, 0);
                fijarDiaDelMes(c, fd.dia);
                // Retroceder de a 3 meses hasta caer en o antes de ahora.
                while (c.getTimeInMillis() > ahora) avanzarMeses(c, -3, fd.dia);
                // Avanzar hasta la primera ocurrencia estrictamente futura.
                while (c.getTimeInMillis() <= ahora) {
                    // This is reached only for an occurrence today that is at or before ahora,
                    // meaning today's hour has passed.
                    if (permitirHoy && mismoDiaCal(c, cn)) return ahora + 60_000L;
                    avanzarMeses(c, 3, fd.dia);
                }
                return c.getTimeInMillis();
            }
            case "mensual": {
                c.clear();
                // The monthly period starts from the current month. fd.mes is not used here.
                c.set(cn.get(Calendar.YEAR), cn.get(Calendar.MONTH), 1, HORA_RECORDATORIO, 0, 0);
                fijarDiaDelMes(c, fd.dia);
                while (c.getTimeInMillis() <= ahora) {
                    if (permitirHoy && mismoDiaCal(c, cn)) return ahora + 60_000L;
                    avanzarMeses(c, 1, fd.dia);
                }
                return c.getTimeInMillis();
            }
            case "anual":
            default: {
                c.clear();
                c.set(cn.get(Calendar.YEAR), mesIdx, 1, HORA_RECORDATORIO, 0, 0);
                fijarDiaDelMes(c, fd.dia);
                while (c.getTimeInMillis() <= ahora) {
                    if (permitirHoy && mismoDiaCal(c, cn)) return ahora + 60_000L;
                    // Resetting to day 1 lets fijarDiaDelMes restore the original day each year.
                    // For example, day 29 in February gives Feb 28 in 2023 and Feb 29 again in
                    // 2024.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.add(Calendar.YEAR, 1);
                    fijarDiaDelMes(c, fd.dia);
                }
                return c.getTimeInMillis();
            }
        }
    }

    private static void ponHora(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, HORA_RECORDATORIO);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static int clampMes(int mes1based) {
        // Converts 1-12 to Calendar's 0-11. Out-of-range values pin to January or December: 0 → 0,
        // 13 → 11.
        return Math.max(0, Math.min(11, mes1based - 1));
    }

    /** Fija DAY_OF_MONTH corrido al último día del mes si fd.dia lo excede. */
    private static void fijarDiaDelMes(Calendar c, int dia) {
        int ultimo = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Days below 1 become 1. Days above the month length become its last day.
        c.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(1, dia), ultimo));
    }

    private static void avanzarMeses(Calendar c, int n, int dia) {
        // Day 1 before adding keeps the requested day across short months. Day 31 goes Jan 31 →
        // Feb 28 → Mar 31, rather than staying at 28 as plain add would.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, n);
        fijarDiaDelMes(c, dia);
    }

    /** Día de la semana (DOW de Calendario) de la fecha de inicio en su primer año. */
    private static int diaSemanaInicio(GestorBaseDatos.FechaDestacada fd) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Without a stored year the current year is used, so the weekday can change from one year
        // to the next.
        int anio = fd.anio > 0 ? fd.anio : Calendar.getInstance().get(Calendar.YEAR);
        c.set(anio, clampMes(fd.mes), 1);
        fijarDiaDelMes(c, fd.dia);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    private static boolean mismoDiaCal(Calendar a, Calendar b) {
        // Both YEAR and DAY_OF_YEAR must match. DAY_OF_YEAR alone would also match the same day in
        // another year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // ------------------------------------------------------------------
    //  Notificación
    // ------------------------------------------------------------------

    /**
     * Muestra la notificación amistosa de la fecha. Asume fd activo no vencido
     * (el caller lo valida). Aplica el idioma elegido en la app y un tono
     * positivo que invita a seguir registrando.
     */
    public static void mostrarNotificacion(Context context, GestorBaseDatos.FechaDestacada fd) {
        if (context == null || fd == null) return;
        crearCanal(context);

        // The localized context is used only for strings and colour. The builder and intents use
        // the original context.
        Context ctx = contextoConIdiomaApp(context);

        String concepto = (fd.concepto == null || fd.concepto.trim().isEmpty())
                ? ctx.getString(R.string.fd_notif_titulo_generico)
                : fd.concepto.trim();

        String mensaje = fd.mensaje != null ? fd.mensaje.trim() : "";
        String nudge = nudgeAleatorio(ctx);

        // Cuerpo: el mensaje propio del usuario (si lo hay) seguido del nudge
        // amigable (en línea aparte). Si no hay mensaje, el nudge va solo.
        String cuerpo = mensaje.isEmpty() ? nudge : (mensaje + "\n" + nudge);

        // Tocar la notificación abre la pantalla de Calendario.
        Intent abrir = new Intent(context, CalendarioActivity.class);
        // The activity is started from a non-activity context, so NEW_TASK is required.
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, (int) fd.id, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(ctx, R.color.color_primario))
                .setContentTitle(concepto)
                .setContentText(mensaje.isEmpty() ? nudge : mensaje)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT) // amistoso: sin "heads-up" agresivo
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        try {
            NotificationManagerCompat.from(context).notify((int) fd.id, b.build());
        } catch (SecurityException ignore) {
            // Permiso POST_NOTIFICATIONS revocado: el aviso se pierde sin romper nada.
        } catch (Exception ignore) {
            // Cualquier otro fallo de entrega: omitir.
        }
    }

    private static String nudgeAleatorio(Context ctx) {
        try {
            String[] frases = ctx.getResources().getStringArray(R.array.fd_notif_nudges);
            if (frases.length > 0) {
                // nextInt(length) is always a valid index because length > 0 is checked.
                return frases[new Random().nextInt(frases.length)];
            }
        } catch (Exception ignore) {
            // recurso no disponible: caer al nudge único
        }
        // Used when the array is empty or could not be read.
        return ctx.getString(R.string.fd_notif_nudge);
    }

    /** Crea el canal (idempotente). En API < 26 no existen los canales: no-op. */
    public static void crearCanal(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is never recreated, so its name and description stay in the first
        // language.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return; // idempotente

        // El nombre/descr. del canal los fija Android la PRIMERA vez (en el idioma
        // de ese momento); cambiar idioma después no los re-traduce.
        Context ctx = contextoConIdiomaApp(context);
        NotificationChannel canal = new NotificationChannel(
                CHANNEL_ID,
                ctx.getString(R.string.fd_notif_channel_nombre),
                NotificationManager.IMPORTANCE_DEFAULT);
        canal.setDescription(ctx.getString(R.string.fd_notif_channel_desc));
        nm.createNotificationChannel(canal);
    }

    /**
     * Devuelve un Context con el idioma elegido en SharedPreferences ("MemoryAppPrefs",
     * clave "idioma_app", default "Español") para que las notificaciones se muestren
     * en el idioma de la app, no necesariamente en el del sistema.
     */
    private static Context contextoConIdiomaApp(Context base) {
        try {
            SharedPreferences prefs = base.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE);
            String idioma = prefs.getString("idioma_app", "Español");
            // Any value other than "English", compared case-insensitively, selects Spanish.
            String code = idioma.equalsIgnoreCase("English") ? "en" : "es";
            Locale locale = new Locale(code);
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(locale);
            return base.createConfigurationContext(config);
        } catch (Exception ignore) {
            // Si algo falla, usar el contexto original (idioma del sistema).
            return base;
        }
    }

    // ------------------------------------------------------------------
    //  Helper interno
    // ------------------------------------------------------------------

    /**
     * PendingIntent estable por id de fecha. Con crear=true crea la alarma; con
     * crear=false solo la obtiene si existe (para cancelar/limpiar sin crear).
     */
    private static PendingIntent pendingIntentDe(Context context, long fechaDestacadaId, boolean crear) {
        Intent i = new Intent(context, RecordatorioReceiver.class);
        i.putExtra(EXTRA_ID, fechaDestacadaId);
        // Intent matching ignores extras, so the request code is what separates dates.
        // FLAG_UPDATE_CURRENT refreshes the id extra on a reused intent.
        int flags = (crear ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE)
                | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, (int) fechaDestacadaId, i, flags);
    }
}
