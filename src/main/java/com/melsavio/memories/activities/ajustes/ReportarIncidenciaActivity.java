/*
 * Incident-report form that collects a type from the spinner, a description, up to MAX_IMAGENES
 * gallery images and, when the user is not logged in, an optional contact email, and sends them as
 * an IncidenciaRequest. Each chosen image is decoded and compressed to a Base64 data URI in
 * `imagenes`, with a matching thumbnail appended to llMiniaturas at the same position. enviar
 * validates the input, builds the request and locks the button through `enviando` until a Retrofit
 * callback runs restaurarBoton. The outcome is shown in a dialog, and 422 responses are parsed for
 * a validation message.
 */
package com.melsavio.memories.activities.ajustes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.data.remote.model.IncidenciaRequest;
import com.melsavio.memories.data.remote.model.IncidenciaResponse;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pantalla de "Reportar una incidencia" (menú de ajustes). Recoge tipo +
 * descripción + hasta 3 capturas y las envía a la API.
 *
 * <p>Las imágenes se escalan a {@link #MB_POR_IMAGEN} MB máx con
 * {@link AppUtils#bitmapToBase64MaxMB}.
 */
public class ReportarIncidenciaActivity extends BaseActivity {

    /** Valores del enum del backend en el orden del spinner de la UI. */
    private static final String[] TIPOS_API = {"bug", "contenido_inapropiado", "cuenta", "sugerencia", "otro"};
    /** Tope de capturas por incidencia. */
    private static final int MAX_IMAGENES = 3;
    /** MB máximos por imagen. */
    private static final int MB_POR_IMAGEN = 2;

    private Spinner spTipo;
    private EditText etDescripcion, etEmail;
    private TextView tvContador;
    private LinearLayout llEmail, llMiniaturas;
    private MaterialButton btnAnadirImagen, btnEnviar;

    /**
     * Each position matches the child at the same position in llMiniaturas. Both are appended
     * together in the picker callback and removed together by the thumbnail's close button.
     */
    private final List<String> imagenes = new ArrayList<>();
    private ActivityResultLauncher<String> selectorGaleria;
    /**
     * Blocks repeat taps while a request is in flight; it is set in enviar and cleared only in
     * restaurarBoton.
     */
    private boolean enviando = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reportar_incidencia);
        aplicarInsetTop(R.id.cl_header_incidencia);

        enlazarVistas();
        configurarContador();
        configurarSelectorImagenes();

        // La UI pide el email de contacto solo si el usuario no tiene sesión iniciada.
        boolean logueado = new SessionManager(this).estaLogueado();
        // enviar reads the email field only when this row is visible, so the email is sent only
        // for users who are not logged in.
        llEmail.setVisibility(logueado ? View.GONE : View.VISIBLE);

        findViewById(R.id.iv_volver_incidencia).setOnClickListener(v -> finish());
        btnAnadirImagen.setOnClickListener(v -> {
            // When the limit is already reached the picker is not opened; with MAX_IMAGENES at 3,
            // a fourth tap only shows the toast.
            if (imagenes.size() >= MAX_IMAGENES) {
                Toast.makeText(this, getString(R.string.incidencia_max_imagenes, MAX_IMAGENES), Toast.LENGTH_SHORT).show();
                return;
            }
            selectorGaleria.launch("image/*");
        });
        btnEnviar.setOnClickListener(v -> enviar());
    }

    private void enlazarVistas() {
        spTipo = findViewById(R.id.sp_tipo_incidencia);
        etDescripcion = findViewById(R.id.et_descripcion_incidencia);
        etEmail = findViewById(R.id.et_email_incidencia);
        tvContador = findViewById(R.id.tv_contador_incidencia);
        llEmail = findViewById(R.id.ll_email_incidencia);
        llMiniaturas = findViewById(R.id.ll_miniaturas_incidencia);
        btnAnadirImagen = findViewById(R.id.btn_anadir_imagen_incidencia);
        btnEnviar = findViewById(R.id.btn_enviar_incidencia);
    }

    private void configurarContador() {
        etDescripcion.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                tvContador.setText(getString(R.string.incidencia_contador, s.length()));
            }
        });
        // Sets the initial "0" because the TextWatcher fires only when the text changes.
        tvContador.setText(getString(R.string.incidencia_contador, 0));
    }

    /** Selector de galería: escala la imagen, la codifica en Base64 y la añade con miniatura. */
    private void configurarSelectorImagenes() {
        // The launcher is registered during onCreate, because registerForActivityResult must be
        // called before the activity is started.
        selectorGaleria = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // The GetContent contract delivers a null Uri when the user leaves the picker without
            // choosing a file.
            if (uri == null) return;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                InputStream is = getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
                if (is != null) is.close();
                // decodeStream returns null for data it cannot decode; throwing here sends that
                // case to the same error toast as an I/O failure.
                if (bmp == null) throw new IllegalStateException("bitmap nulo");

                // Escala + comprime a ≤ MB_POR_IMAGEN MB y limpia saltos/espacios del Base64.
                String base64 = AppUtils.bitmapToBase64MaxMB(bmp, MB_POR_IMAGEN).replaceAll("\\s", "");
                imagenes.add("data:image/jpeg;base64," + base64);
                // The thumbnail is added right after the string, which keeps the two lists aligned
                // by position.
                anadirMiniatura(bmp, imagenes.size() - 1);
            } catch (Exception e) {
                Toast.makeText(this, R.string.incidencia_error_imagen, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Pinta una miniatura 72dp con su botón de borrado; quitarla libera su hueco. */
    private void anadirMiniatura(Bitmap bmp, int indice) {
        // Converts dp to pixels; at density 2.0 the side is 144 px and the margin 16 px.
        final int lado = (int) (72 * getResources().getDisplayMetrics().density);
        final int margen = (int) (8 * getResources().getDisplayMetrics().density);

        FrameLayout contenedor = new FrameLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lado, lado);
        lp.setMarginEnd(margen);
        contenedor.setLayoutParams(lp);

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(lado, lado));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(bmp);
        contenedor.addView(iv);

        TextView quitar = new TextView(this);
        quitar.setText("×");
        quitar.setTextColor(getResources().getColor(R.color.white));
        quitar.setTextSize(18);
        quitar.setPadding(margen / 2, 0, margen / 2, 0);
        // An ARGB colour with alpha 0x99 (about 60%) over black, giving the × a dark translucent
        // background on top of the image.
        quitar.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams lpq = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpq.gravity = Gravity.END | Gravity.TOP;
        quitar.setLayoutParams(lpq);
        quitar.setOnClickListener(v -> {
            // The thumbnail's current child index is used as its position in `imagenes`; for
            // example, removing the second of three thumbnails removes image 1, and the later
            // entries shift down just as the views do.
            int pos = llMiniaturas.indexOfChild(contenedor);
            // The bounds check stops an out-of-range index from throwing.
            if (pos >= 0 && pos < imagenes.size()) imagenes.remove(pos);
            llMiniaturas.removeView(contenedor);
        });
        contenedor.addView(quitar);

        llMiniaturas.addView(contenedor);
    }

    private void enviar() {
        if (enviando) return;

        String descripcion = etDescripcion.getText().toString().trim();
        if (descripcion.isEmpty()) {
            etDescripcion.setError(getString(R.string.incidencia_falta_descripcion));
            etDescripcion.requestFocus();
            return;
        }

        IncidenciaRequest req = new IncidenciaRequest();
        // Clamps the spinner position into 0..4: INVALID_POSITION (-1) maps to "bug" and any
        // position past the end maps to "otro".
        req.tipo = TIPOS_API[Math.max(0, Math.min(spTipo.getSelectedItemPosition(), TIPOS_API.length - 1))];
        req.descripcion = descripcion;
        // With no images the field is null rather than an empty list. A copy is sent so that later
        // edits to `imagenes` do not change the request.
        req.imagenes = imagenes.isEmpty() ? null : new ArrayList<>(imagenes);

        if (llEmail.getVisibility() == View.VISIBLE) {
            String email = etEmail.getText().toString().trim();
            // An empty email is allowed and left unset; only a non-empty email that fails the
            // pattern blocks the submit.
            if (!email.isEmpty()) {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    etEmail.setError(getString(R.string.incidencia_email_invalido));
                    etEmail.requestFocus();
                    return;
                }
                req.email_contacto = email;
            }
        }

        // The lock is set only after every validation check has passed, so a validation error
        // leaves the button usable.
        enviando = true;
        btnEnviar.setEnabled(false);
        btnEnviar.setText(R.string.incidencia_enviando);

        ApiClient.getApi(this).incidenciaCreate(req).enqueue(new Callback<IncidenciaResponse>() {
            @Override
            public void onResponse(Call<IncidenciaResponse> call, Response<IncidenciaResponse> response) {
                // Skips the UI work when the activity is closing, since showing a dialog on a
                // finishing or destroyed activity is not possible.
                if (isFinishing() || isDestroyed()) return;
                restaurarBoton();
                if (response.isSuccessful()) {
                    mostrarExito();
                } else if (response.code() == 422) {
                    mostrarError(mensajeDeError(response));
                } else {
                    // Every other non-2xx status is shown with its numeric code.
                    mostrarError(getString(R.string.incidencia_error_servidor, response.code()));
                }
            }

            @Override
            public void onFailure(Call<IncidenciaResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                restaurarBoton();
                // onFailure covers cases where no HTTP response was received, such as a network
                // error.
                mostrarError(getString(R.string.incidencia_sin_conexion));
            }
        });
    }

    private void restaurarBoton() {
        enviando = false;
        btnEnviar.setEnabled(true);
        btnEnviar.setText(R.string.incidencia_enviar);
    }

    /** Extrae el primer mensaje de validación del JSON de error 422. */
    private String mensajeDeError(Response<IncidenciaResponse> response) {
        try {
            // With no error body, the empty string makes JSONObject throw, which falls through to
            // the generic message.
            String cuerpo = response.errorBody() != null ? response.errorBody().string() : "";
            JSONObject json = new JSONObject(cuerpo);
            if (json.has("errors")) {
                JSONObject errores = json.getJSONObject("errors");
                Iterator<String> claves = errores.keys();
                // Only the first message of the first key the iterator yields is used; for
                // example, {"errors":{"descripcion":["A","B"]}} gives "A".
                if (claves.hasNext()) {
                    JSONArray lista = errores.getJSONArray(claves.next());
                    if (lista.length() > 0) return lista.getString(0);
                }
            }
            // Used when there is no "errors" object or its first list is empty.
            if (json.has("message")) return json.getString("message");
        } catch (Exception ignored) { }
        // Reached on any parse failure, or when neither "errors" nor "message" gives a text.
        return getString(R.string.incidencia_error_datos);
    }

    private void mostrarExito() {
        // The dialog cannot be cancelled, so the only way out is the button, which closes the
        // form.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.incidencia_enviada_titulo)
                .setMessage(R.string.incidencia_enviada_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.terminos_entendido, (d, w) -> finish())
                .show();
    }

    private void mostrarError(String mensaje) {
        // The null listener just dismisses the dialog, which leaves the form filled in so the user
        // can retry.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.incidencia_error_titulo)
                .setMessage(mensaje)
                .setPositiveButton(R.string.terminos_entendido, null)
                .show();
    }
}
