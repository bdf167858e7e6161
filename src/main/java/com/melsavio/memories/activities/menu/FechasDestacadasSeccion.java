/*
 * Rebuilds the whole section from the database on every render(), keeping the type filter in
 * filtroTipo between rebuilds. Filter chips change that field and render again. A card tap opens
 * mostrarDialogo to edit, its delete text opens confirmarEliminar, and the add chip opens
 * mostrarDialogo with null. Saving validates the form, checks the plan limit, writes the row,
 * reads it back, and passes that stored copy to RecordatorioScheduler and
 * SincronizacionFechasDestacadas before rendering again. After a successful save, the section may
 * ask once for the notification permission, tracked by permisoPedido.
 */
package com.melsavio.memories.activities.menu;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melsavio.memories.R;
import com.melsavio.memories.data.remote.SincronizacionFechasDestacadas;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.PremiumLimits;
import com.melsavio.memories.utils.notificaciones.RecordatorioScheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sección "Fechas destacadas" del calendario: lista, alta, edición y borrado de
 * momentos (tipo 'momento', fecha única) y rituales (tipo 'ciclo', se repiten
 * según su periodo). Las vistas se construyen en código dentro del contenedor
 * que pasa CalendarioActivity; render() la reconstruye entera.
 *
 * Cada alta o edición programa su aviso (RecordatorioScheduler) y cada borrado
 * lo cancela.
 */
public class FechasDestacadasSeccion {

    /**
     * Request code passed to requestPermissions. The grant result is delivered to the hosting
     * activity, and this class does not read it.
     */
    private static final int CODIGO_PERMISO_NOTIFICACIONES = 4107;

    /** Claves de periodo tal como se guardan en la BD, en paralelo con RES_PERIODOS. */
    private static final String[] PERIODOS = {"diario", "semanal", "mensual", "trimestral", "anual"};
    /**
     * Must keep the same length and order as PERIODOS. Index i of one array maps to index i of the
     * other in both the dialog's period radios and nombrePeriodo.
     */
    private static final int[] RES_PERIODOS = {
            R.string.fd_periodo_diario, R.string.fd_periodo_semanal, R.string.fd_periodo_mensual,
            R.string.fd_periodo_trimestral, R.string.fd_periodo_anual
    };

    /**
     * Used as the context for every view, dialog, string, toast and database call in this section.
     */
    private final Activity activity;
    private final ViewGroup contenedor;
    private final String correo;
    private final GestorBaseDatos db;

    /** null = todas; si no, "momento" o "ciclo". */
    private String filtroTipo = null;
    /** El permiso de notificaciones se pide como mucho una vez por pantalla. */
    private boolean permisoPedido = false;

    public FechasDestacadasSeccion(Activity activity, ViewGroup contenedor, String correo) {
        this.activity = activity;
        this.contenedor = contenedor;
        // A null correo becomes the empty string, so every query, count and insert receives a
        // non-null owner key.
        this.correo = correo != null ? correo : "";
        this.db = new GestorBaseDatos(activity);
    }

    // ── Lista ───────────────────────────────────────────────────────────

    public void render() {
        // Clears the header, filter chips and cards from the previous render, so repeated calls do
        // not stack duplicates.
        contenedor.removeAllViews();

        LinearLayout llCabecera = new LinearLayout(activity);
        llCabecera.setOrientation(LinearLayout.HORIZONTAL);
        llCabecera.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTitulo = new TextView(activity);
        tvTitulo.setText(activity.getString(R.string.fd_seccion_titulo));
        tvTitulo.setTextSize(18f);
        tvTitulo.setTypeface(null, Typeface.BOLD);
        tvTitulo.setTextColor(ContextCompat.getColor(activity, R.color.texto_principal));
        // Zero width with weight 1 makes the title take all remaining space, which pushes the add
        // chip to the right edge.
        tvTitulo.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        llCabecera.addView(tvTitulo);

        TextView btnAnadir = crearChip(activity.getString(R.string.fd_add), true);
        // Passing null opens the dialog in creation mode.
        btnAnadir.setOnClickListener(v -> mostrarDialogo(null));
        llCabecera.addView(btnAnadir);
        contenedor.addView(llCabecera);

        TextView tvSubtitulo = new TextView(activity);
        tvSubtitulo.setText(activity.getString(R.string.fd_seccion_subtitulo));
        tvSubtitulo.setTextSize(12f);
        tvSubtitulo.setTextColor(ContextCompat.getColor(activity, R.color.texto_secundario));
        tvSubtitulo.setPadding(0, dpToPx(4), 0, dpToPx(8));
        contenedor.addView(tvSubtitulo);

        // Chips de filtro: todas / momentos / rituales
        LinearLayout llFiltros = new LinearLayout(activity);
        llFiltros.setOrientation(LinearLayout.HORIZONTAL);
        llFiltros.setPadding(0, 0, 0, dpToPx(8));
        llFiltros.addView(crearChipFiltro(R.string.fd_filtro_todas, null));
        llFiltros.addView(crearChipFiltro(R.string.fd_filtro_momentos, "momento"));
        llFiltros.addView(crearChipFiltro(R.string.fd_filtro_rituales, "ciclo"));
        contenedor.addView(llFiltros);

        // Loads all of the user's dates and filters in memory. Keeping the unfiltered list lets
        // the empty message tell "no dates at all" apart from "none of this type".
        List<GestorBaseDatos.FechaDestacada> todas = db.obtenerFechasDestacadas(correo);
        List<GestorBaseDatos.FechaDestacada> visibles = new ArrayList<>();
        for (GestorBaseDatos.FechaDestacada fd : todas) {
            if (filtroTipo == null || filtroTipo.equals(fd.tipo)) visibles.add(fd);
        }

        if (visibles.isEmpty()) {
            TextView tvVacio = new TextView(activity);
            // For example, a user with two momentos who selects the rituales filter gets
            // fd_vacio_filtro, not fd_vacio.
            tvVacio.setText(activity.getString(todas.isEmpty() ? R.string.fd_vacio : R.string.fd_vacio_filtro));
            tvVacio.setTextColor(ContextCompat.getColor(activity, R.color.color_texto_vacio));
            tvVacio.setGravity(Gravity.CENTER);
            tvVacio.setPadding(0, dpToPx(12), 0, dpToPx(12));
            contenedor.addView(tvVacio);
            return;
        }
        for (GestorBaseDatos.FechaDestacada fd : visibles) contenedor.addView(crearTarjeta(fd));
    }

    private TextView crearChipFiltro(int resTexto, String tipo) {
        // The "todas" chip (tipo null) is active only when no filter is set. The other chips are
        // active when their type string equals filtroTipo.
        boolean activo = (tipo == null) ? filtroTipo == null : tipo.equals(filtroTipo);
        TextView chip = crearChip(activity.getString(resTexto), activo);
        chip.setOnClickListener(v -> {
            // The filter stays in the field until another chip is tapped. render() rebuilds the
            // chips too, so the newly active one is drawn filled.
            filtroTipo = tipo;
            render();
        });
        return chip;
    }

    private View crearTarjeta(GestorBaseDatos.FechaDestacada fd) {
        // Rituales use the primary colour and momentos use the highlight colour, for both the card
        // border and the badge text.
        int colorTipo = ContextCompat.getColor(activity,
                fd.esCiclo() ? R.color.color_primario : R.color.color_fecha_destacada);

        LinearLayout llTarjeta = new LinearLayout(activity);
        llTarjeta.setOrientation(LinearLayout.HORIZONTAL);
        llTarjeta.setGravity(Gravity.CENTER_VERTICAL);
        llTarjeta.setPadding(dpToPx(12), dpToPx(10), dpToPx(8), dpToPx(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx(4), 0, dpToPx(4));
        llTarjeta.setLayoutParams(lp);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dpToPx(12));
        gd.setColor(ContextCompat.getColor(activity, R.color.fondo_tarjetas));
        gd.setStroke(dpToPx(2), colorTipo);
        llTarjeta.setBackground(gd);

        LinearLayout llTextos = new LinearLayout(activity);
        llTextos.setOrientation(LinearLayout.VERTICAL);
        llTextos.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView tvConcepto = new TextView(activity);
        tvConcepto.setText(fd.concepto);
        tvConcepto.setTextSize(15f);
        tvConcepto.setTypeface(null, Typeface.BOLD);
        tvConcepto.setTextColor(ContextCompat.getColor(activity, R.color.texto_principal));
        llTextos.addView(tvConcepto);

        TextView tvBadge = new TextView(activity);
        // Only a ritual's badge names its period, and nombrePeriodo falls back to the annual label
        // for an unknown key.
        tvBadge.setText(fd.esCiclo()
                ? activity.getString(R.string.fd_badge_recurrente, nombrePeriodo(fd.periodo))
                : activity.getString(R.string.fd_badge_momento));
        tvBadge.setTextSize(12f);
        tvBadge.setTypeface(null, Typeface.BOLD);
        tvBadge.setTextColor(colorTipo);
        llTextos.addView(tvBadge);

        TextView tvFecha = new TextView(activity);
        tvFecha.setText(formatearFecha(fd.anio, fd.mes, fd.dia));
        tvFecha.setTextSize(12f);
        tvFecha.setTextColor(ContextCompat.getColor(activity, R.color.texto_secundario));
        llTextos.addView(tvFecha);

        if (fd.mensaje != null && !fd.mensaje.trim().isEmpty()) {
            TextView tvMensaje = new TextView(activity);
            tvMensaje.setText(fd.mensaje);
            tvMensaje.setTextSize(13f);
            tvMensaje.setTextColor(ContextCompat.getColor(activity, R.color.texto_secundario));
            llTextos.addView(tvMensaje);
        }

        // Próximo aviso: la alarma que dejó programada el scheduler; un momento
        // ya disparado (inactivo) o vencido no tiene próximo.
        long proximo = fd.activo ? RecordatorioScheduler.proximoAvisoProgramado(activity, fd.id) : -1L;
        TextView tvProximo = new TextView(activity);
        tvProximo.setTextSize(12f);
        tvProximo.setTextColor(ContextCompat.getColor(activity, R.color.color_texto_gris));
        // Any value of 0 or less, including the -1 used for inactive entries, shows the
        // fd_badge_unica text instead of a date and time.
        tvProximo.setText(proximo > 0
                ? activity.getString(R.string.fd_proximo,
                        new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(proximo)))
                : activity.getString(R.string.fd_badge_unica));
        llTextos.addView(tvProximo);

        llTarjeta.addView(llTextos);

        TextView btnEliminar = new TextView(activity);
        btnEliminar.setText(activity.getString(R.string.fd_eliminar));
        btnEliminar.setTextSize(12f);
        btnEliminar.setTextColor(ContextCompat.getColor(activity, R.color.color_error));
        btnEliminar.setPadding(dpToPx(10), dpToPx(8), dpToPx(6), dpToPx(8));
        // Deletion goes through a confirmation dialog first. The card's own tap opens the edit
        // dialog.
        btnEliminar.setOnClickListener(v -> confirmarEliminar(fd));
        llTarjeta.addView(btnEliminar);

        // Tocar la tarjeta abre la edición
        llTarjeta.setOnClickListener(v -> mostrarDialogo(fd));
        return llTarjeta;
    }

    // ── Alta / edición ──────────────────────────────────────────────────

    /** Con fd == null crea una fecha nueva; si no, edita fd. */
    private void mostrarDialogo(GestorBaseDatos.FechaDestacada fd) {
        // The single dialog serves both creation and editing. Every branch below that reads fd is
        // guarded by esNueva.
        final boolean esNueva = (fd == null);
        // [0] año, [1] mes 1-12, [2] día; mes 0 = sin fecha elegida
        final int[] fecha = esNueva ? new int[]{0, 0, 0} : new int[]{fd.anio, fd.mes, fd.dia};

        LinearLayout llForm = new LinearLayout(activity);
        llForm.setOrientation(LinearLayout.VERTICAL);
        llForm.setPadding(dpToPx(24), dpToPx(8), dpToPx(24), 0);

        // Tipo
        llForm.addView(crearEtiqueta(R.string.fd_tipo_label));
        // Momento and ritual buttons sit in one RadioGroup, so checking one unchecks the other.
        RadioGroup rgTipo = new RadioGroup(activity);
        rgTipo.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton rbMomento = crearRadio(R.string.fd_tipo_momento);
        RadioButton rbRitual = crearRadio(R.string.fd_tipo_ritual);
        rgTipo.addView(rbMomento);
        rgTipo.addView(rbRitual);
        llForm.addView(rgTipo);
        TextView tvTipoDesc = new TextView(activity);
        tvTipoDesc.setTextSize(12f);
        tvTipoDesc.setTextColor(ContextCompat.getColor(activity, R.color.texto_secundario));
        llForm.addView(tvTipoDesc);

        // Concepto y mensaje
        llForm.addView(crearEtiqueta(R.string.fd_concepto_label));
        EditText etConcepto = new EditText(activity);
        etConcepto.setHint(activity.getString(R.string.fd_concepto_hint));
        etConcepto.setSingleLine(true);
        llForm.addView(etConcepto);

        llForm.addView(crearEtiqueta(R.string.fd_mensaje_label));
        EditText etMensaje = new EditText(activity);
        etMensaje.setHint(activity.getString(R.string.fd_mensaje_hint));
        llForm.addView(etMensaje);

        // Fecha
        llForm.addView(crearEtiqueta(R.string.fd_fecha_label));
        TextView tvFecha = crearChip(activity.getString(R.string.fd_fecha_elegir), false);
        llForm.addView(tvFecha);

        // Periodo (solo rituales)
        TextView tvPeriodoLabel = crearEtiqueta(R.string.fd_periodo_label);
        llForm.addView(tvPeriodoLabel);
        HorizontalScrollView hsvPeriodo = new HorizontalScrollView(activity);
        RadioGroup rgPeriodo = new RadioGroup(activity);
        rgPeriodo.setOrientation(RadioGroup.HORIZONTAL);
        // Kept in a parallel array so that index i matches PERIODOS[i] when reading the selection
        // on save.
        RadioButton[] rbPeriodos = new RadioButton[PERIODOS.length];
        for (int i = 0; i < PERIODOS.length; i++) {
            rbPeriodos[i] = crearRadio(RES_PERIODOS[i]);
            rgPeriodo.addView(rbPeriodos[i]);
        }
        hsvPeriodo.addView(rgPeriodo);
        llForm.addView(hsvPeriodo);

        // This is registered before the initial setChecked calls so that those calls trigger it.
        // That sets the description text and hides the period row for a momento from the start.
        rgTipo.setOnCheckedChangeListener((g, id) -> {
            boolean ritual = (id == rbRitual.getId());
            tvTipoDesc.setText(activity.getString(ritual ? R.string.fd_tipo_ritual_desc : R.string.fd_tipo_momento_desc));
            tvPeriodoLabel.setVisibility(ritual ? View.VISIBLE : View.GONE);
            hsvPeriodo.setVisibility(ritual ? View.VISIBLE : View.GONE);
        });

        // Valores iniciales
        String periodoInicial = esNueva ? "anual" : fd.periodo;
        // If fd.periodo matches no key (for example, null), no period radio is checked. Saving
        // then falls back to "anual".
        for (int i = 0; i < PERIODOS.length; i++) {
            if (PERIODOS[i].equals(periodoInicial)) rbPeriodos[i].setChecked(true);
        }
        // New entries default to momento. An existing entry opens with its stored type.
        if (!esNueva && fd.esCiclo()) rbRitual.setChecked(true); else rbMomento.setChecked(true);
        if (!esNueva) {
            etConcepto.setText(fd.concepto);
            etMensaje.setText(fd.mensaje);
            // An entry saved without a year shows only day and month here.
            tvFecha.setText(formatearFecha(fecha[0], fecha[1], fecha[2]));
        }

        tvFecha.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // The picker opens on the stored date, or on today when none is chosen. A missing year
            // uses the current one. For example, {0, 3, 15} opens on 15 March of this year, since
            // Calendar months start at 0.
            if (fecha[1] > 0) c.set(fecha[0] > 0 ? fecha[0] : c.get(Calendar.YEAR), fecha[1] - 1, fecha[2]);
            new DatePickerDialog(activity, (picker, y, m, d) -> {
                // DatePicker months are 0-based and are stored as 1 to 12. Picking always sets a
                // year, so a year-less entry gains one once it is re-picked.
                fecha[0] = y; fecha[1] = m + 1; fecha[2] = d;
                tvFecha.setText(formatearFecha(y, m + 1, d));
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });

        // Both buttons get a null listener here. Cancel just closes the dialog, and Save is
        // rewired below.
        AlertDialog dialogo = new MaterialAlertDialogBuilder(activity)
                .setTitle(esNueva ? R.string.fd_dialog_nueva : R.string.fd_dialog_editar)
                .setView(llForm)
                .setPositiveButton(R.string.fd_guardar, null)
                .setNegativeButton(R.string.fd_cancelar, null)
                .show();

        // El botón se sustituye tras show() para que un error no cierre el diálogo.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // An empty concept keeps the dialog open and shows the error on the field.
            String concepto = etConcepto.getText().toString().trim();
            if (concepto.isEmpty()) {
                etConcepto.setError(activity.getString(R.string.fd_error_concepto));
                return;
            }
            // Month 0 is the "no date chosen" marker set for new entries. It is reached only if
            // the picker was never used.
            if (fecha[1] == 0) {
                Toast.makeText(activity, R.string.fd_error_fecha, Toast.LENGTH_SHORT).show();
                return;
            }
            String tipo = rbRitual.isChecked() ? "ciclo" : "momento";
            String periodo = "anual";
            // At most one period radio is checked. The value is read and saved for momentos as
            // well, even though their period row is hidden.
            for (int i = 0; i < PERIODOS.length; i++) if (rbPeriodos[i].isChecked()) periodo = PERIODOS[i];

            // Límite del plan: al crear, o al pasar una fecha existente al otro tipo
            if ((esNueva || !tipo.equals(fd.tipo)) && limiteAlcanzado(tipo)) return;

            // The message may be saved as an empty string. Cards hide a blank message.
            String mensaje = etMensaje.getText().toString().trim();
            long id;
            if (esNueva) {
                // -1 means the insert failed. The dialog stays open, and nothing is scheduled or
                // synced.
                id = db.insertarFechaDestacada(correo, concepto, mensaje, fecha[0], fecha[1], fecha[2], tipo, periodo);
                if (id == -1) return;
            } else {
                id = fd.id;
                // If the update fails, the dialog stays open and the existing alarm and remote
                // copy are left untouched.
                if (!db.actualizarFechaDestacada(id, concepto, mensaje, fecha[0], fecha[1], fecha[2], tipo, periodo)) return;
            }

            // The row is read back so that the scheduler and the sync receive the stored version
            // with its id, not the form values.
            GestorBaseDatos.FechaDestacada guardada = db.obtenerFechaDestacada(id);
            RecordatorioScheduler.programar(activity, guardada);
            // A new row is created remotely, and an edited one is updated. Both calls receive the
            // same stored copy.
            if (esNueva) SincronizacionFechasDestacadas.crear(activity, guardada);
            else SincronizacionFechasDestacadas.actualizar(activity, guardada);

            Toast.makeText(activity, esNueva ? R.string.fd_guardada_ok : R.string.fd_actualizada_ok, Toast.LENGTH_SHORT).show();
            // The dialog closes before the list is rebuilt, so the new or edited card is visible
            // once it is gone.
            dialogo.dismiss();
            render();
            // The permission is requested only after a reminder has just been scheduled.
            pedirPermisoNotificaciones();
        });
    }

    /** Comprueba PremiumLimits para el tipo y avisa si ya está lleno. */
    private boolean limiteAlcanzado(String tipo) {
        // Any tipo other than "ciclo" is counted against the momentos limit.
        boolean ciclo = "ciclo".equals(tipo);
        int max = ciclo ? PremiumLimits.getMaxCiclos(activity) : PremiumLimits.getMaxMomentos(activity);
        // The current count for the type is compared with the plan maximum. For example, with max
        // 3 and 3 rituales stored, a fourth is refused. On a type change, the edited row is still
        // stored under its old type, so it is not in this count.
        if (db.contarFechasDestacadasPorTipo(correo, tipo) < max) return false;
        Toast.makeText(activity, activity.getString(
                ciclo ? R.string.fd_limite_rituales : R.string.fd_limite_momentos, max), Toast.LENGTH_LONG).show();
        return true;
    }

    // ── Borrado ─────────────────────────────────────────────────────────

    private void confirmarEliminar(GestorBaseDatos.FechaDestacada fd) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.fd_eliminar_confirm_titulo)
                .setMessage(activity.getString(R.string.fd_eliminar_confirm_msg, fd.concepto))
                .setPositiveButton(R.string.fd_confirmar_si, (d, w) -> {
                    // Deletes the row, cancels its alarm and removes the remote copy. render()
                    // then rebuilds the list without the card.
                    db.eliminarFechaDestacada(fd.id);
                    RecordatorioScheduler.cancelar(activity, fd.id);
                    SincronizacionFechasDestacadas.eliminar(activity, fd.id);
                    Toast.makeText(activity, R.string.fd_eliminada_ok, Toast.LENGTH_SHORT).show();
                    render();
                })
                .setNegativeButton(R.string.fd_cancelar, null)
                .show();
    }

    // ── Permiso de notificaciones (Android 13+) ─────────────────────────

    private void pedirPermisoNotificaciones() {
        // Below Android 13 there is no runtime notification permission. permisoPedido limits the
        // prompt to once per section instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || permisoPedido) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // Set before the explanation dialog, so choosing cancel also counts as having asked.
        permisoPedido = true;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.fd_permiso_titulo)
                .setMessage(R.string.fd_permiso_msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, CODIGO_PERMISO_NOTIFICACIONES))
                .setNegativeButton(R.string.fd_cancelar, null)
                .show();
    }

    // ── Ayudantes de vista ──────────────────────────────────────────────

    private String nombrePeriodo(String periodo) {
        // An unknown or null key shows the annual name, which matches the default used when
        // saving.
        for (int i = 0; i < PERIODOS.length; i++) {
            if (PERIODOS[i].equals(periodo)) return activity.getString(RES_PERIODOS[i]);
        }
        return activity.getString(R.string.fd_periodo_anual);
    }

    /** dd/MM/yyyy; sin año guardado solo dd/MM. */
    private static String formatearFecha(int anio, int mes, int dia) {
        // Locale.US keeps the digits ASCII. For example, anio 0, mes 3, dia 5 gives "05/03". A
        // non-zero year is zero-padded to four digits.
        return anio > 0
                ? String.format(Locale.US, "%02d/%02d/%04d", dia, mes, anio)
                : String.format(Locale.US, "%02d/%02d", dia, mes);
    }

    /**
     * A small bold label placed above each form field, with extra space above it to separate
     * groups.
     */
    private TextView crearEtiqueta(int resTexto) {
        TextView tv = new TextView(activity);
        tv.setText(activity.getString(resTexto));
        tv.setTextSize(12f);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(ContextCompat.getColor(activity, R.color.color_texto_hint));
        tv.setPadding(0, dpToPx(10), 0, dpToPx(4));
        return tv;
    }

    private RadioButton crearRadio(int resTexto) {
        RadioButton rb = new RadioButton(activity);
        // A generated id lets the RadioGroup track the checked button and lets the type listener
        // compare ids.
        rb.setId(View.generateViewId());
        rb.setText(activity.getString(resTexto));
        return rb;
    }

    /** Chip redondeado: activo relleno con el color primario, inactivo solo con borde. */
    private TextView crearChip(String texto, boolean activo) {
        TextView tv = new TextView(activity);
        tv.setText(texto);
        tv.setTextSize(13f);
        tv.setGravity(Gravity.CENTER);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setPadding(dpToPx(14), dpToPx(7), dpToPx(14), dpToPx(7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Horizontal margins keep neighbouring chips apart in both the header and the filter row.
        lp.setMargins(dpToPx(4), 0, dpToPx(4), 0);
        tv.setLayoutParams(lp);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dpToPx(20));
        int primario = ContextCompat.getColor(activity, R.color.color_primario);
        if (activo) {
            gd.setColor(primario);
            tv.setTextColor(Color.WHITE);
        } else {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dpToPx(2), primario);
            tv.setTextColor(primario);
        }
        tv.setBackground(gd);
        return tv;
    }

    private int dpToPx(int dp) {
        // Converts density-independent pixels to rounded pixels. For example, at density 2.0,
        // dpToPx(12) returns 24.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
