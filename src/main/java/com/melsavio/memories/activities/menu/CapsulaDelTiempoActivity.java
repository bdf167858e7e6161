/*
 * Shows the signed-in user's time capsules fetched from the server, lets them create one with a
 * title, text and optional image, and lets them delete one after confirmation. onCreate reads the
 * stored email, wires the views and calls cargarCapsulas, which refills the shared listaCapsulas
 * that CapsulaAdapter reads. The new-capsule dialog resets the pending image and stores its
 * preview view in a field, the image picker callback fills both, and guardarCapsula sends the
 * result. Every successful create and every delete response reloads the list. Two personal text
 * documents are kept in SharedPreferences under keys that end in the email.
 */
package com.melsavio.memories.activities.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.CapsulaRequest;
import com.melsavio.memories.data.remote.model.RemoteCapsula;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Cápsula del Tiempo — mensajes y recuerdos digitales para el futuro.
 *
 * Funcionalidades:
 *  - Lista de cápsulas existentes (remotas via ApiClient)
 *  - Crear nueva cápsula con título, mensaje y foto opcional
 *  - Borrar cápsula existente
 *  - Sección Documentos Legales (testamento, carta de despedida)
 *  - Anuncios AdMob para usuarios no premium
 *
 * Parte del módulo Mi Legado.
 */
public class CapsulaDelTiempoActivity extends BaseActivity {

    /**
     * Assigned in inicializarVistas, which must run before cargarCapsulas because the load
     * callbacks touch tvVacia, rvCapsulas and adapter.
     */
    private RecyclerView rvCapsulas;
    private TextView     tvVacia;
    private FloatingActionButton fabNueva;
    private AdView adView;

    /**
     * Backing list for CapsulaAdapter, refilled in place with clear and addAll so the adapter
     * always reads this same instance; adapter positions index directly into it.
     */
    private List<RemoteCapsula> listaCapsulas = new ArrayList<>();
    private CapsulaAdapter adapter;
    /**
     * Email read from preferences, or empty when none is stored; it is the suffix of every
     * document key, so each stored email gets its own testamento and carta entries.
     */
    private String correo;

    // Imagen temporal seleccionada antes de guardar
    private String imagenSeleccionadaBase64 = null;

    // References to dialog views (single-slot)
    private ImageView ivPreviewDialog;

    // ── Image picker ─────────────────────────────────────────────
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // Drops a cancelled pick (null uri) and any result that arrives before a create
                // dialog has set ivPreviewDialog.
                if (uri == null || ivPreviewDialog == null) return;
                // A failed conversion sets the field to null, which also discards an image picked
                // earlier in the same dialog; the preview then keeps showing the old bitmap.
                imagenSeleccionadaBase64 = uriABase64(uri);
                if (imagenSeleccionadaBase64 != null) {
                    // The preview is decoded from the Base64 string itself, so it shows exactly
                    // the bytes guardarCapsula will send rather than the original file.
                    byte[] bytes = Base64.decode(imagenSeleccionadaBase64, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    ivPreviewDialog.setImageBitmap(bmp);
                    ivPreviewDialog.setVisibility(View.VISIBLE);
                }
            });

    // ── onCreate ──────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before inicializarVistas looks up views by id.
        setContentView(R.layout.act_capsula_tiempo);

        aplicarInsetTop(R.id.cl_cabecera_capsula);

        SharedPreferences sesion = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        // Falls back to an empty string, in which case document keys end in a bare underscore, for
        // example "legado_doc_testamento_".
        correo = sesion.getString("correo_usuario", "");

        inicializarVistas();
        // The request is asynchronous, so onCreate carries on and the list appears whenever the
        // response arrives.
        cargarCapsulas();
        configurarNavegacion();
        resaltarNavActivo(R.id.cl_nav_legado);

        // Premium users get the banner hidden; everyone else initializes Mobile Ads and requests a
        // banner, each only if the layout has an adView.
        if (PremiumLimits.esPremium(this)) {
            if (adView != null) adView.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this, initializationStatus -> {});
            if (adView != null) adView.loadAd(new AdRequest.Builder().build());
        }
    }

    // ── Vistas ────────────────────────────────────────────────────

    private void inicializarVistas() {
        rvCapsulas = findViewById(R.id.rv_capsulas);
        tvVacia    = findViewById(R.id.tv_vacia_capsulas);
        fabNueva   = findViewById(R.id.fab_nueva_capsula);
        adView     = findViewById(R.id.adView_capsula);

        // Vertical list; the adapter reads listaCapsulas, which starts empty until cargarCapsulas
        // returns.
        rvCapsulas.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CapsulaAdapter();
        rvCapsulas.setAdapter(adapter);

        fabNueva.setOnClickListener(v -> mostrarDialogoNuevaCapsula());

        View btnBack = findViewById(R.id.iv_back_capsula);
        // The back button and the documents card are optional in the layout, so each listener is
        // attached only when its view exists.
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        // Botón Documentos Legales (testamento / despedida)
        View cardDocs = findViewById(R.id.card_documentos_capsula);
        if (cardDocs != null) cardDocs.setOnClickListener(v -> mostrarDialogoDocumentos());
    }

    // ── Backend ───────────────────────────────────────────────────

    private void cargarCapsulas() {
        // Retrofit delivers these callbacks on the Android main thread, which is why they can
        // touch views directly.
        ApiClient.getApi(this).capsulaList().enqueue(new Callback<List<RemoteCapsula>>() {
            @Override
            public void onResponse(Call<List<RemoteCapsula>> call,
                                   Response<List<RemoteCapsula>> response) {
                // Clearing before the success check means an HTTP error or a null body shows the
                // empty state instead of stale capsules.
                listaCapsulas.clear();
                if (response.isSuccessful() && response.body() != null) {
                    listaCapsulas.addAll(response.body());
                }
                adapter.notifyDataSetChanged();
                // Exactly one of the empty message and the list is visible after each load.
                boolean vacia = listaCapsulas.isEmpty();
                tvVacia.setVisibility(vacia ? View.VISIBLE : View.GONE);
                rvCapsulas.setVisibility(vacia ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(Call<List<RemoteCapsula>> call, Throwable t) {
                // A network failure is shown the same way as an empty result, plus a toast.
                listaCapsulas.clear();
                adapter.notifyDataSetChanged();
                tvVacia.setVisibility(View.VISIBLE);
                rvCapsulas.setVisibility(View.GONE);
                Toast.makeText(CapsulaDelTiempoActivity.this,
                        "Sin conexión con el servidor.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ── Documentos legales ────────────────────────────────────────

    private void mostrarDialogoDocumentos() {
        // The order of this array fixes the which index below: 0 and 1 open the editor, 2 only
        // shows a toast, and any other index opens the saved documents view.
        String[] opciones = {
            "📜 Añadir testamento (texto)",
            "💌 Añadir carta de despedida",
            "🎥 Vídeo de despedida (próximamente)",
            "📋 Ver documentos guardados"
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle("📄 Documentos personales")
                .setItems(opciones, (d, which) -> {
                    if      (which == 0) mostrarEditorDocumento("testamento");
                    else if (which == 1) mostrarEditorDocumento("carta_despedida");
                    else if (which == 2) Toast.makeText(this,
                            "El vídeo de despedida estará disponible próximamente.",
                            Toast.LENGTH_LONG).show();
                    else mostrarDocumentosGuardados();
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    private void mostrarEditorDocumento(String tipo) {
        // Any tipo other than "testamento" is labelled as the farewell letter; the only callers
        // pass "testamento" or "carta_despedida".
        String etiqueta = tipo.equals("testamento") ? "testamento" : "carta de despedida";
        SharedPreferences prefs =
                getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String guardado = prefs.getString("legado_doc_" + tipo + "_" + correo, "");

        EditText et = new EditText(this);
        et.setHint("Escribe tu " + etiqueta + " aquí...");
        et.setText(guardado);
        et.setMinLines(6);
        et.setMaxLines(20);
        // Multi-line text input, pre-filled with any saved text so saving replaces the previous
        // version.
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // These padding values are raw pixels, not dp.
        et.setPadding(48, 32, 48, 32);

        // The title capitalizes only the first letter of the label, so "carta de despedida"
        // becomes "Carta de despedida".
        new MaterialAlertDialogBuilder(this)
                .setTitle("✍️ " + Character.toUpperCase(etiqueta.charAt(0))
                        + etiqueta.substring(1))
                .setView(et)
                .setPositiveButton("Guardar", (d, w) -> {
                    // Text is trimmed; saving blank text stores an empty string, which the saved
                    // documents view treats as nothing saved.
                    String texto = et.getText().toString().trim();
                    prefs.edit().putString("legado_doc_" + tipo + "_" + correo, texto).apply();
                    Toast.makeText(this, "Documento guardado de forma segura.",
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void mostrarDocumentosGuardados() {
        SharedPreferences prefs =
                getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        // Same keys as mostrarEditorDocumento builds for "testamento" and "carta_despedida".
        String testamento = prefs.getString("legado_doc_testamento_" + correo, "");
        String carta      = prefs.getString("legado_doc_carta_despedida_" + correo, "");

        StringBuilder sb = new StringBuilder();
        // Each document is appended only when non-empty, testament first.
        if (!testamento.isEmpty())
            sb.append("📜 TESTAMENTO:\n").append(testamento).append("\n\n");
        if (!carta.isEmpty())
            sb.append("💌 CARTA DE DESPEDIDA:\n").append(carta);
        // With both documents empty the builder is still blank, so a placeholder message is shown
        // instead.
        if (sb.length() == 0)
            sb.append("Todavía no has guardado ningún documento.");

        new MaterialAlertDialogBuilder(this)
                .setTitle("📋 Documentos guardados")
                .setMessage(sb.toString())
                .setPositiveButton("Cerrar", null)
                .show();
    }

    // ── Diálogo nueva cápsula ──────────────────────────────────────

    private void mostrarDialogoNuevaCapsula() {
        // Clearing here keeps an image picked in an earlier, cancelled dialog from being attached
        // to this capsule.
        imagenSeleccionadaBase64 = null;
        View v = LayoutInflater.from(this)
                .inflate(R.layout.dialog_nueva_capsula, null, false);

        EditText etTitulo = v.findViewById(R.id.et_titulo_capsula);
        EditText etTexto  = v.findViewById(R.id.et_texto_capsula);
        // Kept in a field so the picker callback can draw into whichever dialog was opened most
        // recently; only one preview view is held at a time.
        ivPreviewDialog   = v.findViewById(R.id.iv_preview_capsula);
        View btnFoto      = v.findViewById(R.id.btn_agregar_foto_capsula);

        if (btnFoto != null) {
            // GetContent takes a MIME filter, here any image type.
            btnFoto.setOnClickListener(btn -> pickImage.launch("image/*"));
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.capsula_nueva))
                .setView(v)
                .setPositiveButton("Guardar", (d, w) -> {
                    // Missing input views in the layout yield empty strings rather than a crash.
                    String titulo = etTitulo != null
                            ? etTitulo.getText().toString().trim() : "";
                    String texto  = etTexto != null
                            ? etTexto.getText().toString().trim() : "";
                    guardarCapsula(titulo, texto);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ── Guardar en servidor ───────────────────────────────────────

    private void guardarCapsula(String titulo, String texto) {
        // Rejected only when title, text and image are all absent; any one of them is enough to
        // save.
        if (titulo.isEmpty() && texto.isEmpty() && imagenSeleccionadaBase64 == null) {
            Toast.makeText(this, getString(R.string.capsula_vacia),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Array JSON simple con una imagen
        String imagenesJson = null;
        // The image travels as a JSON array string with one element, or imagenesJson stays null
        // without an image; the adapter later counts the elements of this same array.
        if (imagenSeleccionadaBase64 != null) {
            org.json.JSONArray arr = new org.json.JSONArray();
            arr.put(imagenSeleccionadaBase64);
            imagenesJson = arr.toString();
        }

        ApiClient.getApi(this)
                .capsulaCreate(new CapsulaRequest(titulo, texto, imagenesJson))
                .enqueue(new Callback<RemoteCapsula>() {
                    @Override
                    public void onResponse(Call<RemoteCapsula> call,
                                           Response<RemoteCapsula> response) {
                        // Only the success status is checked; the returned capsule is ignored and
                        // the list is reloaded from the server instead.
                        if (response.isSuccessful()) {
                            Toast.makeText(CapsulaDelTiempoActivity.this,
                                    getString(R.string.capsula_guardada),
                                    Toast.LENGTH_SHORT).show();
                            cargarCapsulas();
                        } else {
                            Toast.makeText(CapsulaDelTiempoActivity.this,
                                    "Error al guardar la cápsula", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<RemoteCapsula> call, Throwable t) {
                        Toast.makeText(CapsulaDelTiempoActivity.this,
                                "Sin conexión. No se pudo guardar.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ── Borrar desde servidor ─────────────────────────────────────

    private void confirmarBorrarCapsula(RemoteCapsula capsula) {
        // The message shows the capsule title in quotes, or "Sin título" when the title is null.
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.capsula_confirmar_borrar))
                .setMessage("\"" + (capsula.titulo != null
                        ? capsula.titulo : "Sin título") + "\"")
                .setPositiveButton("Eliminar", (d, w) ->
                        ApiClient.getApi(this).capsulaDelete(capsula.id)
                                .enqueue(new Callback<okhttp3.ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<okhttp3.ResponseBody> call,
                                                           Response<okhttp3.ResponseBody> r) {
                                        Toast.makeText(CapsulaDelTiempoActivity.this,
                                                r.isSuccessful() ? getString(R.string.capsula_eliminada)
                                                        : "Error al borrar la cápsula",
                                                Toast.LENGTH_SHORT).show();
                                        // The list is reloaded after any HTTP response, success or
                                        // error, so it matches what the server now holds.
                                        cargarCapsulas();
                                    }

                                    @Override
                                    public void onFailure(Call<okhttp3.ResponseBody> call,
                                                          Throwable t) {
                                        Toast.makeText(CapsulaDelTiempoActivity.this,
                                                "Sin conexión. No se pudo borrar.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ── Helper conversión imagen ──────────────────────────────────

    private String uriABase64(Uri uri) {
        // Try-with-resources closes the stream; any exception while opening or decoding makes the
        // method return null.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The image is decoded at full size in ARGB_8888, four bytes per pixel, before
            // encoding.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
            if (bmp == null) return null;
            // Base64 encoding of the bitmap is left entirely to AppUtils.
            return AppUtils.bitmapToBase64Max5MB(bmp);
        } catch (Exception e) {
            return null;
        }
    }

    private int dpToPx(int dp) {
        // Scales by screen density and rounds, for example 16 dp at density 2.0 gives 32 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ── Navegación inferior ───────────────────────────────────────

    private void configurarNavegacion() {
        // Each bottom navigation item is optional; a listener is set only when the view exists,
        // and each one starts its activity with a plain Intent.
        if (findViewById(R.id.cl_nav_inicio) != null)
            findViewById(R.id.cl_nav_inicio).setOnClickListener(v ->
                    startActivity(new Intent(this, MainActivity.class)));
        if (findViewById(R.id.cl_nav_perfil) != null)
            findViewById(R.id.cl_nav_perfil).setOnClickListener(v ->
                    startActivity(new Intent(this, PerfilActivity.class)));
        if (findViewById(R.id.cl_nav_calendario) != null)
            findViewById(R.id.cl_nav_calendario).setOnClickListener(v ->
                    startActivity(new Intent(this, CalendarioActivity.class)));
        if (findViewById(R.id.cl_nav_legado) != null)
            findViewById(R.id.cl_nav_legado).setOnClickListener(v ->
                    startActivity(new Intent(this, MiLegadoActivity.class)));
        if (findViewById(R.id.cl_nav_arbol) != null)
            findViewById(R.id.cl_nav_arbol).setOnClickListener(v ->
                    startActivity(new Intent(this, MiArbolFamiliarActivity.class)));
    }

    // ── Ciclo de vida AdView ──────────────────────────────────────

    @Override protected void onResume()  { super.onResume();  if (adView != null) adView.resume();  }
    /**
     * The banner is forwarded pause and destroy along with the activity so it follows the activity
     * lifecycle.
     */
    @Override protected void onPause()   { super.onPause();   if (adView != null) adView.pause();   }
    @Override protected void onDestroy() { super.onDestroy(); if (adView != null) adView.destroy(); }

    // ── Adapter RecyclerView ──────────────────────────────────────

    private class CapsulaAdapter
            extends RecyclerView.Adapter<CapsulaAdapter.VH> {

        /**
         * Inflated with the parent for layout parameters but not attached, as RecyclerView
         * attaches rows itself.
         */
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_capsula, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            // pos indexes listaCapsulas directly, which stays valid because the list only changes
            // together with notifyDataSetChanged.
            RemoteCapsula cap = listaCapsulas.get(pos);
            // Null and empty titles both fall back to "Sin título"; date and text just become
            // blank.
            h.tvTitulo.setText(
                    cap.titulo != null && !cap.titulo.isEmpty()
                            ? cap.titulo : "Sin título");
            h.tvFecha.setText(
                    cap.fecha_creacion != null ? cap.fecha_creacion : "");
            h.tvTexto.setText(cap.texto != null ? cap.texto : "");

            // Las vistas se reciclan: ocultar el contador salvo que haya imágenes
            h.tvImagenes.setVisibility(View.GONE);
            // Parses the stored JSON array and shows its element count, so a two-element array
            // reads "📷 2 imagen(es)"; malformed JSON or an empty array leaves the counter hidden.
            if (cap.imagenes != null && !cap.imagenes.isEmpty()) {
                try {
                    org.json.JSONArray arr = new org.json.JSONArray(cap.imagenes);
                    if (arr.length() > 0) {
                        h.tvImagenes.setVisibility(View.VISIBLE);
                        h.tvImagenes.setText("📷 " + arr.length() + " imagen(es)");
                    }
                } catch (org.json.JSONException ignored) {}
            }

            // The listener reads the holder's current adapter position at click time rather than
            // pos, since rows can move after a reload.
            h.ivBorrar.setOnClickListener(vv -> {
                int p = h.getAdapterPosition();
                // NO_POSITION means the row is no longer bound to an item, so the click is
                // ignored.
                if (p == RecyclerView.NO_POSITION) return;
                confirmarBorrarCapsula(listaCapsulas.get(p));
            });
        }

        /**
         * Follows listaCapsulas, so the count is zero until the first successful load.
         */
        @Override
        public int getItemCount() { return listaCapsulas.size(); }

        /**
         * Each inflated row looks up its child views once here, and onBindViewHolder reuses them
         * for every capsule bound to that row.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView  tvTitulo;
            TextView  tvFecha;
            TextView  tvTexto;
            TextView  tvImagenes;
            ImageView ivBorrar;

            VH(@NonNull View v) {
                super(v);
                tvTitulo   = v.findViewById(R.id.tv_titulo_capsula);
                tvFecha    = v.findViewById(R.id.tv_fecha_capsula);
                tvTexto    = v.findViewById(R.id.tv_texto_capsula);
                tvImagenes = v.findViewById(R.id.tv_imagenes_capsula);
                ivBorrar   = v.findViewById(R.id.iv_borrar_capsula);
            }
        }
    }
}
