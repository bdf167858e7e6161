package com.melsavio.memories.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.activities.premium.PremiumActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.ComentarioRemoto;
import com.melsavio.memories.data.remote.model.ComentarioRequest;
import com.melsavio.memories.data.remote.model.ReaccionRemota;
import com.melsavio.memories.data.remote.model.ReaccionRequest;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity launched with extras such as id, titulo, descripcion, autor, emocion, tema, ubicacion
 * and imagen_base64; a missing extras bundle closes it at once.
 */
public class DetallePublicacionActivity extends BaseActivity {

    /**
     * Shares the comentariosPaginados list by reference, so refreshing a page means mutating that
     * list in place and then notifying this adapter.
     */
    private AdaptadorListaComentarios adaptadorComentarios;
    private GestorBaseDatos db;
    private String correoLogueado;

    /**
     * Every comment returned by the API for this publication, in response order; refilled on each
     * fetch and sliced into pages.
     */
    private List<GestorBaseDatos.Comentario> todosLosComentarios = new ArrayList<>();
    /**
     * Holds only the current page; this exact list object is held by adaptadorComentarios, so it
     * must be cleared and refilled, never reassigned.
     */
    private List<GestorBaseDatos.Comentario> comentariosPaginados = new ArrayList<>();
    /**
     * -1 means no publication id was given; comment loading and sending check this before casting
     * the id to int.
     */
    private long pubId = -1;
    /**
     * Zero-based page index, clamped into range by actualizarVistaPaginacion whenever the comment
     * count changes.
     */
    private int paginaActual = 0;
    private final int COMENTARIOS_POR_PAGINA = 5;

    // ── Carrusel de imágenes ──────────────────────────────────────────────
    private ViewPager2  vpImagenes;
    private LinearLayout llIndicadorPaginas;
    private TextView    tvContadorImagenes;
    /**
     * Images in carousel order, principal first; each entry is a Base64 string, an http URL, or an
     * empty string that the adapter renders as a placeholder. The carousel adapter reads this same
     * list object.
     */
    private final List<String> listaImagenesBase64 = new ArrayList<>();

    // ── Paginación comentarios ────────────────────────────────────────────
    private LinearLayout llPaginacion;
    private ImageView    btnPagAnterior;
    private ImageView    btnPagSiguiente;
    private TextView     tvPagInfo;
    /**
     * Local state of whether the publication is a favourite; set true by the favourites fetch and
     * flipped on every tap.
     */
    private boolean      detalleEsFavorito = false;
    private android.widget.ImageView ivFavoritoDetalle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_publicacion_detalle);

        db = new GestorBaseDatos(this);

        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        correoLogueado = prefs.getString("correo_usuario", "");

        // ── Referencias a vistas ──────────────────────────────────────────
        ShapeableImageView ivAutor          = findViewById(R.id.iv_autor_foto);
        TextView           tvAutorNombre    = findViewById(R.id.tv_autor_nombre);
        TextView           tvTitulo         = findViewById(R.id.tv_detalle_titulo);
        TextView           tvEmocion        = findViewById(R.id.tv_detalle_emocion_badge);
        TextView           tvCategoria      = findViewById(R.id.tv_detalle_tema);
        TextView           tvDescripcion    = findViewById(R.id.tv_detalle_descripcion);
        TextView           tvUbicacion      = findViewById(R.id.tv_detalle_ubicacion);
        ImageView          ivEmoji          = findViewById(R.id.iv_emoji_flotante_detalle);
        RecyclerView       rvComentarios    = findViewById(R.id.rv_comentarios);
        EditText           etComentario     = findViewById(R.id.et_nuevo_comentario);
        MaterialCardView   cvInfo           = findViewById(R.id.cv_info_publicacion);
        ivFavoritoDetalle = findViewById(R.id.iv_favorito_detalle);
        // Carrusel
        vpImagenes          = findViewById(R.id.vp_imagenes_detalle);
        llIndicadorPaginas  = findViewById(R.id.ll_indicador_paginas);
        tvContadorImagenes  = findViewById(R.id.tv_contador_imagenes);
        // Paginación comentarios
        llPaginacion    = findViewById(R.id.ll_paginacion);
        btnPagAnterior  = findViewById(R.id.btn_pag_anterior);
        btnPagSiguiente = findViewById(R.id.btn_pag_siguiente);
        tvPagInfo       = findViewById(R.id.tv_pag_info);

        ImageView btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());
        ImageView ivConfig = findViewById(R.id.iv_configuracion);
        if (ivConfig != null) ivConfig.setOnClickListener(v ->
                startActivity(new Intent(this, AjustesActivity.class)));

        // ── Comentarios ───────────────────────────────────────────────────
        adaptadorComentarios = new AdaptadorListaComentarios(comentariosPaginados, this);
        rvComentarios.setLayoutManager(new LinearLayoutManager(this));
        rvComentarios.setAdapter(adaptadorComentarios);

        // Listeners de paginación
        btnPagAnterior.setOnClickListener(v -> {
            // Previous stops at index 0, so the index never goes negative from this button.
            if (paginaActual > 0) { paginaActual--; actualizarVistaPaginacion(); }
        });
        btnPagSiguiente.setOnClickListener(v -> {
            // The page count is recomputed from the full list on each tap; with 12 comments
            // ceil(12 / 5) = 3, so the button stops at index 2.
            int total = (int) Math.ceil(todosLosComentarios.size() / (double) COMENTARIOS_POR_PAGINA);
            if (paginaActual < total - 1) { paginaActual++; actualizarVistaPaginacion(); }
        });

        // ── Datos del Intent ──────────────────────────────────────────────
        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity finishes before any data
        // loading or API work begins.
        if (extras == null) { finish(); return; }

        // Both the Intent and the database can supply each field; Intent values win when they are
        // non-null and non-empty.
        pubId = extras.getLong("id", -1);
        String titulo      = extras.getString("titulo");
        String descripcion = extras.getString("descripcion");
        String autor       = extras.getString("autor");
        String emocionCruda= extras.getString("emocion");
        String categoriaCruda = extras.getString("tema");
        String ubicacion   = extras.getString("ubicacion");
        String imagenExtra = extras.getString("imagen_base64", "");

        // Si tenemos el ID, completamos los datos que falten con la DB local
        if (pubId != -1) {
            // Database lookup by id; when it finds nothing, the Intent values are used as they
            // are.
            GestorBaseDatos.Publicacion pub = db.obtenerPublicacionPorId(pubId);
            if (pub != null) {
                if (titulo == null || titulo.isEmpty())           titulo           = pub.titulo;
                if (descripcion == null || descripcion.isEmpty()) descripcion      = pub.descripcion;
                if (autor == null || autor.isEmpty())             autor            = pub.usuarioId;
                if (emocionCruda == null || emocionCruda.isEmpty()) emocionCruda  = pub.emocion;
                if (categoriaCruda == null || categoriaCruda.isEmpty()) categoriaCruda = pub.tema;
                // ubicacion: preferir la del Intent, fallback a la BBDD (columna directa)
                ubicacion = (ubicacion != null && !ubicacion.isEmpty()) ? ubicacion : pub.ubicacion;
            }
            // Image source order: a stored image plus its mediaExtra JSON from the database;
            // otherwise the Intent image shown at once and then replaced by the API result;
            // otherwise the API alone. With no id, no carousel content is loaded.
            if (pub != null && pub.imagen != null && !pub.imagen.isEmpty()) {
                cargarImagenesCarrusel(pub.imagen, pub.mediaExtra);
            } else if (imagenExtra != null && !imagenExtra.isEmpty()) {
                // The Intent image is shown at once; the API then replaces it with all the post's images.
                cargarImagenesCarrusel(imagenExtra, null);
                cargarImagenesDesdeApi((int) pubId);
            } else {
                // Sin datos en BD local: intentar cargar imágenes desde la API
                cargarImagenesDesdeApi((int) pubId);
            }
        }

        // ── Color de emoción ──────────────────────────────────────────────
        String colorHexEmo = obtenerColorDeEmocion(emocionCruda);
        // obtenerColorDeEmocion returns one of its fixed hex strings even for null or unknown
        // emotions, so parseColor here receives a well-formed value.
        int colorEmo = android.graphics.Color.parseColor(colorHexEmo);
        if (cvInfo != null) {
            cvInfo.setStrokeColor(colorEmo);
            // dpToPx keeps the stroke the same physical width across screen densities.
            cvInfo.setStrokeWidth(dpToPx(4));
        }
        View vSeparador = findViewById(R.id.v_separador_carta);
        if (vSeparador != null) vSeparador.setBackgroundColor(colorEmo);

        // Fondo del carrusel según el color de la emoción
        View clCarruselDetalle = findViewById(R.id.cl_carrusel_detalle);
        if (clCarruselDetalle != null)
            clCarruselDetalle.setBackgroundColor(AppUtils.obtenerColorFondoCarrusel(colorHexEmo));

        // ── Rellenar vistas ───────────────────────────────────────────────
        if (titulo != null && !titulo.isEmpty()) {
            tvTitulo.setText(titulo);
            tvTitulo.setVisibility(View.VISIBLE);
        } else {
            // An empty or missing title removes the view, so no blank space is left above the
            // description.
            tvTitulo.setVisibility(View.GONE);
        }

        // A null description becomes empty text; the raw description, possibly null, is still
        // passed on for hashtag extraction.
        tvDescripcion.setText(descripcion != null ? descripcion : "");

        LinearLayout llHashtagsDetalle = findViewById(R.id.ll_hashtags_detalle);
        AppUtils.inflarHashtags(this, llHashtagsDetalle, descripcion, colorHexEmo);

        tvCategoria.setText(traducirCategoria(categoriaCruda));
        tvEmocion.setText(traducirEmocion(emocionCruda));

        // Autor — resolver nombre actual
        String nombreActual = AppUtils.obtenerNombreActual(autor, db);
        // The stored author value is resolved through AppUtils against the database rather than
        // shown as is; the photo lookup below also needs a non-null author.
        tvAutorNombre.setText(nombreActual);
        if (ivAutor != null && autor != null)
            AppUtils.cargarFotoPerfil(this, ivAutor, autor, db);

        // Ubicación
        if (ubicacion != null && !ubicacion.isEmpty()) {
            tvUbicacion.setText(ubicacion);
        } else {
            // Falls back to a string resource when neither the Intent nor the database gave a
            // location.
            tvUbicacion.setText(getString(R.string.ubicacion_no_disponible));
        }

        // Unknown or null emotions fall back to the alegria icon and colour, while the badge text
        // shows the raw value unchanged.
        if (ivEmoji != null) ivEmoji.setImageResource(obtenerIconoEmocion(emocionCruda));
        configurarColorEmocion(emocionCruda, tvEmocion);

        // ── Botón favorito (solo Premium) ─────────────────────────────────
        if (ivFavoritoDetalle != null && pubId != -1) {
            // Non-Premium users see a dimmed outline heart whose tap only opens an upsell dialog;
            // nothing is sent to the API.
            if (!PremiumLimits.esPremium(this)) {
                ivFavoritoDetalle.setImageResource(R.drawable.ic_heart_outline);
                ivFavoritoDetalle.setAlpha(0.45f);
                ivFavoritoDetalle.setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                        .setTitle("Función Premium")
                        .setMessage("Destacar recuerdos como favoritos está disponible solo para Premium.")
                        .setPositiveButton("Hazte Premium", (d, w) ->
                                startActivity(new Intent(this, PremiumActivity.class)))
                        .setNegativeButton("Ahora no", null)
                        .show());
            } else {
                // Cargar favoritos desde API y comprobar si esta publicación está ahí
                int miIdFav = getSharedPreferences("MemoryAppPrefs", android.content.Context.MODE_PRIVATE).getInt("user_id", -1);
                // Without a stored user_id (-1) the favourites list is not fetched, so the heart
                // keeps its layout image until the first tap.
                if (miIdFav != -1) {
                    // The user's whole favourites list is downloaded and scanned for this
                    // publication id; the flag only becomes true here, and the icon is refreshed
                    // even when the response is unsuccessful or has no match.
                    ApiClient.getApi(this).favoritosDeUsuario(miIdFav).enqueue(new Callback<List<ReaccionRemota>>() {
                        @Override public void onResponse(Call<List<ReaccionRemota>> c, Response<List<ReaccionRemota>> r) {
                            if (r.isSuccessful() && r.body() != null)
                                for (ReaccionRemota fav : r.body())
                                    if (fav.publicacion_id == (int) pubId) { detalleEsFavorito = true; break; }
                            actualizarUIFavoritoDetalle();
                        }
                        // On a network failure nothing is updated, leaving the layout's initial
                        // heart.
                        @Override public void onFailure(Call<List<ReaccionRemota>> c, Throwable t) {}
                    });
                }
                // Copied into a final local because the click lambda needs an effectively final
                // emotion.
                final String emoFav = emocionCruda;
                ivFavoritoDetalle.setOnClickListener(v -> {
                    // The flag flips and the icon redraws before the server answers;
                    // callbackVacioDetalle ignores the result, so the icon reflects the local
                    // toggle only.
                    detalleEsFavorito = !detalleEsFavorito;
                    if (detalleEsFavorito)
                        ApiClient.getApi(this).favoritoMarcar(new ReaccionRequest((int)pubId, apiEmocionDetalle(emoFav))).enqueue(callbackVacioDetalle());
                    else
                        ApiClient.getApi(this).favoritoQuitar((int)pubId).enqueue(callbackVacioDetalle());
                    actualizarUIFavoritoDetalle();
                    // Scale pulse: grows to 1.3 over 100 ms, then the end action shrinks it back
                    // to 1 over another 100 ms.
                    v.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100)
                            .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(100).start()).start();
                });
            }
        }

        // ── Botón de opciones (solo para mis publicaciones) ───────────────
        ImageView ivOpcionesDetalle = findViewById(R.id.iv_opciones_detalle);
        if (ivOpcionesDetalle != null) {
            SharedPreferences prefsOpt = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
            String miNombreDet = prefsOpt.getString("user_name", "");
            // Ownership is decided by comparing the author string with the stored user_name; an
            // empty stored name never matches, so the menu stays hidden.
            boolean esPropiaDet = autor != null && !miNombreDet.isEmpty() && autor.equals(miNombreDet);
            // Copied into finals for use inside the share branch of the menu lambda.
            final String tituloDet = titulo;
            final String descDet   = descripcion;
            if (esPropiaDet) {
                ivOpcionesDetalle.setVisibility(View.VISIBLE);
                ivOpcionesDetalle.setOnClickListener(v -> {
                    PopupMenu popup = new PopupMenu(this, ivOpcionesDetalle);
                    popup.getMenuInflater().inflate(R.menu.menu_publicacion, popup.getMenu());
                    MenuItem itDesc = popup.getMenu().findItem(R.id.menu_descargar);
                    // The download entry from the shared menu resource is hidden on this screen.
                    if (itDesc != null) itDesc.setVisible(false);
                    popup.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == R.id.menu_editar) {
                            Intent ed = new Intent(this, EditarPublicacionActivity.class);
                            // EditarPublicacionActivity receives the id as a long under
                            // publicacion_id, together with the stored email.
                            ed.putExtra("publicacion_id", pubId);
                            ed.putExtra("correo_usuario",
                                    getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE)
                                            .getString("correo_usuario", ""));
                            startActivity(ed);
                            return true;
                        } else if (item.getItemId() == R.id.menu_eliminar) {
                            // Deletion runs only after confirmation; on success the activity
                            // closes, while an HTTP error or network failure leaves it open with a
                            // toast.
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(getString(R.string.menu_eliminar))
                                    .setMessage(getString(R.string.confirmar_eliminar_pub))
                                    .setPositiveButton(getString(R.string.menu_eliminar), (d, w) ->
                                            ApiClient.getApi(this).publicacionEliminar((int) pubId)
                                                    .enqueue(new Callback<ResponseBody>() {
                                                        @Override
                                                        public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {
                                                            if (r.isSuccessful()) {
                                                                Toast.makeText(DetallePublicacionActivity.this, "Publicación eliminada", Toast.LENGTH_SHORT).show();
                                                                finish();
                                                            } else {
                                                                Toast.makeText(DetallePublicacionActivity.this, "No se pudo eliminar", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                        @Override
                                                        public void onFailure(Call<ResponseBody> c, Throwable t) {
                                                            Toast.makeText(DetallePublicacionActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }))
                                    .setNegativeButton("Cancelar", null)
                                    .show();
                            return true;
                        } else if (item.getItemId() == R.id.menu_compartir) {
                            // Share text is the title, then a blank line and the description when
                            // present; a title with an empty description gives just the title, and
                            // if both are empty the app name is used after trimming.
                            String texto = (tituloDet != null ? tituloDet : "") +
                                    ((descDet != null && !descDet.isEmpty()) ? "\n\n" + descDet : "");
                            texto = texto.trim();
                            if (texto.isEmpty()) texto = getString(R.string.app_name);
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, texto);
                            startActivity(Intent.createChooser(share, getString(R.string.menu_compartir)));
                            return true;
                        }
                        // Returning false leaves any other menu item unhandled.
                        return false;
                    });
                    popup.show();
                });
            } else {
                ivOpcionesDetalle.setVisibility(View.GONE);
            }
        }

        // Comentarios (desde API)
        cargarTodosLosComentarios();
        // Sending needs a non-empty trimmed message and a known id. After success the field
        // clears, the view returns to the first page, and the whole comment list is fetched again,
        // so the new comment appears wherever the server orders it.
        findViewById(R.id.btn_enviar_comentario).setOnClickListener(v -> {
            String msg = etComentario.getText().toString().trim();
            if (!msg.isEmpty() && pubId != -1) {
                ApiClient.getApi(this).comentarioCreate(new ComentarioRequest(msg, (int) pubId))
                        .enqueue(new Callback<ComentarioRemoto>() {
                            @Override public void onResponse(Call<ComentarioRemoto> c, Response<ComentarioRemoto> r) {
                                if (r.isSuccessful()) {
                                    etComentario.setText("");
                                    paginaActual = 0;
                                    cargarTodosLosComentarios();
                                } else {
                                    Toast.makeText(DetallePublicacionActivity.this, "No se pudo enviar el comentario", Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override public void onFailure(Call<ComentarioRemoto> c, Throwable t) {
                                Toast.makeText(DetallePublicacionActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                Toast.makeText(this, "Escribe un comentario primero", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the publication detail and turns its image list into the principal-plus-media_extra
     * format that cargarImagenesCarrusel already parses; a successful callback replaces whatever
     * the carousel held.
     */
    private void cargarImagenesDesdeApi(int id) {
        ApiClient.getApi(this).publicacionDetalle(id)
                .enqueue(new retrofit2.Callback<com.melsavio.memories.data.remote.model.PublicacionDetalleResponse>() {
            @Override
            public void onResponse(retrofit2.Call<com.melsavio.memories.data.remote.model.PublicacionDetalleResponse> c,
                                   retrofit2.Response<com.melsavio.memories.data.remote.model.PublicacionDetalleResponse> resp) {
                com.melsavio.memories.data.remote.model.Publicacion p = resp.isSuccessful() && resp.body() != null
                        ? resp.body().data : null;
                // An unsuccessful response or an empty body leaves the current carousel, for
                // example the Intent image, untouched.
                if (!resp.isSuccessful() || p == null) return;
                // La primera imagen de la API es la principal, el resto van como extra
                String principal = null;
                org.json.JSONArray extra = new org.json.JSONArray();
                if (p.images != null && !p.images.isEmpty()) {
                    // URLs are stored under the base64 key; the carousel adapter sees the http
                    // prefix and loads them with Glide instead of decoding them.
                    principal = p.images.get(0).url;
                    for (int i = 1; i < p.images.size(); i++) {
                        try {
                            org.json.JSONObject m = new org.json.JSONObject();
                            m.put("tipo", "imagen"); m.put("base64", p.images.get(i).url);
                            extra.put(m);
                        } catch (Exception ignored) {}
                    }
                } else if (p.urlfoto_url != null) {
                    // With no images list, the single urlfoto_url becomes the principal; with
                    // neither, principal stays null and the carousel falls back to its
                    // placeholder.
                    principal = p.urlfoto_url;
                }
                // Three images give the first URL as principal and a two-element JSON array; a
                // single image passes null for extras.
                cargarImagenesCarrusel(principal, extra.length() > 0 ? extra.toString() : null);
            }
            @Override
            public void onFailure(retrofit2.Call<com.melsavio.memories.data.remote.model.PublicacionDetalleResponse> c,
                                  Throwable t) {
            }
        });
    }

    // ── Carga imágenes principal + extra en el ViewPager ─────────────────
    private void cargarImagenesCarrusel(String imagenPrincipal, String mediaExtraJson) {
        // The list is emptied first, so each call replaces the carousel contents rather than
        // appending to them.
        listaImagenesBase64.clear();

        // Imagen principal (siempre lo primero)
        if (imagenPrincipal != null && !imagenPrincipal.isEmpty()) {
            listaImagenesBase64.add(imagenPrincipal);
        }

        // Imágenes extra de media_extra JSON
        if (mediaExtraJson != null && !mediaExtraJson.isEmpty()) {
            // Entries whose tipo is not imagen, or whose base64 is empty, are skipped; malformed
            // JSON stops parsing silently and keeps whatever was added before the error.
            try {
                org.json.JSONArray arr = new org.json.JSONArray(mediaExtraJson);
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject obj = arr.getJSONObject(i);
                    String tipo   = obj.optString("tipo", "imagen");
                    String base64 = obj.optString("base64", "");
                    if ("imagen".equals(tipo) && !base64.isEmpty()) {
                        listaImagenesBase64.add(base64);
                    }
                }
            } catch (Exception ignored) {}
        }

        // Placeholder si no hay ninguna imagen
        if (listaImagenesBase64.isEmpty()) {
            // An empty string is kept as the single entry, so the ViewPager shows one placeholder
            // page instead of nothing.
            listaImagenesBase64.add("");
        }

        // A new adapter is built on every call; it holds the same list object that was just
        // refilled.
        CarruselImagenesAdapter adapter = new CarruselImagenesAdapter(listaImagenesBase64);
        vpImagenes.setAdapter(adapter);

        boolean hayVarias = listaImagenesBase64.size() > 1;

        // Puntos indicadores solo si hay más de 1 imagen
        if (llIndicadorPaginas != null) {
            llIndicadorPaginas.setVisibility(hayVarias ? View.VISIBLE : View.GONE);
            if (hayVarias) construirPuntos(listaImagenesBase64.size());
        }

        // Contador, oculto si solo hay 1 imagen
        if (tvContadorImagenes != null) {
            tvContadorImagenes.setVisibility(hayVarias ? View.VISIBLE : View.GONE);
            // The text is reset to page one because a newly set adapter starts at position 0.
            tvContadorImagenes.setText("1 / " + listaImagenesBase64.size());
        }

        // On each page change the dots and counter follow the selected position; for example
        // position 2 of 4 images shows 3 / 4.
        vpImagenes.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                actualizarPuntos(position);
                if (tvContadorImagenes != null)
                    tvContadorImagenes.setText((position + 1) + " / " + listaImagenesBase64.size());
            }
        });
    }

    /**
     * Builds one 8 dp circular dot per image with 4 dp side margins; the first dot starts
     * highlighted to match position 0.
     */
    private void construirPuntos(int total) {
        if (llIndicadorPaginas == null) return;
        llIndicadorPaginas.removeAllViews();
        for (int i = 0; i < total; i++) {
            View punto = new View(this);
            int size = dpToPx(8);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            punto.setLayoutParams(lp);

            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            gd.setColor(i == 0 ? android.graphics.Color.WHITE : android.graphics.Color.parseColor("#80FFFFFF"));
            punto.setBackground(gd);
            llIndicadorPaginas.addView(punto);
        }
    }

    /**
     * Repaints every dot with a fresh drawable and highlights only the one at posicionActual; it
     * relies on construirPuntos having added one child per image.
     */
    private void actualizarPuntos(int posicionActual) {
        if (llIndicadorPaginas == null) return;
        for (int i = 0; i < llIndicadorPaginas.getChildCount(); i++) {
            View punto = llIndicadorPaginas.getChildAt(i);
            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            gd.setColor(i == posicionActual ? android.graphics.Color.WHITE : android.graphics.Color.parseColor("#80FFFFFF"));
            punto.setBackground(gd);
        }
    }

    // ── Helpers API ──────────────────────────────────────────────────────────
    private String apiEmocionDetalle(String e) {
        // Normalises an emotion to the lowercase, unaccented value sent in favourite requests.
        // Null or empty gives alegria, Pasión becomes pasion, and anything outside the six listed
        // values, such as SIN EMOCION, also falls back to alegria.
        if (e == null || e.isEmpty()) return "alegria";
        String s = e.toLowerCase(java.util.Locale.ROOT).replace('á','a').replace('é','e').replace('í','i').replace('ó','o').replace('ú','u');
        switch (s) { case "alegria": case "tristeza": case "rabia": case "miedo": case "pasion": case "confianza": return s; }
        return "alegria";
    }
    /**
     * Callback that discards both success and failure; used for the favourite mark and unmark
     * requests, whose result is not shown.
     */
    private Callback<ResponseBody> callbackVacioDetalle() {
        return new Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {}
            @Override public void onFailure(Call<ResponseBody> c, Throwable t) {}
        };
    }
    /**
     * Filled heart at full opacity with no tint when marked as a favourite; otherwise a
     * grey-tinted outline, also at full opacity.
     */
    private void actualizarUIFavoritoDetalle() {
        if (ivFavoritoDetalle == null) return;
        if (detalleEsFavorito) {
            ivFavoritoDetalle.setImageResource(R.drawable.ic_heart_filled);
            ivFavoritoDetalle.clearColorFilter();
            ivFavoritoDetalle.setAlpha(1f);
        } else {
            ivFavoritoDetalle.setImageResource(R.drawable.ic_heart_outline);
            ivFavoritoDetalle.setAlpha(1f);
            ivFavoritoDetalle.setColorFilter(android.graphics.Color.parseColor("#9E9E9E"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void cargarTodosLosComentarios() {
        if (pubId == -1) return;
        ApiClient.getApi(this).comentariosDePublicacion((int) pubId).enqueue(new Callback<List<ComentarioRemoto>>() {
            @Override public void onResponse(Call<List<ComentarioRemoto>> c, Response<List<ComentarioRemoto>> r) {
                todosLosComentarios.clear();
                if (r.isSuccessful() && r.body() != null) {
                    for (ComentarioRemoto cr : r.body()) {
                        todosLosComentarios.add(mapearComentarioRemoto(cr));
                    }
                }
                actualizarVistaPaginacion();
            }
            @Override public void onFailure(Call<List<ComentarioRemoto>> c, Throwable t) {
                actualizarVistaPaginacion();
            }
        });
    }

    /**
     * Converts an API comment into the local Comentario model; a missing user gives an empty
     * author and missing content gives empty text.
     */
    private GestorBaseDatos.Comentario mapearComentarioRemoto(ComentarioRemoto cr) {
        String autor = cr.user != null ? cr.user.nombreCompleto() : "";
        GestorBaseDatos.Comentario c = new GestorBaseDatos.Comentario(autor, cr.contenido != null ? cr.contenido : "");
        c.id = cr.id;
        c.publicacionId = cr.publicacion_id;
        // Keeps only the part before T, so a timestamp shaped like YYYY-MM-DDThh:mm:ss becomes
        // YYYY-MM-DD; a value without T is kept whole, and null becomes empty.
        c.fecha = cr.created_at != null && cr.created_at.contains("T")
                ? cr.created_at.substring(0, cr.created_at.indexOf('T'))
                : (cr.created_at != null ? cr.created_at : "");
        return c;
    }

    private void actualizarVistaPaginacion() {
        int total = todosLosComentarios.size();
        // Zero comments hides the controls and empties the shown page; returning here also avoids
        // a totalPags of 0, which would clamp paginaActual to -1.
        if (total == 0) {
            llPaginacion.setVisibility(View.GONE);
            comentariosPaginados.clear();
            adaptadorComentarios.notifyDataSetChanged();
            return;
        }

        // Mostrar paginación solo si hay más de 5 comentarios
        llPaginacion.setVisibility(total > COMENTARIOS_POR_PAGINA ? View.VISIBLE : View.GONE);

        int totalPags = (int) Math.ceil(total / (double) COMENTARIOS_POR_PAGINA);
        // Clamping matters after a reload with fewer comments; for example page index 3 becomes
        // index 1 when only 2 pages remain.
        if (paginaActual >= totalPags) paginaActual = totalPags - 1;
        if (paginaActual < 0) paginaActual = 0;

        int ini = paginaActual * COMENTARIOS_POR_PAGINA;
        int fin = Math.min(ini + COMENTARIOS_POR_PAGINA, total);
        comentariosPaginados.clear();
        comentariosPaginados.addAll(todosLosComentarios.subList(ini, fin));
        adaptadorComentarios.notifyDataSetChanged();

        // Actualizar controles
        tvPagInfo.setText((paginaActual + 1) + " / " + totalPags);
        // Buttons at either end are disabled and faded to 0.3 alpha, so taps cannot move past the
        // first or last page.
        btnPagAnterior.setEnabled(paginaActual > 0);
        btnPagAnterior.setAlpha(paginaActual > 0 ? 1.0f : 0.3f);
        btnPagSiguiente.setEnabled(paginaActual < totalPags - 1);
        btnPagSiguiente.setAlpha(paginaActual < totalPags - 1 ? 1.0f : 0.3f);
    }

    // ── Traducciones y utilidades ─────────────────────────────────────────
    private String traducirCategoria(String c) {
        // Maps a category code, case-insensitively, to its localised label; AMIGOS and OTROS are
        // accepted as aliases, and unknown codes are shown unchanged.
        if (c == null) return "";
        switch (c.toUpperCase()) {
            case "FAMILIA":  return getString(R.string.cat_familia);
            case "AMISTAD": case "AMIGOS": return getString(R.string.cat_amistad);
            case "PAREJA":   return getString(R.string.cat_pareja);
            case "TRABAJO":  return getString(R.string.cat_trabajo);
            case "DEPORTE":  return getString(R.string.cat_deporte);
            case "OCIO":    case "OTROS":  return getString(R.string.cat_ocio);
            default:         return c;
        }
    }

    /**
     * Accepts both accented and unaccented spellings; an unrecognised emotion is shown as
     * received, and null gives empty text.
     */
    private String traducirEmocion(String e) {
        if (e == null) return "";
        switch (e.toUpperCase()) {
            case "ALEGRÍA": case "ALEGRIA": return getString(R.string.emo_alegria);
            case "CONFIANZA":               return getString(R.string.emo_confianza);
            case "PASIÓN":   case "PASION": return getString(R.string.emo_pasion);
            case "RABIA":                   return getString(R.string.emo_rabia);
            case "MIEDO":                   return getString(R.string.emo_miedo);
            case "TRISTEZA":                return getString(R.string.emo_tristeza);
            case "SIN EMOCION":             return getString(R.string.emo_sin_emocion);
            default:                        return e;
        }
    }

    /**
     * CONFIANZA uses a variant of the alegria artwork; null and unknown values use the alegria
     * icon.
     */
    private int obtenerIconoEmocion(String e) {
        if (e == null) return R.drawable.alegria;
        switch (e.toUpperCase()) {
            case "ALEGRÍA": case "ALEGRIA": return R.drawable.alegria;
            case "CONFIANZA":               return R.drawable.alegria_x2;
            case "PASIÓN":   case "PASION": return R.drawable.pasion;
            case "RABIA":                   return R.drawable.enfado;
            case "MIEDO":                   return R.drawable.miedo;
            case "TRISTEZA":                return R.drawable.tristeza;
            default:                        return R.drawable.alegria;
        }
    }

    /**
     * Null and unknown emotions share the alegria colour; callers rely on this to always get a
     * parseable hex.
     */
    private String obtenerColorDeEmocion(String emocion) {
        if (emocion == null) return "#ffde59";
        switch (emocion.toUpperCase()) {
            case "ALEGRÍA": case "ALEGRIA": return "#ffde59";
            case "CONFIANZA":               return "#7ed957";
            case "PASIÓN":   case "PASION": return "#ff66c4";
            case "RABIA":                   return "#ff3131";
            case "MIEDO":                   return "#8c52ff";
            case "TRISTEZA":                return "#004aad";
            default:                        return "#ffde59";
        }
    }

    /**
     * Tints the badge and picks black or white text from perceived brightness with weights 0.299,
     * 0.587 and 0.114. Components 200, 200, 200 give 200 / 255 ≈ 0.78, above 0.5, so black text;
     * components 20, 60, 160 give about 59.4 / 255 ≈ 0.23, so white. Any exception, such as one
     * from a badge without a background drawable, is swallowed.
     */
    private void configurarColorEmocion(String emocion, TextView badge) {
        String colorHex = obtenerColorDeEmocion(emocion);
        try {
            badge.getBackground().setTint(android.graphics.Color.parseColor(colorHex));
            double brillo = android.graphics.Color.red(android.graphics.Color.parseColor(colorHex)) * 0.299
                    + android.graphics.Color.green(android.graphics.Color.parseColor(colorHex)) * 0.587
                    + android.graphics.Color.blue(android.graphics.Color.parseColor(colorHex)) * 0.114;
            badge.setTextColor(brillo / 255.0 > 0.5 ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
        } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels with the screen density and rounds; 8 dp at density 2.0 gives 16 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ── Adaptador de comentarios ──────────────────────────────────────────
    private static class AdaptadorListaComentarios
            extends RecyclerView.Adapter<AdaptadorListaComentarios.ViewHolder> {

        private final List<GestorBaseDatos.Comentario> lista;
        private final Context context;
        private final GestorBaseDatos db;

        /**
         * Holds the caller's list by reference; its own database instance serves the name and
         * photo lookups during binding.
         */
        AdaptadorListaComentarios(List<GestorBaseDatos.Comentario> lista, Context context) {
            this.lista = lista;
            this.context = context;
            this.db = new GestorBaseDatos(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comentario, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            GestorBaseDatos.Comentario c = lista.get(position);
            // The stored name goes through AppUtils on each bind, so displayed names follow the
            // database rather than the value captured from the API.
            holder.tvUser.setText(AppUtils.obtenerNombreActual(c.usuario, db));
            holder.tvText.setText(c.texto);

            if (holder.ivFoto != null) {
                // Photo source order: the comment's own Base64 photo, then a database lookup keyed
                // by the comment's usuario value; decoding errors and missing photos show the
                // placeholder.
                String foto = (c.fotoBase64 != null && !c.fotoBase64.isEmpty())
                        ? c.fotoBase64 : db.obtenerImagenPorCorreo(c.usuario);
                if (foto != null && !foto.isEmpty()) {
                    try {
                        byte[] decoded = Base64.decode(foto, Base64.DEFAULT);
                        holder.ivFoto.setImageBitmap(
                                BitmapFactory.decodeByteArray(decoded, 0, decoded.length));
                    } catch (Exception e) {
                        holder.ivFoto.setImageResource(R.drawable.placeholder);
                    }
                } else {
                    holder.ivFoto.setImageResource(R.drawable.placeholder);
                }
            }
        }

        @Override public int getItemCount() { return lista.size(); }

        /**
         * Caches the three child views so binding avoids repeated findViewById calls.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivFoto;
            TextView  tvUser, tvText;
            ViewHolder(View v) {
                super(v);
                ivFoto = v.findViewById(R.id.iv_comentario_foto);
                tvUser = v.findViewById(R.id.tv_comentario_usuario);
                tvText = v.findViewById(R.id.tv_comentario_texto);
            }
        }
    }

    // ── Adaptador del carrusel de imágenes ───────────────────────────────
    private static class CarruselImagenesAdapter extends RecyclerView.Adapter<CarruselImagenesAdapter.VH> {

        private final List<String> imagenes;

        /**
         * Keeps the caller's list by reference, so its size and contents are whatever
         * cargarImagenesCarrusel left in it.
         */
        CarruselImagenesAdapter(List<String> imagenes) {
            this.imagenes = imagenes;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_carrusel_imagen, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Empty entries render the placeholder; strings starting with http load through Glide
            // with centre crop; anything else is decoded as Base64, and decoding errors fall back
            // to the placeholder.
            String img = imagenes.get(position);
            if (img == null || img.isEmpty()) {
                holder.ivImagen.setImageResource(R.drawable.placeholder_post);
                return;
            }
            if (img.startsWith("http")) {
                Glide.with(holder.ivImagen.getContext())
                        .load(img)
                        .placeholder(R.drawable.placeholder_post)
                        .centerCrop()
                        .into(holder.ivImagen);
            } else {
                try {
                    byte[] decoded = Base64.decode(img, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    holder.ivImagen.setImageBitmap(bmp);
                } catch (Exception e) {
                    holder.ivImagen.setImageResource(R.drawable.placeholder_post);
                }
            }
        }

        @Override
        public int getItemCount() { return imagenes.size(); }

        static class VH extends RecyclerView.ViewHolder {
            ImageView ivImagen;
            VH(View v) { super(v); ivImagen = v.findViewById(R.id.iv_carrusel_imagen); }
        }
    }
}
