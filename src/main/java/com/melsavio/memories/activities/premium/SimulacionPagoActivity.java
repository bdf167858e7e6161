/*
 * Collects card details for the simulated payment and formats number and expiry as they are typed.
 * The entries are mirrored in a preview card whose label and gradient follow the detected brand.
 * When "remember" is ticked the card is stored in shared preferences, and the next visit pre-fills
 * it. On valid input, plan, price, masked number and upper-cased holder go to
 * SimulacionProcesoActivity. In onCreate, views must be bound before watchers and pre-fill touch
 * them. Pre-fill runs after the watchers exist, so its setText calls also refresh the preview.
 */
package com.melsavio.memories.activities.premium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Locale;

/**
 * Formulario de pago simulado.
 *
 * – Tarjeta visual con gradiente cambiante según marca detectada
 * – Formateo automático en tiempo real: "0000 0000 0000 0000", "MM/AA"
 * – Validación completa con mensajes de error
 * – Al pasar validación navega a [SimulacionProcesoActivity]
 */
public class SimulacionPagoActivity extends BaseActivity {

    // ── Extras entrantes ──────────────────────────────────────────────────────
    public static final String EXTRA_PLAN        = "sim_plan";
    public static final String EXTRA_PRECIO_TEXTO = "sim_precio";
    /**
     * The price arrives twice: as display text for the button, and in cents, which are only
     * forwarded.
     */
    public static final String EXTRA_PRECIO_CENTS = "sim_cents";

    // ── Claves de la tarjeta guardada ─────────────────────────────────────────
    private static final String PREF_TARJETA_EXPIRY   = "tarjeta_expiry";
    /**
     * These keys live in the same "MemoryAppPrefs" file as the language setting; the number is
     * stored with its spaces.
     */
    private static final String PREF_TARJETA_GUARDADA = "tarjeta_guardada";
    private static final String PREF_TARJETA_NOMBRE   = "tarjeta_nombre";
    private static final String PREF_TARJETA_NUMERO   = "tarjeta_numero";

    // ── Colores por marca ─────────────────────────────────────────────────────
    // [color_inicio, color_fin]
    private static final int[][] COLORES_MARCA = {
            {0xFF1565C0, 0xFF1E88E5},   // VISA        — azul
            {0xFFC62828, 0xFFE53935},   // MASTERCARD  — rojo
            {0xFF1B5E20, 0xFF43A047},   // AMEX        — verde
            {0xFF4527A0, 0xFF7E57C2},   // CARD        — morado
    };

    // ── Vistas ────────────────────────────────────────────────────────────────
    private RelativeLayout rlTarjetaFondo;
    private TextView      tvPreviewNumero, tvPreviewNombre, tvPreviewExpiry, tvPreviewMarca;
    private TextInputEditText etNumero, etExpiry, etCvv, etNombre;
    private TextInputLayout   tilNumero, tilExpiry, tilCvv, tilNombre;
    private MaterialButton    btnPagar;
    private CheckBox          cbRecordarTarjeta;
    private LinearLayout      llTarjetaGuardada;
    private TextView          tvTarjetaGuardadaInfo;

    /**
     * Assigned in onCreate before configurarTarjetaGuardada, which together with the pay and
     * change-card handlers reads and writes it.
     */
    private SharedPreferences prefs;

    // ── Datos recibidos ───────────────────────────────────────────────────────
    private String planSeleccionado;
    private String precioTexto;
    private int    precioCents;

    // ── Flags de formateo ─────────────────────────────────────────────────────
    private boolean formateandoNumero  = false;
    private boolean formateandoExpiry  = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences prefs = newBase.getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String idioma  = prefs.getString("idioma_app", "Español");
        String codigo  = idioma.equalsIgnoreCase("English") ? "en" : "es";
        Locale locale  = new Locale(codigo);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simulacion_pago);

        // ── Leer extras ───────────────────────────────────────────────────────
        planSeleccionado = getIntent().getStringExtra(EXTRA_PLAN);
        precioTexto      = getIntent().getStringExtra(EXTRA_PRECIO_TEXTO);
        // Without the extra the cents value falls back to 199.
        precioCents      = getIntent().getIntExtra(EXTRA_PRECIO_CENTS, 199);

        // ── Toolbar ───────────────────────────────────────────────────────────
        Toolbar toolbar = findViewById(R.id.toolbar_sim_pago);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);

        enlazarVistas();
        aplicarGradienteDefecto();
        configurarWatchers();
        // Must follow configurarWatchers: the pre-fill setText calls go through the watchers,
        // which format the text and update preview and brand.
        configurarTarjetaGuardada();

        // ── Texto del botón con precio ────────────────────────────────────────
        btnPagar.setText(getString(R.string.sim_btn_pagar_con_precio, precioTexto));

        btnPagar.setOnClickListener(v -> validarYContinuar());
    }

    // ── Enlazar todas las vistas ──────────────────────────────────────────────
    private void enlazarVistas() {
        rlTarjetaFondo   = findViewById(R.id.rl_tarjeta_fondo);
        tvPreviewNumero  = findViewById(R.id.tv_preview_numero);
        tvPreviewNombre  = findViewById(R.id.tv_preview_nombre);
        tvPreviewExpiry  = findViewById(R.id.tv_preview_expiry);
        tvPreviewMarca   = findViewById(R.id.tv_preview_marca);

        etNumero  = findViewById(R.id.et_sim_numero);
        etExpiry  = findViewById(R.id.et_sim_expiry);
        etCvv     = findViewById(R.id.et_sim_cvv);
        etNombre  = findViewById(R.id.et_sim_nombre);

        tilNumero = findViewById(R.id.til_sim_numero);
        tilExpiry = findViewById(R.id.til_sim_expiry);
        tilCvv    = findViewById(R.id.til_sim_cvv);
        tilNombre = findViewById(R.id.til_sim_nombre);

        btnPagar           = findViewById(R.id.btn_sim_pagar);
        cbRecordarTarjeta  = findViewById(R.id.cb_recordar_tarjeta);
        llTarjetaGuardada  = findViewById(R.id.ll_tarjeta_guardada);
        tvTarjetaGuardadaInfo = findViewById(R.id.tv_tarjeta_guardada_info);
    }

    // ── Tarjeta guardada ──────────────────────────────────────────────────────
    private void configurarTarjetaGuardada() {
        boolean hayTarjeta = prefs.getBoolean(PREF_TARJETA_GUARDADA, false);
        // Nothing is shown when no card is flagged as saved or when the layout has no saved-card
        // container.
        if (!hayTarjeta || llTarjetaGuardada == null) return;

        String numero  = prefs.getString(PREF_TARJETA_NUMERO, "");
        String expiry  = prefs.getString(PREF_TARJETA_EXPIRY, "");
        String nombre  = prefs.getString(PREF_TARJETA_NOMBRE, "");

        llTarjetaGuardada.setVisibility(View.VISIBLE);

        // Mostrar últimos 4 dígitos
        String ultimos4 = numero.length() >= 4 ? numero.substring(numero.length() - 4) : numero;
        if (tvTarjetaGuardadaInfo != null)
            tvTarjetaGuardadaInfo.setText(
                    getString(R.string.sim_tarjeta_guardada, "•••• " + ultimos4, expiry));

        // Pre-rellenar campos
        if (etNumero  != null) etNumero.setText(numero);
        if (etExpiry  != null) etExpiry.setText(expiry);
        if (etNombre  != null) etNombre.setText(nombre);
        // The box is pre-ticked, so a successful payment rewrites the saved card.
        if (cbRecordarTarjeta != null) cbRecordarTarjeta.setChecked(true);

        // Botón cambiar tarjeta → borrar datos y limpiar campos
        Button btnCambiar = findViewById(R.id.btn_cambiar_tarjeta);
        if (btnCambiar != null)
            btnCambiar.setOnClickListener(v -> {
                // Only the flag is cleared; the number, expiry and name strings stay in prefs but
                // are ignored while the flag is false.
                prefs.edit().putBoolean(PREF_TARJETA_GUARDADA, false).apply();
                llTarjetaGuardada.setVisibility(View.GONE);
                if (etNumero  != null) etNumero.setText("");
                if (etExpiry  != null) etExpiry.setText("");
                if (etCvv     != null) etCvv.setText("");
                if (etNombre  != null) etNombre.setText("");
                if (cbRecordarTarjeta != null) cbRecordarTarjeta.setChecked(false);
            });
    }

    /**
     * Called only after validation passes. It does nothing when the checkbox is absent or
     * unticked.
     */
    private void guardarTarjetaSiProcede(String numero, String expiry, String nombre) {
        if (cbRecordarTarjeta == null || !cbRecordarTarjeta.isChecked()) return;
        // Guardar el número formateado (16 dígitos con espacios)
        String numeroFormateado = etNumero.getText() != null
                ? etNumero.getText().toString() : numero;
        prefs.edit()
                .putBoolean(PREF_TARJETA_GUARDADA, true)
                .putString(PREF_TARJETA_NUMERO,  numeroFormateado)
                .putString(PREF_TARJETA_EXPIRY,  expiry)
                .putString(PREF_TARJETA_NOMBRE,  nombre)
                .apply();
    }

    // ── Watchers de formateo en tiempo real ───────────────────────────────────
    private void configurarWatchers() {

        // ── Número: inserta espacio cada 4 dígitos ────────────────────────────
        etNumero.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (formateandoNumero) return;
                formateandoNumero = true;

                // Eliminar espacios para re-formatear
                String raw = s.toString().replace(" ", "");
                // Spaces are stripped and the input is capped at 16 characters. Typing a fifth
                // digit into "1234" gives raw "12345", which is rebuilt as "1234 5".
                if (raw.length() > 16) raw = raw.substring(0, 16);

                // Construir con espacios
                StringBuilder fmt = new StringBuilder();
                for (int i = 0; i < raw.length(); i++) {
                    if (i > 0 && i % 4 == 0) fmt.append(" ");
                    fmt.append(raw.charAt(i));
                }
                s.replace(0, s.length(), fmt.toString());

                // The flag is cleared before the preview update, so the next real edit is
                // formatted again.
                formateandoNumero = false;

                // Actualizar vista previa de la tarjeta
                actualizarPreviewNumero(raw);
                actualizarMarca(raw);
            }
        });

        // ── Caducidad: inserta "/" después de MM ──────────────────────────────
        etExpiry.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (formateandoExpiry) return;
                formateandoExpiry = true;

                String raw = s.toString().replace("/", "");
                if (raw.length() > 4) raw = raw.substring(0, 4);

                // "1225" becomes "12/25" and "122" becomes "12/2". Deleting back to "12/" gives
                // raw "12", shown without the slash, so backspace is not blocked by the separator.
                if (raw.length() > 2)
                    s.replace(0, s.length(), raw.substring(0, 2) + "/" + raw.substring(2));
                else
                    s.replace(0, s.length(), raw);

                formateandoExpiry = false;

                // Vista previa
                tvPreviewExpiry.setText(s.length() > 0 ? s.toString() : "MM/AA");
            }
        });

        // ── Nombre → vista previa mayúsculas ──────────────────────────────────
        etNombre.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The preview shows the trimmed, upper-cased name, or a placeholder when it is
                // blank.
                String nombre = s.toString().trim().toUpperCase();
                tvPreviewNombre.setText(nombre.isEmpty() ? "NOMBRE APELLIDO" : nombre);
            }
        });
    }

    // ── Vista previa del número de tarjeta ────────────────────────────────────
    private void actualizarPreviewNumero(String raw) {
        // Conservar el formato 4 4 4 4 pero con contenido real o puntos
        StringBuilder display = new StringBuilder();
        // Always 16 positions in groups of four, with bullets for missing digits; raw "4111" shows
        // "4111 •••• •••• ••••".
        for (int i = 0; i < 16; i++) {
            if (i > 0 && i % 4 == 0) display.append(" ");
            display.append(i < raw.length() ? raw.charAt(i) : '•');
        }
        tvPreviewNumero.setText(display.toString());
    }

    // ── Detección de marca según prefijo ─────────────────────────────────────
    private void actualizarMarca(String raw) {
        String marca;
        int[] colores;

        // Checks run in order: "4" is VISA, then "5" or "2" is MASTERCARD, then "34" or "37" is
        // AMEX. Anything else, such as "6011", gets the purple CARD colours. Empty input shows the
        // VISA label with the purple gradient.
        if (raw.startsWith("4")) {
            marca  = "VISA";
            colores = COLORES_MARCA[0];
        } else if (raw.startsWith("5") || raw.startsWith("2")) {
            marca  = "MASTERCARD";
            colores = COLORES_MARCA[1];
        } else if (raw.startsWith("34") || raw.startsWith("37")) {
            marca  = "AMEX";
            colores = COLORES_MARCA[2];
        } else {
            marca  = raw.isEmpty() ? "VISA" : "CARD";
            colores = COLORES_MARCA[3];
        }

        tvPreviewMarca.setText(marca);
        aplicarGradiente(colores[0], colores[1]);
    }

    // ── Gradiente en el fondo de la tarjeta ───────────────────────────────────
    private void aplicarGradienteDefecto() {
        // Before any input the card shows the VISA blue; the label keeps its layout text until the
        // number watcher first runs.
        aplicarGradiente(COLORES_MARCA[0][0], COLORES_MARCA[0][1]);
    }

    private void aplicarGradiente(int colorStart, int colorEnd) {
        // The two colours blend diagonally from top-left to bottom-right.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{colorStart, colorEnd});
        gd.setCornerRadius(0f);   // sin redondeo propio
        rlTarjetaFondo.setBackground(gd);
    }

    // ── Validación completa y navegación ─────────────────────────────────────
    private void validarYContinuar() {

        // Spaces are removed so the length check counts only the typed characters.
        String numero = etNumero.getText() != null
                ? etNumero.getText().toString().replace(" ", "") : "";
        String expiry = etExpiry.getText() != null
                ? etExpiry.getText().toString() : "";
        String cvv    = etCvv.getText() != null
                ? etCvv.getText().toString() : "";
        String nombre = etNombre.getText() != null
                ? etNombre.getText().toString().trim() : "";

        boolean valido = true;

        // Limpiar errores anteriores
        tilNumero.setError(null);
        tilExpiry.setError(null);
        tilCvv.setError(null);
        tilNombre.setError(null);

        // Validar número (16 dígitos)
        if (numero.length() != 16) {
            tilNumero.setError(getString(R.string.sim_error_numero));
            valido = false;
        }

        // Validar expiry MM/AA con mes válido y no vencida (básico)
        if (!expiry.matches("\\d{2}/\\d{2}") || !expiryValida(expiry)) {
            tilExpiry.setError(getString(R.string.sim_error_expiry));
            valido = false;
        }

        // Validar CVV (mínimo 3 dígitos)
        if (cvv.length() < 3) {
            tilCvv.setError(getString(R.string.sim_error_cvv));
            valido = false;
        }

        // Validar nombre no vacío
        if (nombre.isEmpty()) {
            tilNombre.setError(getString(R.string.sim_error_nombre));
            valido = false;
        }

        // On any error nothing is saved and no navigation happens.
        if (!valido) return;

        // ── Guardar tarjeta si el usuario lo marcó ────────────────────────────
        guardarTarjetaSiProcede(numero, expiry, nombre);

        // ── Enmascarar número (se conservan los últimos 4 dígitos) ────────────
        String ultimos4 = numero.substring(12);
        String numeroEnmascarado = "•••• •••• •••• " + ultimos4;

        // ── Navegar a proceso ─────────────────────────────────────────────────
        Intent intent = new Intent(this, SimulacionProcesoActivity.class);
        intent.putExtra(SimulacionProcesoActivity.EXTRA_PLAN,    planSeleccionado);
        intent.putExtra(SimulacionProcesoActivity.EXTRA_PRECIO,  precioTexto);
        intent.putExtra(SimulacionProcesoActivity.EXTRA_PRECIO_CENTS, precioCents);
        intent.putExtra(SimulacionProcesoActivity.EXTRA_NUMERO_ENMASCARADO, numeroEnmascarado);
        intent.putExtra(SimulacionProcesoActivity.EXTRA_TITULAR, nombre.toUpperCase());
        startActivity(intent);
    }

    /** Comprueba que el mes es 01-12 y que no haya caducado */
    private boolean expiryValida(String expiry) {
        try {
            // For "07/27", mes is 7 and anio is 2027. Years are always read as 2000 plus the two
            // digits.
            int mes  = Integer.parseInt(expiry.substring(0, 2));
            int anio = Integer.parseInt(expiry.substring(3)) + 2000;
            if (mes < 1 || mes > 12) return false;

            Calendar cal = Calendar.getInstance();
            int mesActual  = cal.get(Calendar.MONTH) + 1;
            int anioActual = cal.get(Calendar.YEAR);

            // A card expiring in the current month and year still passes; one from an earlier
            // month or year fails.
            return anio > anioActual || (anio == anioActual && mes >= mesActual);
        } catch (Exception e) {
            // Any parse or substring failure counts as invalid.
            return false;
        }
    }
}
