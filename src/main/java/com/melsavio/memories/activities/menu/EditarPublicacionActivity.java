/*
 * Loads an existing post from the remote API by the id passed in the intent and fills an edit form
 * with its title, description, hashtags, emotion, category, privacy and images. It then sends the
 * edited fields back as an update request. onCreate wires the views, media picker, spinners,
 * location autocomplete and hashtag chips before the asynchronous load starts, so the load
 * callback finds adapters and spinners ready to receive selections. listaMedia, hashtagsEdicion
 * and the spinner positions are the shared state that the form edits and guardarCambios reads to
 * build the request. Place suggestions come from a debounced background query to Nominatim, and
 * the selected emotion recolors the border drawn around the media frame.
 */
package com.melsavio.memories.activities.menu;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.CrearPublicacionRequest;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.PublicacionDetalleResponse;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.PrivacidadPublicacion;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pantalla para editar una publicación.
 * Permite modificar título, descripción, emoción, categoría, privacidad y multimedia.
 * También incluye la selección del color del borde basado en la emoción.
 */
public class EditarPublicacionActivity extends BaseActivity {

    private EditText etTitulo, etDescripcion;
    private AutoCompleteTextView etUbicacion;
    private ArrayAdapter<String> adapterUbicacion;
    private Spinner spinnerTema, spinnerEmocion, spinnerPrivacidad;
    private Button btnGuardar, btnCancelar, btnSeleccionarAmigos;
    private View cardAnadirMedia;

    /**
     * Normalizes a label into the lowercase, accent-free form the API uses, so "Alegría" becomes
     * "alegria" and "Niño" becomes "nino". Null gives "", which matches no case in categoriaApi
     * and therefore maps to "otros".
     */
    private String apiEnum(String e) {
        if (e == null) return "";
        return e.toLowerCase(Locale.ROOT)
                .replace('á','a').replace('é','e').replace('í','i')
                .replace('ó','o').replace('ú','u').replace('ñ','n').trim();
    }
    /**
     * Maps a category label to one of six API values after normalizing it with apiEnum. Both
     * "Amistad" and "amigos" become "amigos", and any unlisted label, including null, falls back
     * to "otros". Loading and saving use this same mapping, so a stored value selects the first
     * spinner entry that maps to it.
     */
    private String categoriaApi(String c) {
        switch (apiEnum(c)) {
            case "familia": return "familia";
            case "amistad": case "amigos": return "amigos";
            case "pareja": return "pareja";
            case "trabajo": return "trabajo";
            case "deporte": return "deporte";
            default: return "otros";
        }
    }
    /**
     * Card framing the media area; its first child's background carries the emotion-colored border
     * drawn by cambiarColorPantalla.
     */
    private CardView cvFondoCamara;
    private ImageView ivVolver;
    /**
     * Emotion labels. Position 0 is a placeholder that guardarCambios rejects. Positions from 1
     * line up with FiltroPublicacionesPanel.EMOCIONES shifted by one, and coloresDiario is indexed
     * by the same position as these labels.
     */
    private String[] emocionesDiario;
    /**
     * Read from the "publicacion_id" extra, where -1 means absent and closes the screen; it is
     * narrowed to int for both API calls.
     */
    private long publicacionId;
    /**
     * Email stored under "correo_usuario" in "MemoryAppPrefs", empty when none is stored; used to
     * look up the local friend list.
     */
    private String correoUsuarioLogueado;

    // Grid de multimedia
    private androidx.recyclerview.widget.RecyclerView rvMultimedia;
    /**
     * Summary line under the media strip, hidden while listaMedia is empty.
     */
    private android.widget.TextView tvContadorMedia;

    // Fecha y privacidad originales (para no pisarlas al guardar)
    private String fechaOriginal;
    /**
     * Visibility of the loaded post, used by guardarCambios when there is no privacy spinner;
     * stays "public" until the load completes or when the post has none.
     */
    private String visibilidadOriginal = "public";

    /** Almacena las fotos/vídeos seleccionados (Base64, o URL si ya estaban subidos) */
    private final List<MediaItem> listaMedia = new java.util.ArrayList<>();

    /** Adaptador del RecyclerView de multimedia */
    private MediaAdapter mediaAdapter;

    /** Lanzador de selector múltiple de medios — acepta fotos y vídeos */
    private androidx.activity.result.ActivityResultLauncher<String[]> selectorMedia;

    // --- SECCIÓN DE AMIGOS SELECCIONADOS ---
    private androidx.recyclerview.widget.RecyclerView rvAmigosSeleccionados;
    private android.widget.LinearLayout llSeccionAmigos;
    /**
     * Created only when the friends RecyclerView exists in the layout, so callers check it for
     * null.
     */
    AmigosSeleccionadosAdapter adapterAmigos;
    /**
     * Friends picked in the dialog, matched by correo. The friends adapter displays this same list
     * instance, so in-place changes only need a notify call to appear.
     */
    private List<com.melsavio.memories.database.GestorBaseDatos.Usuario> amigosSeleccionados = new java.util.ArrayList<>();

    /**
     * Hashtags attached to the post. The LinkedHashSet drops duplicates and keeps insertion order,
     * which is the order guardarCambios appends them after the description.
     */
    private final LinkedHashSet<String> hashtagsEdicion = new LinkedHashSet<>();
    // Colores correspondientes a cada emoción (Blanco es predeterminado)
    private final String[] coloresDiario = {"#FFFFFF", "#ffde59", "#7ed957", "#ff66c4", "#ff3131", "#8c52ff", "#004aad"};

    /**
     * Inicialización de la vista, selectores y configuración de datos existentes.
     */
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_editar_publicacion);

        // Cargamos los nombres de las emociones y el usuario logueado
        emocionesDiario = getResources().getStringArray(R.array.emociones_diario);
        SharedPreferences preferencias = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        correoUsuarioLogueado = preferencias.getString("correo_usuario", "");

        // Order matters here. registerForActivityResult in configurarSelectores must run during
        // creation, before the activity starts. The media adapter, spinners and hashtag containers
        // must exist before cargarDatosPublicacion, whose callback selects spinner items, adds
        // chips and fills listaMedia.
        inicializarVistas();
        configurarSelectores();
        configurarRecyclerViewMedia();
        configurarSpinners();
        configurarAutocompletado();
        configurarHashtagsEditar();
        cargarDatosPublicacion();
        // Button wiring comes last because the media card launches selectorMedia, which is
        // assigned above.
        configurarBotones();
    }
    /**
     * Calcula si un color hex es oscuro usando luminancia ponderada (0.299, 0.587, 0.114).
     * Devuelve true si el color es lo suficientemente oscuro como para necesitar texto
     * blanco encima; false si es nulo, vacío o no se puede interpretar.
     */
    public static boolean esColorOscuro(String hexColor) {
        // Null or empty input counts as light, so callers fall back to black text.
        if (hexColor == null || hexColor.isEmpty()) return false;
        try {
            int color = Color.parseColor(hexColor);
            // Weighted channel sum scaled to 0..1. For "#ff3131": (0.299·255 + 0.587·49 +
            // 0.114·49)/255 ≈ 0.434, which is below 0.5 and so dark. "#FFFFFF" gives 1.0, which is
            // light.
            double luminancia = (0.299 * Color.red(color)
                    + 0.587 * Color.green(color)
                    + 0.114 * Color.blue(color)) / 255.0;
            return luminancia < 0.5;
        } catch (Exception e) {
            // Any string Color.parseColor rejects, such as "#12", lands here and is treated as
            // light.
            return false;
        }
    }

    /** Vincula los elementos del XML con el código */
    private void inicializarVistas() {
        // The friends section, media strip, counter and frame are null-checked elsewhere, so the
        // layout may omit them; the other views here are used directly.
        ivVolver = findViewById(R.id.iv_volver_editar);
        etTitulo = findViewById(R.id.etTitulo);
        etDescripcion = findViewById(R.id.etDescripcion);
        etUbicacion = findViewById(R.id.etUbicacion);
        spinnerTema = findViewById(R.id.spinnerTema);
        spinnerEmocion = findViewById(R.id.spinnerEmocion);
        spinnerPrivacidad = findViewById(R.id.spinnerPrivacidad);
        btnGuardar = findViewById(R.id.btnGuardar);
        btnCancelar  = findViewById(R.id.btnCancelar);
        btnSeleccionarAmigos = findViewById(R.id.btnSeleccionarAmigos);
        cardAnadirMedia = findViewById(R.id.cardAnadirMedia);
        llSeccionAmigos      = findViewById(R.id.llSeccionAmigos);
        rvAmigosSeleccionados = findViewById(R.id.rvAmigosSeleccionados);
        rvMultimedia         = findViewById(R.id.rvMultimedia);
        tvContadorMedia      = findViewById(R.id.tv_contador_media);
        cvFondoCamara        = findViewById(R.id.cv_fondo_camara);

        // The adapter wraps the amigosSeleccionados list itself, so the dialog's in-place edits
        // show after notifyDataSetChanged.
        if (rvAmigosSeleccionados != null) {
            adapterAmigos = new AmigosSeleccionadosAdapter(amigosSeleccionados);
            rvAmigosSeleccionados.setLayoutManager(new LinearLayoutManager(this));
            rvAmigosSeleccionados.setAdapter(adapterAmigos);
        }
    }

    // =========================================================================
    // SELECTOR DE MEDIOS
    // =========================================================================

    /**
     * Configura el ActivityResultLauncher para seleccionar fotos y vídeos.
     */
    private void configurarSelectores() {
        // ── Selector múltiple de imágenes y vídeos ─────────────────────────
        selectorMedia = registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments(),
                uris -> {
                    // A cancelled picker yields a null or empty list; returning early leaves the
                    // grid and counter untouched.
                    if (uris == null || uris.isEmpty()) return;
                    for (android.net.Uri uri : uris) {
                        // The content resolver's MIME type picks the branch. A null type, when the
                        // provider reports none, takes the image path.
                        String mime = getContentResolver().getType(uri);
                        boolean esVideo = mime != null && mime.startsWith("video");
                        if (esVideo) {
                            procesarVideo(uri);
                        } else {
                            procesarImagen(uri);
                        }
                    }
                    // One full refresh after every Uri is handled, because each appends at most
                    // one item and a failed one only shows a toast.
                    mediaAdapter.notifyDataSetChanged();
                    actualizarContadorMedia();
                }
        );
    }

    /** Decodifica una imagen desde un Uri y la añade a listaMedia */
    private void procesarImagen(android.net.Uri uri) {
        try {
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            // Decodes at full size in ARGB_8888; any size reduction is left to
            // AppUtils.bitmapToBase64Max5MB.
            opts.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
            android.graphics.Bitmap bitmap;
            // try-with-resources closes the stream once decoding ends, even when it throws.
            try (java.io.InputStream is = getContentResolver().openInputStream(uri)) {
                bitmap = android.graphics.BitmapFactory.decodeStream(is, null, opts);
            }
            String b64 = AppUtils.bitmapToBase64Max5MB(bitmap);
            // Frees the pixel memory at once; only the Base64 text and the Uri are kept in the
            // item.
            bitmap.recycle();
            listaMedia.add(new MediaItem(MediaItem.TIPO_IMAGEN, b64, uri));
        } catch (Exception e) {
            // A failure drops only this file; the picker loop continues with the remaining Uris.
            Toast.makeText(this, "Error al cargar imagen", Toast.LENGTH_SHORT).show();
        }
    }

    /** Lee los bytes de un vídeo y los guarda como Base64 en listaMedia */
    private void procesarVideo(android.net.Uri uri) {
        try {
            // Copies the whole file into memory 8 KB at a time. During encoding, both the byte
            // array and its Base64 text, about a third larger, are held at once.
            byte[] buffer = new byte[8192];
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            int n;
            try (java.io.InputStream is = getContentResolver().openInputStream(uri)) {
                while ((n = is.read(buffer)) != -1) baos.write(buffer, 0, n);
            }
            // Base64.DEFAULT inserts line breaks, so the text is slightly longer than 4/3 of the
            // bytes; guardarCambios strips whitespace later.
            String b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);
            listaMedia.add(new MediaItem(MediaItem.TIPO_VIDEO, b64, uri));
        } catch (Exception e) {
            Toast.makeText(this, "Error al cargar vídeo", Toast.LENGTH_SHORT).show();
        }
    }

    // =========================================================================
    // ADAPTADOR DEL GRID DE MEDIOS
    // =========================================================================

    private void configurarRecyclerViewMedia() {
        // Leaves mediaAdapter null when the layout has no media strip.
        if (rvMultimedia == null) return;
        mediaAdapter = new MediaAdapter(listaMedia);
        // Thumbnails scroll in a single horizontal row.
        rvMultimedia.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvMultimedia.setAdapter(mediaAdapter);
    }

    /** Actualiza el contador "3 fotos, 1 vídeo — 4.2 MB" */
    private void actualizarContadorMedia() {
        // Counts images and videos and sums their estimated sizes from getSizeBytes.
        if (tvContadorMedia == null) return;
        int imgs = 0, vids = 0;
        long totalBytes = 0;
        for (MediaItem m : listaMedia) {
            totalBytes += m.getSizeBytes();
            if (MediaItem.TIPO_IMAGEN.equals(m.tipo)) imgs++; else vids++;
        }
        // Example: one image plus one video whose Base64 has 1,398,104 characters gives 5,242,880
        // + 1,048,578 bytes. That is about 6.0 MB, shown as "1 foto, 1 vídeo — 6.0 MB"; the device
        // locale may print a comma.
        double totalMb = totalBytes / (1024.0 * 1024.0);
        // "s" is added for any count other than 1, so zero images reads "0 fotos". The video part
        // is left out entirely when there are no videos.
        String texto = imgs + " foto" + (imgs != 1 ? "s" : "") +
                (vids > 0 ? ", " + vids + " vídeo" + (vids == 1 ? "" : "s") : "") +
                String.format(java.util.Locale.getDefault(), " — %.1f MB", totalMb);
        tvContadorMedia.setText(texto);
        // The whole line is hidden when nothing is selected, whatever text was built.
        tvContadorMedia.setVisibility(listaMedia.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    /** Representa un elemento multimedia ya subido (URL) o recién seleccionado (Base64 y Uri) */
    static class MediaItem {
        static final String TIPO_IMAGEN = "imagen";
        static final String TIPO_VIDEO   = "video";

        String tipo;       // TIPO_IMAGEN o TIPO_VIDEO
        String base64;     // URL http (ya subido) o Base64 data (recién cargado)
        android.net.Uri uriOriginal; // Referencia original para miniatura de vídeo

        MediaItem(String tipo, String base64, android.net.Uri uri) {
            this.tipo = tipo;
            this.base64 = base64;
            this.uriOriginal = uri;
        }

        /** Estima el tamaño en bytes para el contador (simplificado) */
        long getSizeBytes() {
            // Every image counts as a flat 5 MB whatever its real size. A video counts as 3/4 of
            // its Base64 length, so 800,000 characters give 600,000 bytes, and null text counts as
            // 0.
            if (TIPO_IMAGEN.equals(tipo)) return 5 * 1024 * 1024; // conservador: 5 MB
            return base64 != null ? (long)(base64.length() * 0.75) : 0;
        }
    }

    /** RecyclerView.Adapter para el grid de miniaturas */
    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.VH> {

        /**
         * Holds the activity's listaMedia itself, not a copy, so removals here change what
         * guardarCambios sends.
         */
        private final java.util.List<MediaItem> lista;

        MediaAdapter(java.util.List<MediaItem> lista) { this.lista = lista; }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
            android.view.View v = android.view.LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_media_preview, parent, false);
            return new VH(v);
        }

        @SuppressLint("MissingInflatedId")
        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The item type decides between the image path, with no overlay, and the video path,
            // with placeholder, overlay and background frame.
            MediaItem item = lista.get(position);

            if (MediaItem.TIPO_IMAGEN.equals(item.tipo)) {
                // ── Imagen ──────────────────────────────────────────────────
                String src = item.base64;
                // A value starting with "http" is an already-uploaded image loaded by URL behind a
                // placeholder; anything else is treated as Base64 text.
                if (src != null && src.startsWith("http")) {
                    // Imagen remota (ya subida): cargar con Glide
                    Glide.with(holder.ivPreview.getContext())
                            .load(src)
                            .placeholder(R.drawable.placeholder_post)
                            .into(holder.ivPreview);
                } else {
                    // Imagen local en Base64: decodificar y mostrar
                    try {
                        // A decode error or non-Base64 text falls back to the placeholder image.
                        byte[] decoded = android.util.Base64.decode(src, android.util.Base64.DEFAULT);
                        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                        holder.ivPreview.setImageBitmap(bmp);
                    } catch (Exception e) {
                        holder.ivPreview.setImageResource(R.drawable.placeholder_post);
                    }
                }
                // The overlay is hidden explicitly because a recycled holder may previously have
                // shown a video.
                if (holder.ivPlayOverlay != null) holder.ivPlayOverlay.setVisibility(android.view.View.GONE);
            } else {
                // ── Vídeo ───────────────────────────────────────────────────
                holder.ivPreview.setImageResource(R.drawable.placeholder_post);
                // A video first shows the placeholder with the play overlay; a real frame replaces
                // it later if extraction succeeds.
                if (holder.ivPlayOverlay != null) holder.ivPlayOverlay.setVisibility(android.view.View.VISIBLE);

                // Extraer miniatura real del primer fotograma si tenemos el Uri original
                if (item.uriOriginal != null) {
                    // Frame extraction decodes the video, so it runs off the main thread. The
                    // bitmap is handed back with runOnUiThread because views may only be touched
                    // on the main thread.
                    // The frame is set only if the holder still shows this item when it arrives,
                    // and the retriever is released even when the video cannot be read.
                    new Thread(() -> {
                        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(EditarPublicacionActivity.this, item.uriOriginal);
                            android.graphics.Bitmap frame = retriever.getFrameAtTime(0);
                            if (frame != null) {
                                runOnUiThread(() -> {
                                    int p = holder.getAdapterPosition();
                                    if (p != RecyclerView.NO_POSITION && lista.get(p) == item) holder.ivPreview.setImageBitmap(frame);
                                });
                            }
                        } catch (Exception ignored) {
                        } finally {
                            try { retriever.release(); } catch (Exception ignored) {}
                        }
                    }).start();
                }
            }

            // Eliminar, salvo que sea el último elemento
            holder.ivEliminar.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind time, because
                // earlier removals shift positions without rebinding.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // At least one item must remain; with one left, the tap only shows a toast.
                if (lista.size() <= 1) {
                    android.widget.Toast.makeText(EditarPublicacionActivity.this,
                            "Deja al menos una foto o vídeo", android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                lista.remove(pos);
                notifyItemRemoved(pos);
                // Rebinds the items after the removed slot so their holders reflect the shifted
                // positions.
                notifyItemRangeChanged(pos, lista.size());
                actualizarContadorMedia();
            });
        }

        @Override public int getItemCount() { return lista.size(); }

        /**
         * Caches the three image views of item_media_preview; ivPlayOverlay may be absent, which
         * onBindViewHolder checks.
         */
        class VH extends RecyclerView.ViewHolder {
            android.widget.ImageView ivPreview, ivEliminar, ivPlayOverlay;
            VH(@NonNull android.view.View v) {
                super(v);
                ivPreview     = v.findViewById(R.id.iv_media_preview);
                ivEliminar    = v.findViewById(R.id.iv_media_eliminar);
                ivPlayOverlay = v.findViewById(R.id.iv_media_play_overlay);
            }
        }
    }

    /**
     * Configura los Spinners de Tema y Emoción. Uso de adaptadores personalizados
     * para mostrar el texto de las emociones con sus respectivos colores.
     */
    private void configurarSpinners() {
        // Adaptador para temas/categorías
        String[] categorias = getResources().getStringArray(R.array.array_emociones);
        // Categories come from R.array.array_emociones. Their positions must line up with
        // FiltroPublicacionesPanel.CATEGORIAS, since loading and saving both index that array by
        // spinner position.
        ArrayAdapter<String> adapterTema = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categorias);
        adapterTema.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTema.setAdapter(adapterTema);

        // Adaptador para emociones (con colores de texto)
        ArrayAdapter<String> adapterEmocion = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, emocionesDiario) {
            @NonNull @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTypeface(null, Typeface.BOLD);
                // The color is looked up by the label's position, so coloresDiario needs at least
                // as many entries as emocionesDiario.
                String hex = coloresDiario[position];
                // Color del texto en el campo seleccionado:
                // Blanco (#FFFFFF) -> texto oscuro del tema; cualquier otro color -> el propio color
                if (hex.equalsIgnoreCase("#FFFFFF")) {
                    // White text would vanish on a light field, so the white entry uses the
                    // theme's main text color instead.
                    tv.setTextColor(getResources().getColor(R.color.texto_principal, getTheme()));
                } else {
                    tv.setTextColor(Color.parseColor(hex));
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                // Rows are restyled on every call because the base adapter reuses row views.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextSize(18);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setPadding(40, 40, 40, 40);

                String hex = coloresDiario[position];
                // Fondo de la opción = color del texto
                tv.setBackgroundColor(Color.parseColor(hex));
                // Color del texto: blanco si el fondo es oscuro, negro si es claro
                tv.setTextColor(esColorOscuro(hex) ? Color.WHITE : Color.BLACK);
                return view;
            }
        };
        spinnerEmocion.setAdapter(adapterEmocion);

        // Listener para cambiar el color del borde al seleccionar otra emoción
        spinnerEmocion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also runs for programmatic selections, such as the one made when the post loads,
                // so the border follows the stored emotion.
                cambiarColorPantalla(coloresDiario[position]);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Privacidad; el bloque de amigos queda oculto
        if (spinnerPrivacidad != null) {
            // Starts with the option list from PrivacidadPublicacion.opciones(this, false).
            // poblarDesdePublicacionRemota swaps in the full array if the stored visibility's
            // position falls outside it.
            ponerOpcionesPrivacidad(PrivacidadPublicacion.opciones(this, false)); // hasta cargar la publicación
        }
        // The friends section stays hidden on this screen.
        if (llSeccionAmigos != null) llSeccionAmigos.setVisibility(View.GONE);
    }

    /** Carga textos en el spinner de privacidad. */
    private void ponerOpcionesPrivacidad(String[] opciones) {
        // Setting a fresh adapter resets the selection, so the caller must select again
        // afterwards, as poblarDesdePublicacionRemota does.
        ArrayAdapter<String> adapterPrivacidad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, opciones);
        adapterPrivacidad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrivacidad.setAdapter(adapterPrivacidad);
    }

    /** Carga los textos de la publicación desde la API remota y rellena el formulario. */
    private void cargarDatosPublicacion() {
        publicacionId = getIntent().getLongExtra("publicacion_id", -1);
        if (publicacionId == -1) { finish(); return; }

        // Retrofit on Android delivers these callbacks on the main thread, so the form can be
        // filled directly from them.
        ApiClient.getApi(this).publicacionDetalle((int) publicacionId)
                .enqueue(new Callback<PublicacionDetalleResponse>() {
                    @Override
                    public void onResponse(Call<PublicacionDetalleResponse> c, Response<PublicacionDetalleResponse> r) {
                        // A successful response with no data is handled like an error: the user is
                        // told and the screen closes, so nothing is saved against a missing post.
                        Publicacion p = r.body() != null ? r.body().data : null;
                        if (r.isSuccessful() && p != null) {
                            poblarDesdePublicacionRemota(p);
                        } else {
                            Toast.makeText(EditarPublicacionActivity.this, "No se encontró la publicación", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<PublicacionDetalleResponse> c, Throwable t) {
                        // A network failure also closes the screen, since the form would otherwise
                        // stay empty.
                        Toast.makeText(EditarPublicacionActivity.this, "Sin conexión: no se pudo cargar la publicación.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /** Rellena el formulario con los datos de una {@link Publicacion} de la API. */
    private void poblarDesdePublicacionRemota(Publicacion p) {
        visibilidadOriginal = (p.visibility != null && !p.visibility.isEmpty()) ? p.visibility : "public";
        // The date is kept as loaded so saving resends it unchanged.
        fechaOriginal       = p.fecha; // conservar la fecha original, el usuario no la cambia

        // Desparsear título y descripción del campo compuesto
        String contenido = p.contenido != null ? p.contenido : "";
        // Title and body are split out of one stored content string; guardarCambios joins them
        // back with AppUtils.combinarContenido.
        String tit  = AppUtils.tituloDeContenido(contenido);
        String desc = AppUtils.cuerpoDeContenido(contenido);
        etTitulo.setText(tit);

        // Extraer hashtags de la descripción
        etDescripcion.setText(AppUtils.stripHashtags(desc));
        hashtagsEdicion.clear();
        hashtagsEdicion.addAll(AppUtils.extractHashtags(desc));
        LinearLayout llPropios = findViewById(R.id.ll_hashtags_editar_propios);
        if (llPropios != null) {
            // Old chips are cleared so a repeated load does not duplicate them.
            llPropios.removeAllViews();
            float d = getResources().getDisplayMetrics().density;
            for (String tag : hashtagsEdicion) {
                llPropios.addView(crearChipPropioEditar(tag, d, llPropios));
            }
        }

        // Sincronizar la emoción en el Spinner (la API usa enums en minúsculas)
        if (p.emocion != null) {
            // Por posición con las claves en español: las etiquetas cambian con el idioma
            for (int i = 1; i < emocionesDiario.length; i++) {
                // Label i matches EMOCIONES[i-1] because position 0 is the placeholder, and keys
                // are compared after apiEnum. With no match the spinner stays on the placeholder,
                // and saving then asks for an emotion.
                if (apiEnum(com.melsavio.memories.utils.FiltroPublicacionesPanel.EMOCIONES[i - 1]).equals(p.emocion)) {
                    spinnerEmocion.setSelection(i);
                    break;
                }
            }
        }

        // Sincronizar la categoría (la API usa minúsculas: familia/amigos/pareja/trabajo/deporte/otros)
        if (p.categoria != null && spinnerTema.getAdapter() != null) {
            // The first index whose category maps to the stored value wins; with no match the
            // spinner keeps its current position.
            for (int i = 0; i < spinnerTema.getAdapter().getCount(); i++) {
                String item = com.melsavio.memories.utils.FiltroPublicacionesPanel.CATEGORIAS[i];
                if (categoriaApi(item).equals(p.categoria)) {
                    spinnerTema.setSelection(i);
                    break;
                }
            }
        }

        // Privacidad: si la posición no cabe en las opciones actuales, se cargan todas
        if (spinnerPrivacidad != null) {
            int pos = PrivacidadPublicacion.posicion(visibilidadOriginal);
            if (pos >= spinnerPrivacidad.getCount()) ponerOpcionesPrivacidad(getResources().getStringArray(R.array.opciones_privacidad));
            // Selection is applied after any adapter swap, since a new adapter resets it.
            spinnerPrivacidad.setSelection(pos);
        }

        // Cargar imágenes en el cuadro de previsualización
        listaMedia.clear();
        // When the post has an images list, each non-empty URL becomes an item without a Uri and
        // urlfoto_url is ignored. The single urlfoto_url is used only when images is null or
        // empty.
        if (p.images != null && !p.images.isEmpty()) {
            for (com.melsavio.memories.data.remote.model.PublicacionImagen img : p.images) {
                if (img != null && img.url != null && !img.url.isEmpty()) {
                    // Imagen ya subida: se muestra por su URL
                    listaMedia.add(new MediaItem(MediaItem.TIPO_IMAGEN, img.url, null));
                }
            }
        } else if (p.urlfoto_url != null && !p.urlfoto_url.isEmpty()) {
            listaMedia.add(new MediaItem(MediaItem.TIPO_IMAGEN, p.urlfoto_url, null));
        }

        // Refreshes the strip once all items are in, then recounts.
        if (mediaAdapter != null) mediaAdapter.notifyDataSetChanged();
        actualizarContadorMedia();
    }

    /** Configura los clics de los botones de la pantalla */
    private void configurarBotones() {
        // Back and Cancel both finish without calling setResult, so the caller gets
        // RESULT_CANCELED.
        ivVolver.setOnClickListener(v -> finish());
        btnCancelar.setOnClickListener(v -> finish());

        // "Añadir foto o vídeo" → lanza el selector múltiple
        if (cardAnadirMedia != null) {
            // The picker is limited to images and videos; its results arrive in selectorMedia's
            // callback.
            cardAnadirMedia.setOnClickListener(v ->
                    selectorMedia.launch(new String[]{"image/*", "video/*"}));
        }

        // Seleccionar amigos
        if (btnSeleccionarAmigos != null) {
            btnSeleccionarAmigos.setOnClickListener(v -> mostrarDialogoSeleccionAmigos());
        }

        btnGuardar.setOnClickListener(v -> guardarCambios());
    }

    /** Muestra el diálogo para elegir qué amigos podrán ver la publicación */
    private void mostrarDialogoSeleccionAmigos() {
        GestorBaseDatos db = new GestorBaseDatos(this);
        // The friend list comes from the local GestorBaseDatos for the logged-in email, not from
        // the remote API.
        List<GestorBaseDatos.Usuario> todosLosAmigos = db.obtenerAmigos(correoUsuarioLogueado);

        // With no friends the dialog is not shown at all.
        if (todosLosAmigos.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_tienes_amigos), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] nombres  = new String[todosLosAmigos.size()];
        boolean[] seleccionados = new boolean[todosLosAmigos.size()];
        for (int i = 0; i < todosLosAmigos.size(); i++) {
            GestorBaseDatos.Usuario a = todosLosAmigos.get(i);
            // Each entry is shown as name plus surnames.
            nombres[i] = a.nombre + " " + a.apellidos;
            // Preseleccionar si ya estaba en la lista
            for (GestorBaseDatos.Usuario sel : amigosSeleccionados) {
                // Preselection compares by correo, so already chosen friends stay ticked even when
                // the lists hold different Usuario objects.
                if (sel.correo.equals(a.correo)) { seleccionados[i] = true; break; }
            }
        }

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.seleccionar_amigos_ver_publicacion)
                .setMultiChoiceItems(nombres, seleccionados, (dialog, which, isChecked) -> {
                    // Each tick adds or removes a friend in amigosSeleccionados immediately.
                    // Accept only refreshes the adapter, and Cancel closes without undoing these
                    // edits.
                    if (isChecked) {
                        amigosSeleccionados.add(todosLosAmigos.get(which));
                    } else {
                        // Removal by correo drops every entry with that email.
                        amigosSeleccionados.removeIf(u -> u.correo.equals(todosLosAmigos.get(which).correo));
                    }
                })
                .setPositiveButton(R.string.aceptar, (d, id) -> {
                    if (adapterAmigos != null) adapterAmigos.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }

    /** Actualiza la publicación existente en la API remota. */
    private void guardarCambios() {
        String titulo = etTitulo.getText().toString().trim();
        String descBase = etDescripcion.getText().toString().trim();
        // Example: description "Día de playa" with #viaje and #amor gives "Día de playa #viaje
        // #amor"; an empty description gives just "#viaje #amor".
        String descripcion = hashtagsEdicion.isEmpty() ? descBase
                : descBase.isEmpty() ? String.join(" ", hashtagsEdicion)
                : descBase + " " + String.join(" ", hashtagsEdicion);

        if (titulo.isEmpty()) {
            etTitulo.setError("Escribe un título");
            etTitulo.requestFocus();
            return;
        }

        // Position 0 is the placeholder emotion; this check also keeps the index minus one used
        // below from going negative.
        if (spinnerEmocion.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Por favor, selecciona una emoción válida.", Toast.LENGTH_SHORT).show();
            return;
        }

        // contenido = título + descripción
        String contenido = AppUtils.combinarContenido(titulo, descripcion);
        // An empty combined content is rejected like an empty title.
        if (contenido.isEmpty()) { etTitulo.setError("Escribe un título"); etTitulo.requestFocus(); return; }
        // Content is cut to its first 200 characters, which can drop the end of the description
        // and any appended hashtags.
        if (contenido.length() > 200) contenido = contenido.substring(0, 200);

        CrearPublicacionRequest req = new CrearPublicacionRequest();
        req.contenido  = contenido;
        // The loaded date is kept; today's date in yyyy-MM-dd is used only when the post had none.
        req.fecha      = (fechaOriginal != null && !fechaOriginal.isEmpty()) ? fechaOriginal
                : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        // The spinner position minus one gives the EMOCIONES key, normalized with apiEnum just as
        // when loading.
        req.emocion    = apiEnum(com.melsavio.memories.utils.FiltroPublicacionesPanel.EMOCIONES[spinnerEmocion.getSelectedItemPosition() - 1]);
        req.categoria  = categoriaApi(com.melsavio.memories.utils.FiltroPublicacionesPanel.CATEGORIAS[spinnerTema.getSelectedItemPosition()]);
        // The spinner position is turned into a value by PrivacidadPublicacion.valor, the
        // counterpart of the posicion call used when loading.
        req.visibility = spinnerPrivacidad != null
                ? PrivacidadPublicacion.valor(spinnerPrivacidad.getSelectedItemPosition())
                : ((visibilidadOriginal != null && !visibilidadOriginal.isEmpty()) ? visibilidadOriginal : "public");
        // Todas las fotos que quedan, en orden -> images (la lista completa sustituye a la
        // anterior, así las borradas se quitan); la primera es además urlfoto. Las ya subidas van
        // por su URL. Como al publicar, solo se envían imágenes.
        for (MediaItem m : listaMedia) {
            // Videos and items with empty text are skipped, so only images reach the request.
            if (MediaItem.TIPO_IMAGEN.equals(m.tipo) && m.base64 != null && !m.base64.isEmpty()) {
                // URLs are sent as they are. Base64 text gets a JPEG data-URI prefix and has all
                // whitespace, including line breaks, removed.
                String dataUri = m.base64.startsWith("http") ? m.base64
                        : "data:image/jpeg;base64," + m.base64.replaceAll("\\s", "");
                // The first image also becomes urlfoto. For [uploaded A, new B] the result is
                // urlfoto A and images [A, data URI of B].
                if (req.images == null) { req.urlfoto = dataUri; req.images = new java.util.ArrayList<>(); }
                req.images.add(dataUri);
            }
        }
        // Solo quedan vídeos: sin imágenes el servidor conservaría las fotos borradas.
        if (req.images == null && !listaMedia.isEmpty()) {
            // Reached only when listaMedia has items but none is an image; an empty listaMedia
            // proceeds with images left null.
            Toast.makeText(this, "Añade al menos una imagen (los vídeos no se publican aún)", Toast.LENGTH_SHORT).show();
            return;
        }

        // The toast shows before the request is queued; the callbacks report the outcome.
        Toast.makeText(this, "Guardando…", Toast.LENGTH_SHORT).show();
        ApiClient.getApi(this).publicacionUpdate((int) publicacionId, req).enqueue(new Callback<Publicacion>() {
            @Override
            public void onResponse(Call<Publicacion> c, Response<Publicacion> r) {
                // RESULT_OK tells the caller that the post changed.
                if (r.isSuccessful()) {
                    Toast.makeText(EditarPublicacionActivity.this, "Publicación actualizada", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else if (r.code() == 404 || r.code() == 405) {
                    // El backend aún no expone el update; avisamos.
                    Toast.makeText(EditarPublicacionActivity.this, "El servidor no permite editar todavía (falta el endpoint).", Toast.LENGTH_LONG).show();
                } else if (r.code() == 422) {
                    // For a 422 response, the server's "message" field is shown when the error
                    // body parses; otherwise this generic text is used.
                    String msg = "No se pudo guardar (revisa los datos).";
                    try {
                        if (r.errorBody() != null) {
                            JSONObject o = new JSONObject(r.errorBody().string());
                            if (o.has("message")) msg = o.getString("message");
                        }
                    } catch (Exception ignored) {}
                    Toast.makeText(EditarPublicacionActivity.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    // Any other status shows its numeric code, and the screen stays open so the
                    // user can retry.
                    Toast.makeText(EditarPublicacionActivity.this, "Error al guardar (" + r.code() + ")", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<Publicacion> c, Throwable t) {
                Toast.makeText(EditarPublicacionActivity.this, "Sin conexión. No se pudo guardar.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Cambia el color del borde del cuadro de la cámara según la emoción seleccionada.
     * Se realiza una lógica especial: si la emoción es blanca, el borde desaparece.
     */
    private void cambiarColorPantalla(String hexColor) {
        if (cvFondoCamara != null) {
            // Creamos un fondo con bordes redondeados para el cuadro
            GradientDrawable gd = new GradientDrawable();
            // Corners follow the card radius so the border matches its outline.
            gd.setCornerRadius(cvFondoCamara.getRadius());
            gd.setColor(Color.TRANSPARENT); // Interior siempre transparente

            // Si la emoción elegida es blanca, no dibujamos ningún borde
            if (!hexColor.equalsIgnoreCase("#FFFFFF")) {
                // 6 dp converted to pixels, for example 18 px at density 3.0.
                int grosor = (int) (6 * getResources().getDisplayMetrics().density);
                gd.setStroke(grosor, Color.parseColor(hexColor));
            } else {
                // The white emotion gets a zero-width stroke, so no border shows.
                gd.setStroke(0, Color.TRANSPARENT);
            }

            // Aplicamos el diseño al cuadro interior
            if (cvFondoCamara.getChildCount() > 0) {
                // The border is drawn on the card's first child because the card itself is made
                // transparent below.
                cvFondoCamara.getChildAt(0).setBackground(gd);
            }

            // Aseguramos que el contenedor CardView sea invisible
            cvFondoCamara.setCardBackgroundColor(Color.TRANSPARENT);
            // Removing the elevation removes the card's shadow, so only the child's border is
            // visible.
            cvFondoCamara.setCardElevation(0);
        }
    }

    /**
     * The pending debounced search, replaced on each text change.
     */
    private Runnable runnableBusqueda;
    /**
     * Runs on the main looper. The delayed runnable starts on the UI thread and then spawns its
     * own worker thread for the request.
     */
    private Handler handlerBusqueda = new Handler(Looper.getMainLooper());
    /**
     * Backing list for the initial empty adapter; search results go into new adapters instead.
     */
    private List<String> listaSugerencias = new java.util.ArrayList<>();
    /**
     * Queries Nominatim for up to five places matching query and shows their display_name values
     * in the location drop-down.
     */
    private void buscarEnNominatim(String query) {
        // Usamos un Thread para no bloquear la interfaz de usuario
        new Thread(() -> {
            try {
                // Construimos la URL con el formato que pide Nominatim
                String urlStr = "https://nominatim.openstreetmap.org/search?q=" +
                        URLEncoder.encode(query, "UTF-8") +
                        "&format=json&limit=5";

                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Sends a User-Agent header with each query; connect and read each time out after
                // 10 seconds.
                conn.setRequestProperty("User-Agent", "MemoriesApp");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Leemos la respuesta
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which keeps the JSON valid because line
                // breaks in JSON are only whitespace.
                try (java.util.Scanner scanner = new java.util.Scanner(conn.getInputStream())) {
                    while (scanner.hasNext()) {
                        response.append(scanner.nextLine());
                    }
                } finally {
                    conn.disconnect();
                }

                // Procesamos el JSON
                JSONArray json = new JSONArray(response.toString());
                List<String> resultados = new java.util.ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(i);
                    resultados.add(obj.getString("display_name"));
                }

                // Actualizamos la interfaz en el hilo principal
                runOnUiThread(() -> {
                    // A new adapter is built per result set on the UI thread, because views may
                    // only be touched there.
                    adapterUbicacion = new ArrayAdapter<>(
                            EditarPublicacionActivity.this,
                            android.R.layout.simple_dropdown_item_1line,
                            new java.util.ArrayList<>(resultados)
                    );
                    etUbicacion.setAdapter(adapterUbicacion);
                    // Posting defers showDropDown until after the adapter change is processed.
                    etUbicacion.post(() -> etUbicacion.showDropDown());
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    private void configurarAutocompletado() {
        // The drop-down opens on focus and on tap, so existing suggestions appear without typing.
        etUbicacion.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                etUbicacion.showDropDown(); // Enseña la lista apenas toca el cuadro de texto
            }
        });

        etUbicacion.setOnClickListener(v -> {
            etUbicacion.showDropDown(); // Asegura que se vea si ya estaba seleccionado
        });

        // Inicializar con lista vacía
        listaSugerencias = new java.util.ArrayList<>();

        adapterUbicacion = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                listaSugerencias
        );
        etUbicacion.setAdapter(adapterUbicacion);

        // A threshold of 1 lets the widget filter from the first character, while network searches
        // only start at three.
        etUbicacion.setThreshold(1);
        etUbicacion.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change cancels any search still waiting, so a request starts only after a
                // 500 ms pause with at least three characters. Typing "Madrid" quickly sends one
                // query for "Madrid" instead of four.
                handlerBusqueda.removeCallbacksAndMessages(null);

                if (s.length() >= 3) { // Empezamos a buscar desde 3 letras
                    runnableBusqueda = () -> buscarEnNominatim(s.toString());
                    handlerBusqueda.postDelayed(runnableBusqueda, 500); // 500ms de retardo
                }
            }
        });
    }
    // ═══════════════════════════════════════════════════════════════
    //  GESTIÓN DE HASHTAGS EN LA PANTALLA DE EDICIÓN
    // ═══════════════════════════════════════════════════════════════

    private void configurarHashtagsEditar() {
        LinearLayout llSugerencias = findViewById(R.id.ll_hashtags_editar_sugerencias);
        LinearLayout llPropios     = findViewById(R.id.ll_hashtags_editar_propios);
        EditText etNuevo           = findViewById(R.id.et_hashtag_editar);
        TextView btnAnadir         = findViewById(R.id.btn_anadir_hashtag_editar);

        // Without both chip containers, neither the suggestions nor the add button are wired.
        if (llSugerencias == null || llPropios == null) return;

        float d = getResources().getDisplayMetrics().density;

        String[] sugerencias = {
            "#recuerdo", "#familia", "#amistad", "#pareja", "#viaje",
            "#felicidad", "#trabajo", "#logro", "#naturaleza", "#amor",
            "#cumpleaños", "#celebración", "#nostalgia", "#aventura",
            "#hogar", "#deporte", "#ocio", "#gratitud", "#crecimiento", "#vida"
        };

        for (String tag : sugerencias) {
            // Each suggestion chip takes its initial style from hashtagsEdicion as it is when the
            // chip is built.
            llSugerencias.addView(crearChipSugerenciaEditar(tag, d));
        }

        if (btnAnadir != null && etNuevo != null) {
            btnAnadir.setOnClickListener(v -> {
                String texto = etNuevo.getText().toString().trim();
                if (texto.isEmpty()) return;
                // "viaje" becomes "#viaje", and "#viaje" is kept as typed. Matching is
                // case-sensitive, so "#Viaje" and "#viaje" are distinct tags.
                String tagNuevo = texto.startsWith("#") ? texto : "#" + texto;
                // A duplicate only clears the input; no second chip is added.
                if (hashtagsEdicion.contains(tagNuevo)) { etNuevo.setText(""); return; }
                hashtagsEdicion.add(tagNuevo);
                llPropios.addView(crearChipPropioEditar(tagNuevo, d, llPropios));
                etNuevo.setText("");
                android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard after a tag is added.
                if (imm != null) imm.hideSoftInputFromWindow(etNuevo.getWindowToken(), 0);
            });
        }
    }

    /**
     * Builds a toggle chip for a suggested tag. Tapping adds the tag to hashtagsEdicion or removes
     * it, then restyles the chip.
     */
    private TextView crearChipSugerenciaEditar(String tag, float d) {
        final int colorOn  = Color.parseColor("#018FB8");
        final int colorOff = Color.parseColor("#F0F0F0");
        final int borde    = Color.parseColor("#CCCCCC");

        TextView chip = new TextView(this);
        chip.setText(tag);
        chip.setTextSize(12);
        chip.setPadding((int)(10*d), (int)(5*d), (int)(10*d), (int)(5*d));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int)(3*d), (int)(2*d), (int)(3*d), (int)(2*d));
        chip.setLayoutParams(lp);
        aplicarEstadoChipEditar(chip, hashtagsEdicion.contains(tag), colorOn, colorOff, borde, d);

        chip.setOnClickListener(v -> {
            // The new state is the opposite of current membership, so the set stays the single
            // source of truth.
            boolean ahora = !hashtagsEdicion.contains(tag);
            if (ahora) hashtagsEdicion.add(tag); else hashtagsEdicion.remove(tag);
            aplicarEstadoChipEditar(chip, ahora, colorOn, colorOff, borde, d);
        });
        return chip;
    }

    /**
     * Builds a removable pill for a tag held in hashtagsEdicion. Tapping anywhere on the row
     * removes the tag from the set and the row from llPropios.
     */
    private LinearLayout crearChipPropioEditar(String tag, float d, LinearLayout llPropios) {
        final int colorOn = Color.parseColor("#018FB8");

        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int)(3*d), (int)(2*d), (int)(3*d), (int)(2*d));
        fila.setLayoutParams(lp);

        GradientDrawable gd = new GradientDrawable();
        // A 20 dp radius rounds the short ends into a pill shape.
        gd.setCornerRadius((int)(20 * d));
        gd.setColor(colorOn);
        fila.setBackground(gd);
        fila.setPadding((int)(10*d), (int)(5*d), (int)(8*d), (int)(5*d));

        TextView tvTag = new TextView(this);
        tvTag.setText(tag);
        tvTag.setTextSize(12);
        tvTag.setTextColor(Color.WHITE);
        fila.addView(tvTag);

        TextView tvX = new TextView(this);
        tvX.setText("  ×");
        tvX.setTextSize(13);
        // The cross is drawn in translucent white, since the color string carries an alpha
        // component.
        tvX.setTextColor(Color.parseColor("#CCFFFFFF"));
        fila.addView(tvX);

        fila.setOnClickListener(v -> {
            hashtagsEdicion.remove(tag);
            llPropios.removeView(fila);
        });
        return fila;
    }

    /**
     * A selected chip gets the on fill, no stroke and white text; an unselected one gets the off
     * fill, a 1 dp border and grey text.
     */
    private void aplicarEstadoChipEditar(TextView chip, boolean sel, int on, int off, int borde, float d) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius((int)(20 * d));
        if (sel) { gd.setColor(on); gd.setStroke(0, Color.TRANSPARENT); chip.setTextColor(Color.WHITE); }
        else      { gd.setColor(off); gd.setStroke((int)(1*d), borde); chip.setTextColor(Color.parseColor("#555555")); }
        chip.setBackground(gd);
    }

}
