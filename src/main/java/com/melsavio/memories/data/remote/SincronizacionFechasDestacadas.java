package com.melsavio.memories.data.remote;

import android.content.Context;
import android.util.Log;

import com.melsavio.memories.data.remote.model.FechaDestacadaRequest;
import com.melsavio.memories.database.GestorBaseDatos;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sincronización de las fechas destacadas con el backend.
 *
 * Está desactivada: los métodos públicos no hacen nada y los datos
 * se mantienen solo en local.
 */
public final class SincronizacionFechasDestacadas {

    /** false = solo local. */
    public static final boolean HABILITADO = false;

    private static final String TAG = "SyncFechasDestacadas";

    private SincronizacionFechasDestacadas() { }

    // ── API pública ──────────────────────────────────────────────────────

    public static void crear(Context context, GestorBaseDatos.FechaDestacada fd) {
    }

    /**
     * Like crear and eliminar, this body is empty. Calls return at once and changes stay local
     * only.
     */
    public static void actualizar(Context context, GestorBaseDatos.FechaDestacada fd) {
    }

    public static void eliminar(Context context, long idServidor) {
    }

    // ── Mapeo al contrato de la API ──────────────────────────────────────

    private static FechaDestacadaRequest aRequest(GestorBaseDatos.FechaDestacada fd) {
        // El año, el mes y el día se transforman al formato ISO AAAA-MM-DD.
        String fechaIso = String.format(Locale.US, "%04d-%02d-%02d",
                fd.anio, fd.mes, fd.dia);
        // Locale.US keeps the digits ASCII whatever the device language. Padding turns year 987
        // into "0987" and month 3 into "03".
        return new FechaDestacadaRequest(
                fd.concepto,
                fd.mensaje,
                fechaIso,
                fd.tipo,
                fd.periodo);
    }

    // ── Callback genérico: solo registra los fallos ─────────────────────

    private static <T> Callback<T> callbackSilencioso() {
        // onResponse is empty, so HTTP error replies pass without any log. Only network or
        // conversion failures reach onFailure.
        return new Callback<T>() {
            @Override public void onResponse(Call<T> call, Response<T> response) { }
            @Override public void onFailure(Call<T> call, Throwable t) {
                Log.w(TAG, "Sincronización fallida (los datos se mantienen en local)", t);
            }
        };
    }
}
