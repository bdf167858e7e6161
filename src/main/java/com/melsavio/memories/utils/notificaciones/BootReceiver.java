package com.melsavio.memories.utils.notificaciones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tras un reinicio las alarmas se borran. Este receiver las vuelve a programar
 * leyendo el estado real desde la base de datos.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String accion = intent.getAction();
        if (accion == null) return;

        if (Intent.ACTION_BOOT_COMPLETED.equals(accion)
                || "android.intent.action.QUICKBOOT_POWERON".equals(accion)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(accion)) {
            // Each alarm is rescheduled with today's passed occurrence skipped, so a date already
            // due earlier today does not fire right after boot.
            RecordatorioScheduler.reprogramarTodas(context);
        }
    }
}
