package com.melsavio.memories.utils.notificaciones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melsavio.memories.database.GestorBaseDatos;

/**
 * Receiver que dispara el recordatorio de fecha destacada.
 *
 * Cuando entra la alarma:
 *   1) Vuelve a leer la fecha desde la BD (evita usar datos obsoletos).
 *   2) Si sigue activa, muestra la notificación.
 *   3) Si es ciclo, reprograma la siguiente ocurrencia. Si no, marca el registro
 *      como inactivo para que no se vuelva a disparar.
 */
public class RecordatorioReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        long id = intent.getLongExtra(RecordatorioScheduler.EXTRA_ID, -1L);
        // A missing extra yields -1, so only non-negative ids are handled.
        if (id < 0) return;

        try {
            GestorBaseDatos db = new GestorBaseDatos(context.getApplicationContext());
            GestorBaseDatos.FechaDestacada fd = db.obtenerFechaDestacada(id);
            if (fd == null || !fd.activo) return;

            // 1) Aviso al usuario.
            RecordatorioScheduler.mostrarNotificacion(context, fd);

            // 2) Ciclo → siguiente ocurrencia. Único → se desactiva.
            if (fd.esCiclo()) {
                // The occurrence has just fired, so today is not allowed again. Otherwise the next
                // alarm would land a minute later instead of on the next cycle.
                RecordatorioScheduler.programar(context, fd, false);
            } else {
                db.marcarFechaDestacadaInactiva(id);
            }
        } catch (Exception ignored) {
            // Cualquier fallo: mejor omitir el aviso a morir.
        }
    }
}
