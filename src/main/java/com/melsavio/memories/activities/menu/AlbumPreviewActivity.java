/*
 * Loads the signed-in user's publications from the backend, filters them by date range, year and
 * the filter panel, and shows them as a thumbnail grid where the user picks which ones go into an
 * album. The chosen format decides the output. PDF draws a paginated document with a cover, an
 * index and one page per publication, then saves it to Downloads. VIDEO hands the publications to
 * VideoAlbumTask along with a phrase and a music choice for each one. FOTOS opens
 * CollageEditorActivity. Positions in todasPubs are the shared key for seleccionados,
 * frasesPorPub, musicaPorPub and indicesOrdenados, so every rebuild of todasPubs has to remap or
 * reset those structures together. onCreate binds the views, configures the controls and filters,
 * then calls cargarYMostrarImagenes, which fetches once and calls itself again when the response
 * arrives.
 */
package com.melsavio.memories.activities.menu;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.premium.PremiumActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.ApiService;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.data.remote.model.LegacyRequest;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.PublicacionListResponse;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.EmotionHelper;
import com.melsavio.memories.utils.FiltroPublicacionesPanel;
import com.melsavio.memories.utils.MusicaVideo;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Seleccionar fotos del álbum → Elegir formato (PDF / Video / Fotos)
 * → Generar (PDF, vídeo o collage) / Vista previa → Guardar en Descargas
 */
public class AlbumPreviewActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate and configurarPanel. The mode falls back to "PERIODO"
     * when EXTRA_MODO is absent, and the dates and year fall back to 0, which later code reads as
     * "no bound".
     */
    public static final String EXTRA_MODO           = "preview_modo";
    public static final String EXTRA_FECHA_INICIO   = "preview_inicio";
    public static final String EXTRA_FECHA_FIN      = "preview_fin";
    public static final String EXTRA_ANIO           = "preview_anio";
    public static final String EXTRA_HASHTAGS       = "preview_hashtags";
    public static final String EXTRA_EMOCIONES      = "preview_emociones";
    public static final String EXTRA_CATEGORIAS     = "preview_categorias";
    public static final String EXTRA_BUSQUEDA       = "preview_busqueda";
    public static final String EXTRA_FAVORITOS      = "preview_favoritos";
    public static final String EXTRA_ALBUM_ID       = "preview_album_id";
    public static final String EXTRA_ALBUM_NOMBRE   = "preview_album_nombre";

    /**
     * Holds one FrameLayout cell per entry of todasPubs. mostrarGrid clears it and rebuilds it on
     * every refilter.
     */
    private GridLayout      glGrid;
    private TextView        tvSelInfo;

    /**
     * Container the filter panel builds itself into. If the layout lacks it, configurarPanel
     * returns early and filtroPanel stays null, so cargarYMostrarImagenes applies only the date
     * range.
     */
    private LinearLayout    llContenedorFiltros;
    private TextInputEditText etNombre;
    private LinearLayout    llDuracionVideo;
    private TextView        tvDuracionLabel;
    /**
     * Progress v maps to v + 1 seconds per image. Free users get the bar disabled at the fixed 3
     * s.
     */
    private SeekBar         seekDuracion;
    private SeekBar         seekDuracionFrase;
    private TextView        tvDuracionFraseLabel;
    /**
     * Album id from the launching intent, or -1 when the intent carries none.
     */
    private long      albumId            = -1L;

    // ── Caché de bitmaps del grid — se recicla en onDestroy ──────────────────
    private final List<Bitmap> thumbsBitmaps = new ArrayList<>();

    // ── Música de fondo ──────────────────────────────────────────────────────
    private TextView tvMusicaSel;
    private TextView tvMusicaPlay;
    /**
     * Global background music for the video. Any section with no entry in musicaPorPub falls back
     * to this value, so null here means silence for those sections too.
     */
    private MusicaVideo.Seleccion musicaSel = null;   // null = sin música

    // ── Editor de frases por publicación ─────────────────────────────────────
    private LinearLayout ll_frases_editor;
    /**
     * Phrase editor views, filled by mostrarPasoFrase. The editor only becomes visible in VIDEO
     * format with a non-empty selection.
     */
    private TextView tvFrasePaso;
    private TextView tvFraseContador;
    private TextView tvFraseEmocion;
    private TextView tvFraseCategoria;
    private TextView tvFraseAuto;
    private EditText etFrasePersonalizada;
    private TextView btnFraseAnterior;
    private TextView btnFraseSiguiente;

    /**
     * Shows the music choice of the section currently open in the phrase editor, that is the
     * publication at idxPubActual.
     */
    private TextView         tvMusicaSeccion;
    private TextView         tvMusicaSeccionPlay;
    /**
     * Three states per key. Key absent means use the global musicaSel. Key present with null means
     * explicit silence. Key present with a Seleccion means that track. Keys are positions in
     * todasPubs, not publication ids, so a rebuild of todasPubs moves them with their publication.
     */
    private final Map<Integer, MusicaVideo.Seleccion> musicaPorPub = new HashMap<>();  // idxPub → Seleccion (null=silencio, ausente=usar global)

    // ── Controles de reproducción ────────────────────────────────────────────
    private MediaPlayer   previewMp;
    /**
     * Written by the preview thread once its AudioTrack exists. pararPreviewMusica reads it on the
     * UI thread so it can flush and stop the track while a write is blocked.
     */
    private AudioTrack    previewTrack;
    /**
     * The generation thread compares itself with this field after building the audio.
     * pararPreviewMusica sets it to null, so a thread that was already stopped stays silent even
     * if a newer preview has cleared previewParar.
     */
    private volatile Thread previewHilo;
    /**
     * Stop flag polled by the PCM write loop and by the MediaPlayer prepared listener. It is
     * volatile because the UI thread sets it and a background thread reads it.
     */
    private volatile boolean previewParar     = false;
    /**
     * Decides whether the play buttons start or stop a preview. Only fijarBotonPreview changes it,
     * so the state and the button labels stay in step.
     */
    private boolean       previewSonando   = false;

    // Mapa idxPub → frase personalizada
    private final Map<Integer, String>   frasesPorPub  = new HashMap<>();
    // Índices ordenados de selección actual (posiciones en todasPubs)
    private final List<Integer>          indicesOrdenados = new ArrayList<>();
    /**
     * Index into indicesOrdenados, not into todasPubs. Step 0 is the selected publication with the
     * lowest grid position.
     */
    private int  pasoFraseActual = 0;
    /**
     * Set while code writes into etFrasePersonalizada itself, so the TextWatcher neither stores
     * the loaded text as a new phrase nor recurses while truncating.
     */
    private boolean ignorarWatcher = false;

    /**
     * Stops any music preview so audio does not keep playing after the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        pararPreviewMusica();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the preview before recycling thumbnails, so a running preview thread sees
        // previewParar and its track is flushed.
        pararPreviewMusica();
        // Only bitmaps decoded locally for grid cells are tracked here; images loaded through
        // Glide are not in this list.
        for (Bitmap b : thumbsBitmaps) {
            if (b != null && !b.isRecycled()) b.recycle();
        }
        thumbsBitmaps.clear();
        super.onDestroy();
    }

    // ── Filtros ───────────────────────────────────────────────────────────────
    private FiltroPublicacionesPanel filtroPanel;

    // ── Datos ─────────────────────────────────────────────────────────────────
    private String correo;
    /**
     * Album mode from the intent. etiquetaModo turns it into a default title, and guardarLegado
     * maps it to the backend legacy type.
     */
    private String modo;
    /**
     * Range bounds in epoch milliseconds; 0 means that side of the range is open.
     */
    private long   fechaInicioMs, fechaFinMs;
    /**
     * Calendar year filter; 0 means none. It is only used when no start date is set.
     */
    private int    anio;

    /**
     * Visible, filtered publications in grid order. Their positions are the keys of seleccionados,
     * frasesPorPub, musicaPorPub and indicesOrdenados.
     */
    private List<GestorBaseDatos.Publicacion> todasPubs = new ArrayList<>();
    /**
     * Unfiltered list of the current user's publications from the backend. Each refilter reads
     * from here without another network call.
     */
    private final List<GestorBaseDatos.Publicacion> cachePubs = new ArrayList<>();
    /**
     * Becomes true after the first response or failure. From then on cargarYMostrarImagenes
     * filters in memory instead of fetching.
     */
    private boolean datosListos = false;

    /**
     * Selected grid positions. A HashSet has no order, so every consumer copies it and sorts
     * before building album order.
     */
    private Set<Integer> seleccionados = new HashSet<>();  // posiciones seleccionadas

    // Formato elegido: "PDF", "VIDEO", "FOTOS"
    private String formatoActual = "PDF";
    /**
     * Defaults are 3 s per image and 2 s per phrase card, the same values forced for free users in
     * configurarControles.
     */
    private int    segundosPorImagen       = 3;
    private int    segundosDeFrase         = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setup step runs inside this try. Any Throwable, including a NullPointerException
        // from a missing view, is logged, shown as a toast, and ends the activity instead of
        // crashing it.
        try {
        setContentView(R.layout.act_album_preview);
        aplicarInsetTop(R.id.cl_header_preview);

        Intent i = getIntent();
        // getStringExtra is called twice; when the extra is null the mode becomes "PERIODO", which
        // etiquetaModo labels "Recuerdos".
        modo          = i.getStringExtra(EXTRA_MODO) != null ? i.getStringExtra(EXTRA_MODO) : "PERIODO";
        fechaInicioMs = i.getLongExtra(EXTRA_FECHA_INICIO, 0L);
        fechaFinMs    = i.getLongExtra(EXTRA_FECHA_FIN, 0L);
        anio          = i.getIntExtra(EXTRA_ANIO, 0);

        albumId    = i.getLongExtra(EXTRA_ALBUM_ID, -1L);

        // The email stored at login, or "" if none. The PDF uses it for the footer username, and
        // it is passed to the video task and the collage editor.
        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        correo  = prefs.getString("correo_usuario", "");

        // The order matters. configurarControles needs etNombre and the seek bars bound first, and
        // cargarYMostrarImagenes runs last because it reads filtroPanel and fills glGrid.
        enlazarVistas();
        configurarControles(i.getStringExtra(EXTRA_ALBUM_NOMBRE));
        configurarPanel(i);
        // The first call only starts the remote fetch; the grid appears when the callback calls
        // this method again.
        cargarYMostrarImagenes();
        } catch (Throwable e) {
            // Registra el error y cierra la pantalla de forma controlada.
            Log.e("MiLegado", "Error abriendo la vista previa del álbum", e);
            Toast.makeText(this,
                    "No se pudo abrir la vista previa.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // VISTAS
    // ─────────────────────────────────────────────────────────────────────────
    private void enlazarVistas() {
        glGrid              = findViewById(R.id.gl_preview_grid);
        tvSelInfo           = findViewById(R.id.tv_seleccion_info);

        llContenedorFiltros = findViewById(R.id.ll_filtro_hashtag_preview);
        etNombre            = findViewById(R.id.et_nombre_album);
        llDuracionVideo     = findViewById(R.id.ll_duracion_video);
        tvDuracionLabel     = findViewById(R.id.tv_duracion_label);
        seekDuracion        = findViewById(R.id.seek_duracion);
        seekDuracionFrase   = findViewById(R.id.seek_duracion_frase);
        tvDuracionFraseLabel= findViewById(R.id.tv_duracion_frase_label);

        // The music views are optional in the layout, so listeners are attached only when the view
        // exists.
        tvMusicaSel = findViewById(R.id.tv_musica_seleccion);
        if (tvMusicaSel != null) {
            tvMusicaSel.setOnClickListener(v -> mostrarSelectorMusica());
            // Sets the initial label; musicaSel is still null here, so it reads as no music.
            actualizarLabelMusica();
        }

        tvMusicaPlay = findViewById(R.id.btn_musica_play);
        if (tvMusicaPlay != null) {
            tvMusicaPlay.setOnClickListener(v -> alternarPreviewMusica());
        }

        // Editor de frases
        ll_frases_editor      = findViewById(R.id.ll_frases_editor);
        tvFrasePaso           = findViewById(R.id.tv_frase_paso);
        tvFraseContador       = findViewById(R.id.tv_frase_contador);
        tvFraseEmocion        = findViewById(R.id.tv_frase_emocion);
        tvFraseCategoria      = findViewById(R.id.tv_frase_categoria);
        tvFraseAuto           = findViewById(R.id.tv_frase_auto);
        etFrasePersonalizada  = findViewById(R.id.et_frase_personalizada);
        btnFraseAnterior      = findViewById(R.id.btn_frase_anterior);
        btnFraseSiguiente     = findViewById(R.id.btn_frase_siguiente);

        // Section music controls act on idxPubActual, which mostrarPasoFrase sets, so they do
        // nothing useful before the editor shows a step.
        tvMusicaSeccion     = findViewById(R.id.tv_musica_seccion);
        tvMusicaSeccionPlay = findViewById(R.id.btn_musica_seccion_play);
        if (tvMusicaSeccion != null)
            tvMusicaSeccion.setOnClickListener(v -> mostrarSelectorMusicaSeccion());
        if (tvMusicaSeccionPlay != null)
            tvMusicaSeccionPlay.setOnClickListener(v -> alternarPreviewSeccion());

        // Attaches the phrase TextWatcher and navigation listeners exactly once, after the editor
        // views are bound.
        configurarEditorFrases();

        // These three views are assumed present; a null here would throw inside onCreate's try and
        // close the screen.
        findViewById(R.id.iv_back_preview).setOnClickListener(v -> finish());
        findViewById(R.id.btn_generar_preview).setOnClickListener(v -> generarAlbum());
        findViewById(R.id.btn_vista_previa).setOnClickListener(v -> mostrarVistaPrevia());
    }

    private void configurarControles(String nombreInicial) {
        // Nombre: predefinido o «[Etiqueta] [mes año]»
        if (nombreInicial != null && !nombreInicial.isEmpty()) {
            etNombre.setText(nombreInicial);
        } else {
            etNombre.setText(etiquetaModo(modo) + " · "
                    + new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(new Date()));
        }

        // ── Formatos: PDF y VIDEO siempre; FOTOS solo para Premium ───────────
        boolean esPremiumLegado = PremiumLimits.esPremium(this);

        // Botón PDF (siempre disponible)
        configBtnFormato(R.id.btn_formato_pdf, R.id.tv_lbl_pdf, "PDF");
        // Botón Video
        configBtnFormato(R.id.btn_formato_video, R.id.tv_lbl_video, "VIDEO");
        // Botón Fotos
        configBtnFormato(R.id.btn_formato_fotos, R.id.tv_lbl_fotos, "FOTOS");

        // Selecting PDF first colours the three buttons and hides the duration controls before the
        // free-plan changes below are applied.
        seleccionarFormato("PDF");

        // Free plan: the Fotos button is dimmed, its click shows the premium dialog, and both
        // durations are pinned.
        if (!esPremiumLegado) {
            // Bloquear FOTOS y marcar VIDEO como versión Free
            View btnFotos  = findViewById(R.id.btn_formato_fotos);
            TextView tvLblVideo = findViewById(R.id.tv_lbl_video);
            TextView tvLblFotos = findViewById(R.id.tv_lbl_fotos);
            if (btnFotos != null) { btnFotos.setAlpha(0.35f);
                // Replaces the seleccionarFormato listener set just above, so a free user cannot
                // switch to FOTOS.
                btnFotos.setOnClickListener(v -> mostrarDialogoFormatoPremium("Fotos")); }
            if (tvLblVideo != null) tvLblVideo.setText("VIDEO (Free)");
            if (tvLblFotos != null) tvLblFotos.setText("FOTOS 🔒");
            // Forzar duraciones fijas para Free
            segundosPorImagen = 3;
            segundosDeFrase   = 2;
            if (seekDuracion        != null) seekDuracion.setEnabled(false);
            if (seekDuracionFrase   != null) seekDuracionFrase.setEnabled(false);
            if (tvDuracionLabel     != null) tvDuracionLabel.setText(getString(R.string.preview_duracion_img_libre));
            if (tvDuracionFraseLabel!= null) tvDuracionFraseLabel.setText(getString(R.string.preview_duracion_frase_libre));
        }

        seekDuracion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
                // Progress starts at 0, so the minimum is 1 s; progress 4 gives 5 s per image.
                segundosPorImagen = v + 1; // mínimo 1s
                tvDuracionLabel.setText(getString(R.string.preview_duracion_img_seg, segundosPorImagen));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        seekDuracionFrase.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
                // Same offset as the image slider; progress 1 gives a 2 s phrase card.
                segundosDeFrase = v + 1; // mínimo 1s
                tvDuracionFraseLabel.setText(getString(R.string.preview_duracion_frase_seg, segundosDeFrase));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
    }

    /**
     * Binds the button's click to seleccionarFormato with the given format string; only the button
     * view is looked up.
     */
    private void configBtnFormato(int btnId, int labelId, String formato) {
        View btn = findViewById(btnId);
        btn.setOnClickListener(v -> seleccionarFormato(formato));
    }

    /**
     * Shown when a free user taps Fotos; the positive button opens PremiumActivity and the
     * negative one just closes.
     */
    private void mostrarDialogoFormatoPremium(String formato) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Formato " + formato + " solo Premium")
                .setMessage("Plan Free: solo puedes exportar tus recuerdos en PDF.\n\n"
                        + "Hazte Premium para desbloquear los formatos Vídeo y Fotos.")
                .setNegativeButton("Entendido", null)
                .setPositiveButton("Hazte Premium",
                        (d, w) -> startActivity(new Intent(this, PremiumActivity.class)))
                .show();
    }

    /**
     * Stores the format, recolours all three buttons so exactly one looks active, and shows the
     * duration controls only for VIDEO.
     */
    private void seleccionarFormato(String fmt) {
        formatoActual = fmt;
        // Actualizar fondos de botones
        int activeBg   = Color.parseColor("#E0F5FF");
        int inactiveBg = Color.parseColor("#F5F5F5");
        actualizarBgFormato(R.id.btn_formato_pdf,   R.id.tv_lbl_pdf,   "PDF".equals(fmt),   activeBg, inactiveBg);
        actualizarBgFormato(R.id.btn_formato_video, R.id.tv_lbl_video, "VIDEO".equals(fmt), activeBg, inactiveBg);
        actualizarBgFormato(R.id.btn_formato_fotos, R.id.tv_lbl_fotos, "FOTOS".equals(fmt), activeBg, inactiveBg);
        // Mostrar/ocultar slider de duración para video
        llDuracionVideo.setVisibility("VIDEO".equals(fmt) ? View.VISIBLE : View.GONE);
        // Inicializar editor de frases al elegir Vídeo
        if ("VIDEO".equals(fmt)) inicializarEditorFrases();
    }

    /**
     * Active buttons get the light blue background and brand-coloured label, inactive ones grey. A
     * missing label is tolerated, but a missing button is not.
     */
    private void actualizarBgFormato(int btnId, int labelId, boolean activo, int activeBg, int inactiveBg) {
        View btn = findViewById(btnId);
        TextView lbl = findViewById(labelId);
        btn.setBackgroundColor(activo ? activeBg : inactiveBg);
        if (lbl != null) lbl.setTextColor(Color.parseColor(activo ? "#018FB8" : "#888888"));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PANEL DE FILTROS
    // ─────────────────────────────────────────────────────────────────────────
    private void configurarPanel(Intent intent) {
        // Without the container the panel is never built, and cargarYMostrarImagenes treats
        // filtroPanel == null as "no panel filters".
        if (llContenedorFiltros == null) return;

        // El panel empieza abierto para que los filtros queden visibles y editables.
        llContenedorFiltros.setVisibility(android.view.View.VISIBLE);

        // The panel gets its own database helper, the email, and a callback to
        // cargarYMostrarImagenes, so every change in the panel refilters cachePubs.
        GestorBaseDatos dbPanel = new GestorBaseDatos(this);
        filtroPanel = new FiltroPublicacionesPanel(
                this, dbPanel, correo,
                this::cargarYMostrarImagenes);

        // Pre-cargar filtros desde el Intent
        ArrayList<String> tags = intent.getStringArrayListExtra(EXTRA_HASHTAGS);
        // Filters from the intent are copied into the panel before construir, so the built UI
        // starts with them already applied.
        if (tags != null) filtroPanel.hashtags.addAll(tags);
        ArrayList<String> emociones = intent.getStringArrayListExtra(EXTRA_EMOCIONES);
        if (emociones != null) filtroPanel.emociones.addAll(emociones);
        ArrayList<String> cats = intent.getStringArrayListExtra(EXTRA_CATEGORIAS);
        if (cats != null) filtroPanel.categorias.addAll(cats);
        // busqueda is null when the extra is absent; favourites default to false.
        filtroPanel.busqueda     = intent.getStringExtra(EXTRA_BUSQUEDA);
        filtroPanel.soloFavoritos = intent.getBooleanExtra(EXTRA_FAVORITOS, false);
        // construir builds the panel views, then sincronizarEstado brings them in line with the
        // pre-loaded values.
        filtroPanel.construir(llContenedorFiltros);
        filtroPanel.sincronizarEstado();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CARGAR IMÁGENES
    // ─────────────────────────────────────────────────────────────────────────
    private void cargarYMostrarImagenes() {
        // On the first call the data is not there yet, so this only starts the fetch.
        if (!datosListos) {
            // Primera llamada: cargar desde el backend.
            cargarDatosRemotos();
            // The fetch callback sets datosListos and calls this method again, which then takes
            // the filtering path.
            return;
        }

        // Filtrado por rango de fechas (in-memory) + filtros del panel.
        Date desde = (fechaInicioMs > 0) ? new Date(fechaInicioMs) : null;
        Date hasta = (fechaFinMs > 0) ? new Date(fechaFinMs) : null;
        // A year is used only when no start date exists. For anio 2020 the range becomes 1 Jan
        // 2020 00:00:00 to 31 Dec 2020 23:59:59, replacing any end date that was set.
        if (desde == null && anio > 0) {
            desde = fechaParaAnio(anio, true);
            hasta = fechaParaAnio(anio, false);
        }

        // Rebuilding the list resets the selection. Phrases and section music, stored by position,
        // move with their publication to its new position, and are dropped if it no longer shows.
        List<GestorBaseDatos.Publicacion> anteriores = new ArrayList<>(todasPubs);
        // The old list is copied first, so reubicar can still find which publication each old
        // position pointed to.
        todasPubs.clear();
        for (GestorBaseDatos.Publicacion p : cachePubs) {
            // Mostrar SOLO las publicaciones que tienen al menos una imagen,
            // tanto en el grid como en el álbum resultante.
            if (p.imagen == null || p.imagen.isEmpty()) continue;
            // Date range first, then the panel; a null panel accepts every publication.
            if (estaEnRango(p.fecha, desde, hasta)
                    && (filtroPanel == null || filtroPanel.cumple(p))) {
                todasPubs.add(p);
            }
        }
        // Phrases and section music are remapped after todasPubs is rebuilt and before the
        // selection is reset.
        reubicar(frasesPorPub, anteriores);
        reubicar(musicaPorPub, anteriores);

        // Pre-seleccionar las primeras 20
        seleccionados.clear();
        // Preselects the first 20 positions, or all of them when fewer. With 35 visible that is
        // 0..19; with 12 visible it is 0..11. Manual choices made before a refilter are discarded.
        int limite = Math.min(todasPubs.size(), 20);
        for (int i = 0; i < limite; i++) seleccionados.add(i);

        // The grid is drawn first; actualizarInfo then updates the count and, in VIDEO mode,
        // rebuilds the phrase steps for the new selection.
        mostrarGrid();
        actualizarInfo();
    }

    /** Moves entries keyed by position in anteriores to the same publication's position in todasPubs. */
    private <T> void reubicar(Map<Integer, T> porPosicion, List<GestorBaseDatos.Publicacion> anteriores) {
        // The entries are copied before clearing because keys are rewritten into the same map.
        Map<Integer, T> copia = new HashMap<>(porPosicion);
        porPosicion.clear();
        for (Map.Entry<Integer, T> e : copia.entrySet()) {
            // Keys outside the old list become -1 and are dropped. indexOf matches with equals, so
            // a publication is found at its new position only if it is still listed. Example: a
            // phrase on old key 3 whose publication now sits at position 1 moves to key 1; if that
            // publication was filtered out, the phrase is dropped.
            int nueva = e.getKey() >= 0 && e.getKey() < anteriores.size()
                    ? todasPubs.indexOf(anteriores.get(e.getKey())) : -1;
            if (nueva >= 0) porPosicion.put(nueva, e.getValue());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GRID
    // ─────────────────────────────────────────────────────────────────────────
    private void cargarDatosRemotos() {
        // The logged-in user id; only publications whose user_id matches are kept.
        int miId = new SessionManager(this).getUserId();
        ApiService api = ApiClient.getApi(this);
        // Asynchronous request; on Android, Retrofit delivers these callbacks on the main thread,
        // which is why they can touch views directly.
        api.publicaciones().enqueue(new Callback<PublicacionListResponse>() {
            @Override
            public void onResponse(Call<PublicacionListResponse> call,
                                   Response<PublicacionListResponse> response) {
                // Ignores responses that arrive after the activity has started finishing.
                if (isFinishing() || isDestroyed()) return;
                // The cache is cleared before checking success, so a non-successful response
                // leaves an empty grid.
                cachePubs.clear();
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    for (Publicacion pr : response.body().data) {
                        if (pr.user_id == miId) cachePubs.add(mapearPubAlbum(pr));
                    }
                }
                // Set before calling back in, so the call filters the cache instead of fetching
                // again.
                datosListos = true;
                cargarYMostrarImagenes();
            }
            @Override
            public void onFailure(Call<PublicacionListResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // On a network failure the cache keeps whatever it held, which is empty on the
                // first load, and the grid is drawn from it.
                datosListos = true;
                cargarYMostrarImagenes();
            }
        });
    }

    /** Convierte una Publicacion remota al modelo Publicacion usado por el grid
     *  y el generador de álbum.
     *
     *  Si la publicación tiene 2+ fotos, construye un mediaExtra JSON array
     *  con las fotos[1..N] para que PDF/vídeo puedan renderizar todas. */
    private GestorBaseDatos.Publicacion mapearPubAlbum(Publicacion pr) {
        // Author name, or "" when the response carries no user object.
        String autor = pr.user != null ? pr.user.nombreCompleto() : "";

        // Preferir la url de la primera imagen cuando exista (foto de portada).
        String img = "";
        // Cover preference is the first image's url, then urlfoto_url, otherwise "" — and an empty
        // imagen makes cargarYMostrarImagenes skip the publication.
        if (pr.images != null && !pr.images.isEmpty() && pr.images.get(0).url != null)
            img = pr.images.get(0).url;
        else if (pr.urlfoto_url != null)
            img = pr.urlfoto_url;

        // Fotos adicionales (posiciones 1..N) → mediaExtra JSON array
        String mediaExtra = null;
        // Images from index 1 onward go into a JSON array of objects with tipo "imagen" and the
        // url under the "base64" key. Three images give two objects; if every extra url is null,
        // mediaExtra stays null.
        if (pr.images != null && pr.images.size() > 1) {
            JSONArray arr = new JSONArray();
            for (int i = 1; i < pr.images.size(); i++) {
                if (pr.images.get(i).url != null) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("tipo", "imagen");
                        o.put("base64", pr.images.get(i).url);
                        arr.put(o);
                    } catch (JSONException ignored) {}
                }
            }
            if (arr.length() > 0) mediaExtra = arr.toString();
        }

        // Nulls in category, emotion, date and visibility become "", so the drawing code can call
        // string methods on them.
        return new GestorBaseDatos.Publicacion(
                pr.id, autor,
                AppUtils.tituloDeContenido(pr.contenido),
                AppUtils.cuerpoDeContenido(pr.contenido),
                img,
                pr.categoria != null ? pr.categoria : "",
                pr.emocion != null ? pr.emocion : "",
                pr.fecha != null ? pr.fecha : "",
                "",
                pr.visibility != null ? pr.visibility : "",
                "",
                mediaExtra
        );
    }

    /**
     * Rebuilds the whole grid from todasPubs, drawing each cell from the current state of
     * seleccionados.
     */
    private void mostrarGrid() {
        // Reciclar bitmaps del grid anterior antes de limpiarlos
        for (Bitmap b : thumbsBitmaps) {
            // Bitmaps from the previous grid are recycled before the views that show them are
            // removed and new ones decoded.
            if (b != null && !b.isRecycled()) b.recycle();
        }
        thumbsBitmaps.clear();
        glGrid.removeAllViews();
        // Three square cells per row: (screen width − 8 dp) / 3. On a 1080 px wide screen at
        // density 2.75, 8 dp is 22 px, giving (1080 − 22) / 3 = 352 px.
        int px = getResources().getDisplayMetrics().widthPixels;
        int cellSize = (px - dpToPx(8)) / 3;

        for (int idx = 0; idx < todasPubs.size(); idx++) {
            // A final copy of the position so the click lambda captures this cell's index.
            final int i = idx;
            GestorBaseDatos.Publicacion pub = todasPubs.get(idx);

            FrameLayout celda = new FrameLayout(this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width  = cellSize;
            lp.height = cellSize;
            lp.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
            celda.setLayoutParams(lp);

            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String src = pub.imagen;
            // Remote URLs load through Glide with a placeholder. Anything else is decoded locally
            // at up to 150 px and tracked for recycling.
            if (src != null && src.startsWith("http")) {
                Glide.with(this).load(src).centerCrop()
                        .placeholder(R.drawable.placeholder_post).into(iv);
            } else {
                // A failed decode returns null and the cell gets a plain dark background instead.
                Bitmap thumb = decodeThumbnail(src, 150);
                if (thumb != null) {
                    thumbsBitmaps.add(thumb);
                    iv.setImageBitmap(thumb);
                } else {
                    iv.setBackgroundColor(Color.parseColor("#263238"));
                }
            }
            celda.addView(iv);

            // Banda de emoción
            View emotionBand = new View(this);
            // A 4 dp strip along the bottom edge, coloured by the publication's emotion.
            FrameLayout.LayoutParams bandLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(4));
            bandLp.gravity = Gravity.BOTTOM;
            emotionBand.setLayoutParams(bandLp);
            emotionBand.setBackgroundColor(EmotionHelper.getColor(pub.emocion));
            celda.addView(emotionBand);

            // A full-cell overlay whose tint actualizarCelda sets: light blue when selected, dark
            // when not.
            View overlay = new View(this);
            overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            celda.addView(overlay);

            TextView tvCheck = new TextView(this);
            FrameLayout.LayoutParams checkLp = new FrameLayout.LayoutParams(dpToPx(24), dpToPx(24));
            checkLp.gravity = Gravity.TOP | Gravity.END;
            checkLp.setMargins(0, dpToPx(4), dpToPx(4), 0);
            tvCheck.setLayoutParams(checkLp);
            tvCheck.setGravity(Gravity.CENTER);
            tvCheck.setTextSize(14);
            celda.addView(tvCheck);
            // The initial look comes from seleccionados, so cells preselected by
            // cargarYMostrarImagenes show as checked.
            actualizarCelda(overlay, tvCheck, seleccionados.contains(i));

            // Badge con nº de fotos
            List<String> allImgs = AppUtils.getAllImages(pub);
            // Publications with more than one image get a count badge such as "3×" in the top-left
            // corner.
            if (allImgs.size() > 1) {
                TextView tvBadge = new TextView(this);
                FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                badgeLp.gravity = Gravity.TOP | Gravity.START;
                badgeLp.setMargins(dpToPx(4), dpToPx(4), 0, 0);
                tvBadge.setLayoutParams(badgeLp);
                tvBadge.setText(allImgs.size() + "×");
                tvBadge.setTextSize(9);
                tvBadge.setTextColor(Color.WHITE);
                tvBadge.setTypeface(null, Typeface.BOLD);
                tvBadge.setBackgroundColor(Color.parseColor("#BB000000"));
                tvBadge.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                celda.addView(tvBadge);
            }

            // Toggles the position. Set has no index-based remove, so i is boxed and removed by
            // value. The cell and the counter are updated in place without a rebuild.
            celda.setOnClickListener(v -> {
                if (seleccionados.contains(i)) seleccionados.remove(i);
                else                           seleccionados.add(i);
                actualizarCelda(overlay, tvCheck, seleccionados.contains(i));
                actualizarInfo();
            });

            glGrid.addView(celda);
        }
    }

    /**
     * Selected cells get a translucent blue tint and a check mark; unselected cells are darkened
     * and show no mark.
     */
    private void actualizarCelda(View overlay, TextView tvCheck, boolean seleccionado) {
        overlay.setBackgroundColor(seleccionado
                ? Color.parseColor("#40018FB8") : Color.parseColor("#88000000"));
        tvCheck.setText(seleccionado ? "✓" : "");
        tvCheck.setBackgroundColor(seleccionado
                ? Color.parseColor("#CC018FB8") : Color.TRANSPARENT);
        tvCheck.setTextColor(Color.WHITE);
    }

    /**
     * Shows "selected of total" counts. In VIDEO mode it also rebuilds the phrase steps, so
     * indicesOrdenados follows every selection change.
     */
    private void actualizarInfo() {
        tvSelInfo.setText(getString(R.string.preview_sel_info,
                seleccionados.size(), todasPubs.size()));
        if ("VIDEO".equals(formatoActual)) inicializarEditorFrases();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // EDITOR DE FRASES POR PUBLICACIÓN
    // ─────────────────────────────────────────────────────────────────────────
    private void configurarEditorFrases() {
        // Without the phrase field the editor is not wired at all.
        if (etFrasePersonalizada == null) return;

        etFrasePersonalizada.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable e) {
                // Skips text the code itself sets, whether a loaded phrase or a truncation.
                if (ignorarWatcher) return;
                String texto = e.toString();
                // Limitar a 10 palabras
                String[] palabras = texto.trim().isEmpty()
                    ? new String[0] : texto.trim().split("\\s+");
                // Keeps at most 10 words. Twelve words become the first ten joined by single
                // spaces, with the cursor moved to the end. Extra spaces collapse only when
                // truncation happens.
                if (palabras.length > 10) {
                    // setText fires this watcher again; the flag makes that nested call return at
                    // once.
                    ignorarWatcher = true;
                    String truncado = String.join(" ",
                        Arrays.copyOf(palabras, 10));
                    etFrasePersonalizada.setText(truncado);
                    etFrasePersonalizada.setSelection(truncado.length());
                    ignorarWatcher = false;
                    palabras = truncado.trim().split("\\s+");
                    texto = truncado;
                }
                // Blank text counts as 0 words even though splitting "" would give one element.
                int cuenta = texto.trim().isEmpty() ? 0 : palabras.length;
                if (tvFraseContador != null)
                    tvFraseContador.setText(
                        getString(R.string.preview_contador_palabras, cuenta));
                // Guardar en mapa
                if (!indicesOrdenados.isEmpty()
                        && pasoFraseActual < indicesOrdenados.size()) {
                    // Stored trimmed under the todasPubs position of the current step. Clearing
                    // the field stores "", so the key remains present.
                    int idxPub = indicesOrdenados.get(pasoFraseActual);
                    frasesPorPub.put(idxPub, texto.trim());
                }
            }
        });

        if (btnFraseAnterior != null)
            btnFraseAnterior.setOnClickListener(v -> navegarFrase(-1));
        if (btnFraseSiguiente != null)
            btnFraseSiguiente.setOnClickListener(v -> navegarFrase(1));
    }

    /**
     * Moves one step back or forward; moves past either end are ignored.
     */
    private void navegarFrase(int delta) {
        int nuevo = pasoFraseActual + delta;
        if (nuevo < 0 || nuevo >= indicesOrdenados.size()) return;
        pasoFraseActual = nuevo;
        mostrarPasoFrase(pasoFraseActual);
    }

    private void inicializarEditorFrases() {
        if (ll_frases_editor == null) return;
        // Hidden when there is nothing to annotate; indicesOrdenados and pasoFraseActual keep
        // their old values.
        if (todasPubs.isEmpty() || seleccionados.isEmpty()) {
            ll_frases_editor.setVisibility(View.GONE);
            return;
        }
        // Steps are rebuilt from the selection in ascending grid position, the same order
        // generarVideo uses for frases and musicas.
        indicesOrdenados.clear();
        indicesOrdenados.addAll(seleccionados);
        Collections.sort(indicesOrdenados);
        // Mantener la posición actual dentro de los límites
        pasoFraseActual = Math.min(pasoFraseActual, indicesOrdenados.size() - 1);
        // Clamps the step after the selection shrinks. At step 7 with 5 selected it becomes step
        // 4; the check for negative values covers an empty list.
        if (pasoFraseActual < 0) pasoFraseActual = 0;
        ll_frases_editor.setVisibility(View.VISIBLE);
        mostrarPasoFrase(pasoFraseActual);
    }

    private void mostrarPasoFrase(int paso) {
        if (indicesOrdenados.isEmpty() || ll_frases_editor == null) return;
        int total = indicesOrdenados.size();
        // Converts the step into a todasPubs position. The guard returns if that position no
        // longer exists.
        int idxPub = indicesOrdenados.get(paso);
        if (idxPub >= todasPubs.size()) return;
        GestorBaseDatos.Publicacion pub = todasPubs.get(idxPub);

        // Actualizar indicador de paso
        tvFrasePaso.setText(getString(R.string.preview_frase_paso, paso + 1, total));

        // Emoción y categoría
        String emocion  = pub.emocion != null ? pub.emocion : "—";
        // The category shown comes from pub.tema, with "—" as the placeholder for missing values.
        String categoria= pub.tema    != null ? pub.tema    : "—";
        String emoEmoji = EmotionHelper.getEmoji(emocion);
        String catEmoji = EmotionHelper.getCategoryEmoji(categoria);
        tvFraseEmocion.setText(emoEmoji + " " + emocion);
        tvFraseCategoria.setText(catEmoji + " " + categoria);

        // Color de la emoción en el chip
        int eColor = EmotionHelper.getColor(emocion);
        // The emotion chip is filled with the emotion colour and the category chip with light
        // grey, both with rounded corners.
        GradientDrawable gdEm = new GradientDrawable();
        gdEm.setCornerRadius(20f);
        gdEm.setColor(eColor);
        tvFraseEmocion.setBackground(gdEm);
        GradientDrawable gdCat = new GradientDrawable();
        gdCat.setCornerRadius(20f);
        gdCat.setColor(Color.parseColor("#E8E8E8"));
        tvFraseCategoria.setBackground(gdCat);

        // Frase automática
        String fraseAuto = EmotionHelper.getPhrase(emocion, categoria);
        // The automatic phrase is only displayed; the video task receives just the texts stored in
        // frasesPorPub.
        tvFraseAuto.setText(getString(R.string.preview_frase_auto, fraseAuto));

        // Frase guardada (vacía si aún no hay ninguna)
        ignorarWatcher = true;
        // Loads this step's saved phrase, or "" if there is none, with the watcher muted so
        // loading does not count as an edit.
        String existente = frasesPorPub.getOrDefault(idxPub, "");
        etFrasePersonalizada.setText(existente);
        etFrasePersonalizada.setSelection(existente.length());
        // Counts words the same way the watcher does, so the counter matches after navigation.
        int cuenta = existente.trim().isEmpty() ? 0
            : existente.trim().split("\\s+").length;
        tvFraseContador.setText(cuenta + " / 10 palabras");
        ignorarWatcher = false;

        // Navegación anterior/siguiente
        btnFraseAnterior.setAlpha(paso > 0 ? 1f : 0.3f);
        // The back and next buttons are dimmed and disabled at the first and last step.
        btnFraseAnterior.setEnabled(paso > 0);
        btnFraseSiguiente.setAlpha(paso < total - 1 ? 1f : 0.3f);
        btnFraseSiguiente.setEnabled(paso < total - 1);

        // Makes this publication the target of the section music controls, stops any preview of
        // the previous section, and refreshes the label.
        idxPubActual = idxPub;
        pararPreviewMusica();
        actualizarLabelMusicaSeccion();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MÚSICA POR SECCIÓN
    // ─────────────────────────────────────────────────────────────────────────
    private int idxPubActual = -1;   // índice real en todasPubs de la sección activa

    /**
     * Absent key shows general music, a present null shows silence, a URL shows "Enlace", and a
     * generated track shows its name.
     */
    private void actualizarLabelMusicaSeccion() {
        if (tvMusicaSeccion == null) return;
        // containsKey is needed because get returns null both for a missing key and for explicit
        // silence.
        if (!musicaPorPub.containsKey(idxPubActual)) {
            tvMusicaSeccion.setText("🎼 Música general  ▾");
        } else {
            MusicaVideo.Seleccion s = musicaPorPub.get(idxPubActual);
            if (s == null)            tvMusicaSeccion.setText("🔇 Silencio  ▾");
            else if (s.esUrl)         tvMusicaSeccion.setText("🔗 Enlace  ▾");
            else                      tvMusicaSeccion.setText(MusicaVideo.nombre(s.valor) + "  ▾");
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GENERAR ÁLBUM
    // ─────────────────────────────────────────────────────────────────────────
    private void generarAlbum() {
        // Nothing is generated or recorded on the backend with an empty selection.
        if (seleccionados.isEmpty()) {
            Toast.makeText(this, "Selecciona al menos una imagen", Toast.LENGTH_SHORT).show();
            return;
        }

        // A blank name falls back to the mode label, for example "Año Natural".
        String nombre = etNombre.getText() != null
                ? etNombre.getText().toString().trim() : "";
        if (nombre.isEmpty()) nombre = etiquetaModo(modo);

        // Sorting puts the album in grid order; positions past the end of todasPubs are skipped.
        List<Integer> ordenados = new ArrayList<>(seleccionados);
        Collections.sort(ordenados);
        List<GestorBaseDatos.Publicacion> pubsSeleccionadas = new ArrayList<>();
        for (int idx : ordenados) {
            if (idx < todasPubs.size()) pubsSeleccionadas.add(todasPubs.get(idx));
        }

        // Registrar el legado en el backend
        guardarLegado(nombre);

        // The legacy record is sent before generation, whatever the outcome of the generation.
        switch (formatoActual) {
            case "PDF":   generarPdfEmocional(nombre, pubsSeleccionadas); break;
            case "VIDEO": generarVideo(nombre, pubsSeleccionadas, ordenados); break;
            // FOTOS does not build a file here; it opens the collage editor with the selected
            // publications.
            case "FOTOS": abrirEditorCollage(pubsSeleccionadas); break;
        }
    }

    private void guardarLegado(String nombre) {
        // The mode is mapped to the backend type by AlbumesGuardadosActivity.
        String type = AlbumesGuardadosActivity.modoALegacyType(modo);
        String dFrom = null, dTo = null;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // ANO_NATURAL with a year sends the whole calendar year, so 2021 gives "2021-01-01" to
        // "2021-12-31". Other modes format the stored millis, and a 0 bound is sent as null.
        if ("ANO_NATURAL".equals(modo) && anio > 0) {
            dFrom = anio + "-01-01";
            dTo   = anio + "-12-31";
        } else {
            if (fechaInicioMs > 0) dFrom = fmt.format(new Date(fechaInicioMs));
            if (fechaFinMs    > 0) dTo   = fmt.format(new Date(fechaFinMs));
        }
        // Guardado en el backend; el resultado se ignora.
        ApiClient.getApi(this).legacySave(
                new LegacyRequest(type, nombre, dFrom, dTo)
        ).enqueue(new Callback<ResponseBody>() {
            // Both callbacks are empty; success or failure changes nothing on screen.
            @Override public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {}
            @Override public void onFailure(Call<ResponseBody> c, Throwable t) {}
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PDF emocional
    // ─────────────────────────────────────────────────────────────────────────
    private void generarPdfEmocional(String titulo, List<GestorBaseDatos.Publicacion> pubs) {
        // The footer username is the part of the email before the first '@', or the whole string
        // when there is no '@'.
        String username = correo.contains("@") ? correo.substring(0, correo.indexOf('@')) : correo;
        String copyright = "MemFeel © " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date());

        // A modal, non-cancellable spinner that the worker thread dismisses on the UI thread once
        // the file is written.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Generando álbum PDF");
        pd.setMessage("Preparando tus recuerdos…");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        // The whole document, including bitmap decoding, is built off the UI thread.
        new Thread(() -> {
            PdfDocument pdf = new PdfDocument();
            // A4 in PDF points. Page numbers count up with each startPage: the cover is 1, the
            // index 2, and publications start at 3.
            final int W = 595, H = 842;
            int pageNum = 1;
            final int COLOR_BRAND = Color.parseColor("#018FB8");

            // ── PORTADA (fondo oscuro degradado) ─────────────────────────────
            PdfDocument.Page coverPage = pdf.startPage(
                new PdfDocument.PageInfo.Builder(W, H, pageNum++).create());
            Canvas cv = coverPage.getCanvas();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A dark vertical gradient fills the cover; the shader is then cleared so later fills
            // use plain colours.
            p.setShader(new LinearGradient(0, 0, 0, H,
                Color.parseColor("#0A1E28"), Color.parseColor("#001428"), Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, W, H, p);
            p.setShader(null);
            // Bandas cabecera / pie
            p.setColor(COLOR_BRAND); cv.drawRect(0, 0, W, 10, p); cv.drawRect(0, H-10, W, H, p);
            // Banda tintada central
            p.setColor(Color.parseColor("#15018FB8"));
            // A translucent band behind the brand line, title, metadata and emotion row.
            cv.drawRect(0, 291, W, 551, p);
            // Sello
            p.setColor(Color.parseColor("#3DBDFB")); p.setTextSize(13);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            cv.drawText("MemFeel", 60, 321, p);
            p.setStrokeWidth(1); cv.drawLine(60, 339, 535, 339, p);
            // Título
            p.setColor(Color.WHITE); p.setTextSize(28);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // The title wraps between x 60 and 535 with 38-point line spacing, starting at
            // baseline 371.
            dibujarTextoMultilinea(cv, titulo, p, 60, 371, 535, 38);
            // Meta
            p.setColor(Color.parseColor("#99FFFFFF")); p.setTextSize(11);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            // For example "12 recuerdos · 01/03/2022 — 30/06/2022", using rangoDatesTexto.
            cv.drawText(pubs.size() + " recuerdos · " + rangoDatesTexto(), 60, 501, p);
            // Footer
            p.setColor(Color.parseColor("#55FFFFFF")); p.setTextSize(9);
            cv.drawText(username + "  ·  " + copyright, 60, 817, p);
            // Íconos de emociones
            dibujarCirculosEmociones(cv, pubs, 60, 531, 475);
            // dibujarCirculosEmociones draws one circle per distinct emotion along baseline 531
            // before the cover is closed.
            pdf.finishPage(coverPage);

            // ── ÍNDICE ────────────────────────────────────────────────────────
            PdfDocument.Page indexPage = pdf.startPage(
                new PdfDocument.PageInfo.Builder(W, H, pageNum++).create());
            // The index lists every publication on a single page.
            Canvas ic = indexPage.getCanvas();
            Paint ip = new Paint(Paint.ANTI_ALIAS_FLAG);
            ip.setColor(Color.parseColor("#F8FAFB")); ic.drawRect(0, 0, W, H, ip);
            // Cabecera azul
            ip.setColor(COLOR_BRAND); ic.drawRect(0, 0, W, 50, ip);
            ip.setColor(Color.WHITE); ip.setTextSize(16);
            ip.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            ic.drawText("Índice de recuerdos", 20, 33, ip);
            // Filas
            float iy = 80; ip.setTextSize(11);
            // Rows start at y 80 and step 22 points while y < 782, so rows fit at 80 through 762:
            // at most 32 entries. Later publications still get their own pages.
            for (int k = 0; k < pubs.size() && iy < H - 60; k++) {
                GestorBaseDatos.Publicacion pub = pubs.get(k);
                int eColor = EmotionHelper.getColor(pub.emocion);
                String emoji = EmotionHelper.getEmoji(pub.emocion);
                String catEmoji = EmotionHelper.getCategoryEmoji(pub.tema);
                // Círculo emoción
                ip.setColor(eColor); ic.drawCircle(30, iy - 4, 6, ip);
                // Número
                ip.setColor(Color.parseColor("#90A4AE"));
                ip.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                // The index number is k + 3 because publication pages follow the cover and the
                // index.
                ic.drawText(String.valueOf(k + 3), 50, iy, ip);
                // Título
                ip.setColor(Color.parseColor("#263238"));
                ip.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                String tit = pub.titulo != null && !pub.titulo.isEmpty() ? pub.titulo : "Sin título";
                // Titles longer than 50 characters are cut and end in "…".
                if (tit.length() > 50) tit = tit.substring(0, 50) + "…";
                ic.drawText(tit, 70, iy, ip);
                // Nº fotos si > 1
                List<String> imgList = AppUtils.getAllImages(pub);
                // The photo count appears only for multi-image publications, in a smaller size
                // that is reset to 11 afterwards.
                if (imgList.size() > 1) {
                    ip.setColor(Color.parseColor("#78909C")); ip.setTextSize(9);
                    ic.drawText(imgList.size() + " fotos", 340, iy, ip); ip.setTextSize(11);
                }
                // Emoción
                ip.setColor(eColor); ip.setTextSize(9.5f);
                ic.drawText(emoji + " " + (pub.emocion != null ? pub.emocion : ""), 390, iy, ip);
                ip.setColor(Color.parseColor("#78909C"));
                ic.drawText(catEmoji + " " + (pub.tema != null ? pub.tema : ""), 470, iy, ip);
                ip.setTextSize(11);
                // Línea separadora
                ip.setColor(Color.parseColor("#E0E0E0")); ip.setStrokeWidth(0.5f);
                // A thin grey rule 6 points under each row.
                ic.drawLine(20, iy + 6, W - 20, iy + 6, ip);
                iy += 22;
            }
            // The index page's footer is numbered 2.
            dibujarPieIndexado(ic, W, H, copyright, username, 2);
            pdf.finishPage(indexPage);

            // ── PÁGINAS POR PUBLICACIÓN ───────────────────────────────────────
            for (int pubIndex = 0; pubIndex < pubs.size(); pubIndex++) {
                GestorBaseDatos.Publicacion pub = pubs.get(pubIndex);
                List<String> imgB64List = AppUtils.getAllImages(pub);
                // Each image is decoded at up to 800 px. A failed decode adds null, which
                // drawFotoEnArea skips, but it still counts toward the layout chosen.
                List<Bitmap> bitmaps = new ArrayList<>();
                for (String b64 : imgB64List)
                    bitmaps.add(decodeBase64Bitmap(b64, 800));

                PdfDocument.Page pubPage = pdf.startPage(
                    new PdfDocument.PageInfo.Builder(W, H, pageNum++).create());
                Canvas pc = pubPage.getCanvas();
                Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
                // pageNum has already been incremented, so pageNum − 1 is this page's number.
                dibujarPaginaPublicacion(pc, pp, pub, bitmaps, W, H, copyright, username, pageNum - 1);
                // Decoded bitmaps are recycled after drawing, one publication at a time.
                for (Bitmap bmp : bitmaps) { if (bmp != null) bmp.recycle(); }
                pdf.finishPage(pubPage);
            }

            // The document is written first and closed afterwards. ok is false when MediaStore
            // returns no URI or writing throws an IOException.
            boolean ok = guardarPdfEnDescargas(pdf, titulo);
            pdf.close();
            // The result toast is posted only if the activity still exists.
            if (!isDestroyed()) runOnUiThread(() -> {
                pd.dismiss();
                if (ok) Toast.makeText(this, "¡PDF descargado en Descargas! ✓", Toast.LENGTH_LONG).show();
                else    Toast.makeText(this, "Error al guardar el PDF", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /** Página completa de una publicación: cabecera emocional + fotos + nota. */
    private void dibujarPaginaPublicacion(Canvas cv, Paint p,
            GestorBaseDatos.Publicacion pub, List<Bitmap> fotos,
            int W, int H, String copyright, String username, int pageNum) {

        // The emotion colour drives the header bar, the caption border and the first badge.
        int eColor = EmotionHelper.getColor(pub.emocion);
        String emoji    = EmotionHelper.getEmoji(pub.emocion);
        String catEmoji = EmotionHelper.getCategoryEmoji(pub.tema);

        // Fondo blanco
        p.setColor(Color.WHITE); cv.drawRect(0, 0, W, H, p);

        // ── Cabecera emocional (barra de color + emoji + título + fecha) ──
        int HEADER = 40;
        // A 40-point header bar with the emoji at x 10 and the title at x 40, both on baseline 28.
        p.setColor(eColor); cv.drawRect(0, 0, W, HEADER, p);
        p.setColor(Color.WHITE); p.setTextSize(20);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        cv.drawText(emoji, 10, 28, p);
        p.setTextSize(13);
        String tit = pub.titulo != null && !pub.titulo.isEmpty() ? pub.titulo : "Recuerdo";
        // Titles over 42 characters are cut so they do not run into the date.
        if (tit.length() > 42) tit = tit.substring(0, 42) + "…";
        cv.drawText(tit, 40, 28, p);
        // Shows the first 10 characters of the date, so "2023-05-14T10:00" prints "2023-05-14". It
        // is right-aligned, and the alignment is then reset for the later text.
        if (pub.fecha != null && pub.fecha.length() >= 10) {
            p.setTextSize(9); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            String fecha = pub.fecha.substring(0, 10);
            p.setTextAlign(Paint.Align.RIGHT);
            cv.drawText(fecha, W - 10, 28, p);
            p.setTextAlign(Paint.Align.LEFT);
        }

        // ── Caption box (badges + nota) ──────────────────────────────────────
        int CAPTION = 76;
        // The caption box sits just above the 24-point footer. For H 842 it spans 742 to 818.
        int captionTop = H - 24 - CAPTION;
        p.setColor(Color.parseColor("#F5F5F5"));
        cv.drawRect(0, captionTop, W, H - 24, p);
        // Borde superior con el color de la emoción
        p.setColor(eColor); p.setStrokeWidth(2);
        cv.drawLine(0, captionTop, W, captionTop, p);

        // Badge 1: emoción
        dibujarBadge(cv, emoji + " " + (pub.emocion != null ? pub.emocion : ""),
                     eColor, 16, captionTop + 18, 10);
        // Badge 2: categoría
        dibujarBadge(cv, catEmoji + " " + (pub.tema != null ? pub.tema : ""),
                     Color.parseColor("#546E7A"), 128, captionTop + 18, 10);
        // Ubicación si existe — en una sola línea (recortada), con emoji de pin
        if (pub.ubicacion != null && !pub.ubicacion.isEmpty()) {
            // Location is a single line cut at 58 characters, placed below the badges.
            p.setColor(Color.parseColor("#78909C")); p.setTextSize(8.5f);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            String loc = pub.ubicacion.length() > 58 ? pub.ubicacion.substring(0, 58) + "…" : pub.ubicacion;
            // The escape sequence is the surrogate pair for the pin emoji.
            cv.drawText("\uD83D\uDCCD " + loc, 16, captionTop + 36, p);
        }
        // Nota (descripción) — en cursiva, sin hashtags y recortada
        // para que no se salga de la caja.
        if (pub.descripcion != null && !pub.descripcion.isEmpty()) {
            // Hashtags are removed first; if nothing is left, no note is drawn.
            String desc = AppUtils.stripHashtags(pub.descripcion);
            if (!desc.isEmpty()) {
                // Cut at 115 characters, then wrapped with 11-point leading between x 16 and W −
                // 16.
                if (desc.length() > 115) desc = desc.substring(0, 115) + "…";
                p.setColor(Color.parseColor("#546E7A")); p.setTextSize(8f);
                p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                dibujarTextoMultilinea(cv, "\"" + desc + "\"",
                        p, 16, captionTop + 52, W - 16, 11);
            }
        }

        // Footer
        dibujarPieIndexado(cv, W, H, copyright, username, pageNum);

        // ── Fotos ──────────────────────────────────────────────────────────
        int PHOTO_TOP = HEADER + 6;
        // The photo area runs from 6 points below the header to 6 points above the caption. On A4
        // that is x 16..579 and y 46..736, so pw 563 and ph 690.
        int PHOTO_BOT = captionTop - 6;
        int PHOTO_L = 16, PHOTO_R = W - 16;
        int pw = PHOTO_R - PHOTO_L, ph = PHOTO_BOT - PHOTO_TOP;

        String ovTit  = pub.titulo != null ? pub.titulo : "";
        String ovDesc = pub.descripcion != null ? AppUtils.stripHashtags(pub.descripcion) : "";
        String ovUbic = pub.ubicacion != null ? pub.ubicacion : "";

        // n counts list entries, including nulls from failed decodes.
        int n = fotos.size();
        // With no images, the page keeps its header, caption and footer only.
        if (n <= 0) return;

        if (n == 1) {
            drawFotoConOverlay(cv, fotos.get(0), PHOTO_L, PHOTO_TOP, PHOTO_R, PHOTO_BOT, ovTit, ovDesc, ovUbic);
        } else if (n == 2) {
            // Two side-by-side photos with a 6-point gap. With pw 563, mid is 16 + 278 = 294 and
            // the second starts at 300.
            int mid = PHOTO_L + (pw - 6) / 2;
            drawFotoConOverlay(cv, fotos.get(0), PHOTO_L, PHOTO_TOP, mid, PHOTO_BOT, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(1), mid+6, PHOTO_TOP, PHOTO_R, PHOTO_BOT, ovTit, ovDesc, ovUbic);
        } else if (n == 3) {
            // One wide photo on top, using 55% of the height, and two below. With ph 690, topH is
            // 379 and the bottom row starts at 46 + 379 + 6 = 431.
            int topH = ph * 55 / 100, botY = PHOTO_TOP + topH + 6, mid = PHOTO_L + (pw-6)/2;
            drawFotoConOverlay(cv, fotos.get(0), PHOTO_L, PHOTO_TOP, PHOTO_R, PHOTO_TOP+topH, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(1), PHOTO_L, botY, mid, PHOTO_BOT, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(2), mid+6, botY, PHOTO_R, PHOTO_BOT, ovTit, ovDesc, ovUbic);
        } else if (n == 4) {
            // A 2×2 grid split at the vertical and horizontal midpoints, with 6-point gaps.
            int midV = PHOTO_TOP + (ph-6)/2, midH = PHOTO_L + (pw-6)/2;
            drawFotoConOverlay(cv, fotos.get(0), PHOTO_L, PHOTO_TOP, midH, midV, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(1), midH+6, PHOTO_TOP, PHOTO_R, midV, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(2), PHOTO_L, midV+6, midH, PHOTO_BOT, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(3), midH+6, midV+6, PHOTO_R, PHOTO_BOT, ovTit, ovDesc, ovUbic);
        } else if (n == 5) {
            // Two photos on the top row and three on the bottom. Each bottom cell is (563 − 12) /
            // 3 = 183 wide.
            int rowH = (ph-6)/2, row2Y = PHOTO_TOP + rowH + 6, midH = PHOTO_L + (pw-6)/2;
            int w3 = (pw-12)/3, x2 = PHOTO_L + w3 + 6, x3 = x2 + w3 + 6;
            drawFotoConOverlay(cv, fotos.get(0), PHOTO_L, PHOTO_TOP, midH, PHOTO_TOP+rowH, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(1), midH+6, PHOTO_TOP, PHOTO_R, PHOTO_TOP+rowH, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(2), PHOTO_L, row2Y, PHOTO_L+w3, PHOTO_BOT, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(3), x2, row2Y, x2+w3, PHOTO_BOT, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(4), x3, row2Y, PHOTO_R, PHOTO_BOT, ovTit, ovDesc, ovUbic);
        } else {
            // 6+ fotos: grid 3×2, muestra primeras 6
            int rowH = (ph-6)/2, row2Y = PHOTO_TOP + rowH + 6;
            int w3 = (pw-12)/3, x2 = PHOTO_L + w3 + 6, x3 = x2 + w3 + 6;
            drawFotoConOverlay(cv, fotos.get(0), PHOTO_L, PHOTO_TOP, PHOTO_L+w3, PHOTO_TOP+rowH, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(1), x2, PHOTO_TOP, x2+w3, PHOTO_TOP+rowH, ovTit, ovDesc, ovUbic);
            drawFotoConOverlay(cv, fotos.get(2), x3, PHOTO_TOP, PHOTO_R, PHOTO_TOP+rowH, ovTit, ovDesc, ovUbic);
            if (n > 3) drawFotoConOverlay(cv, fotos.get(3), PHOTO_L, row2Y, PHOTO_L+w3, PHOTO_BOT, ovTit, ovDesc, ovUbic);
            if (n > 4) drawFotoConOverlay(cv, fotos.get(4), x2, row2Y, x2+w3, PHOTO_BOT, ovTit, ovDesc, ovUbic);
            if (n > 5) drawFotoConOverlay(cv, fotos.get(5), x3, row2Y, PHOTO_R, PHOTO_BOT, ovTit, ovDesc, ovUbic);
            // For more than six photos, a white note such as "+3 fotos más" (for nine photos) is
            // drawn at the bottom-right of the last cell.
            if (n > 6) {
                Paint np = new Paint(Paint.ANTI_ALIAS_FLAG);
                np.setColor(Color.WHITE); np.setTextSize(9);
                np.setTextAlign(Paint.Align.RIGHT);
                cv.drawText("+" + (n-6) + " fotos más", W-16, PHOTO_BOT-4, np);
                np.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    /** Dibuja una foto centrada+scaled como CENTER-CROP con sombra sutil. */
    private void drawFotoEnArea(Canvas c, Bitmap bmp, int left, int top, int right, int bottom) {
        // Nothing is drawn for a null bitmap or an empty or inverted area.
        if (bmp == null || right <= left || bottom <= top) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float areaW = right - left, areaH = bottom - top;
        // Sombra sutil
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(Color.parseColor("#28000000"));
        // A translucent black rectangle offset by 3 points acts as a drop shadow.
        c.drawRect(left+3, top+3, right+3, bottom+3, shadow);
        // CENTER-CROP como object-fit: cover
        float scale = Math.max(areaW / bmp.getWidth(), areaH / bmp.getHeight());
        int sw = Math.max(1, (int)(bmp.getWidth()  * scale));
        int sh = Math.max(1, (int)(bmp.getHeight() * scale));
        float sx = left + (areaW - sw) / 2f;
        float sy = top  + (areaH - sh) / 2f;
        // Clipping is saved and restored, so the crop does not affect later drawing on the page.
        c.save(); c.clipRect(left, top, right, bottom);
        // A scaled copy is made for drawing and recycled right after; the caller still owns the
        // source bitmap.
        android.graphics.Bitmap scaled = Bitmap.createScaledBitmap(bmp, sw, sh, true);
        c.drawBitmap(scaled, sx, sy, p);
        scaled.recycle();
        c.restore();
    }

    /** Foto con overlay: barra de título arriba y descripción+ubicación abajo. */
    private void drawFotoConOverlay(Canvas c, Bitmap bmp, int l, int t, int r, int b,
                                    String titulo, String desc, String ubicacion) {
        // The photo is drawn first so the translucent bars sit on top of it.
        drawFotoEnArea(c, bmp, l, t, r, b);
        drawOverlayEnArea(c, l, t, r, b, titulo, desc, ubicacion);
    }

    /** Barras semitransparentes dentro de un área arbitraria (para PDF). */
    private void drawOverlayEnArea(Canvas c, int l, int t, int r, int b,
                                   String titulo, String desc, String ubicacion) {
        // Overlay sizes are proportional to the area's height, so small grid cells get smaller
        // bars and text.
        int aW = r - l, aH = b - t;
        if (aW <= 0 || aH <= 0) return;
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG), txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setTextAlign(Paint.Align.LEFT);

        // ── Barra título: fondo negro ~67%, ~22% de altura, texto blanco negrita ─
        if (titulo != null && !titulo.isEmpty()) {
            // The title bar is 22% of the height, at least 20. For aH 690 that is 151 with text
            // size max(8, 41.4) = 41.4.
            int bH = Math.max(20, aH * 22 / 100);
            bg.setColor(Color.argb(170, 0, 0, 0));
            c.drawRect(l, t, r, t + bH, bg);
            txt.setColor(Color.WHITE);
            txt.setTextSize(Math.max(8f, aH * 0.060f));
            txt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            String tit = titulo.length() > 36 ? titulo.substring(0, 36) + "…" : titulo;
            // Places the baseline so the text sits vertically centred in the bar.
            float ty = t + (bH + txt.getTextSize()) / 2f - txt.descent();
            c.drawText(tit, l + 8, ty, txt);
        }

        // ── Barra descripción + ubicación (abajo, fondo ~67 % opaco) ──────────
        boolean hasD = desc != null && !desc.isEmpty();
        boolean hasU = ubicacion != null && !ubicacion.isEmpty();
        if (hasD || hasU) {
            // Description text is 5% of the area height, at least 7.
            float ts = Math.max(7f, aH * 0.050f); // text size for description
            int lines = (hasD ? 1 : 0) + (hasU ? 1 : 0);
            // The bar fits one or two lines: lines × (ts + 6) + 8, at least 22. Both lines at aH
            // 690 give 2 × 40.5 + 8 = 89.
            int bH2 = Math.max(22, (int)(lines * (ts + 6) + 8));
            int bt = b - bH2;
            bg.setColor(Color.argb(170, 0, 0, 0));
            c.drawRect(l, bt, r, b, bg);
            // Lines are placed from the bottom up, location lowest and description above it, each
            // baseline raised by the descent.
            float ty = b - 6;
            if (hasU) {
                txt.setColor(Color.parseColor("#CCCCCC")); txt.setTextSize(ts * 0.85f);
                txt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                // Location is cut at 40 characters and the description at 52, so both stay on one
                // line.
                String ub = ubicacion.length() > 40 ? ubicacion.substring(0, 40) + "…" : ubicacion;
                ty -= txt.descent();
                c.drawText("📍 " + ub, l + 8, ty, txt);
                ty -= txt.getTextSize() + 4;
            }
            if (hasD) {
                txt.setColor(Color.WHITE); txt.setTextSize(ts);
                txt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                String d = desc.length() > 52 ? desc.substring(0, 52) + "…" : desc;
                ty -= txt.descent();
                c.drawText(d, l + 8, ty, txt);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // VÍDEO
    // ─────────────────────────────────────────────────────────────────────────
    private void generarVideo(String titulo, List<GestorBaseDatos.Publicacion> pubs, List<Integer> ordenados) {
        // ── Límite Free: máx. 30 s / 50 MB → recortamos a 6 recuerdos ────────
        boolean esPremiumVideo = PremiumLimits.esPremium(this);
        // Start from the full lists; only the free branch below narrows them.
        List<GestorBaseDatos.Publicacion> pubsUsadas = pubs;
        List<Integer> ordenadosUsados = ordenados;
        // Free plan keeps the first six publications. subList returns views of the sorted lists,
        // so 10 selected become positions 0..5 of ordenados.
        if (!esPremiumVideo && pubs.size() > 6) {
            pubsUsadas      = pubs.subList(0, 6);
            ordenadosUsados = ordenados.subList(0, 6);
            Toast.makeText(this,
                    "Plan Free: vídeo recortado a 30'' (primeros 6 recuerdos). Hazte Premium para vídeos de hasta 10 min.",
                    Toast.LENGTH_LONG).show();
        }

        // A horizontal bar with one step per publication; the dialog itself is handed to
        // VideoAlbumTask.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Generando vídeo");
        pd.setMessage(esPremiumVideo ? "Procesando imágenes…" : "Procesando vídeo Free (30''/50MB)…");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(pubsUsadas.size());
        pd.setCancelable(false);
        pd.show();

        // Alinear frases con las pubs seleccionadas
        List<String> frases = new ArrayList<>();
        // Phrases are aligned index by index with pubsUsadas. A position without a phrase
        // contributes "".
        for (int i = 0; i < ordenadosUsados.size(); i++) {
            int idx = ordenadosUsados.get(i);
            frases.add(frasesPorPub.getOrDefault(idx, ""));
        }

        // Música por sección — alinear con pubs seleccionadas
        List<MusicaVideo.Seleccion> musicas = new ArrayList<>();
        // Each section gets its own entry when present, which may be null for silence, or the
        // global musicaSel otherwise.
        for (int i = 0; i < ordenadosUsados.size(); i++) {
            int idx = ordenadosUsados.get(i);
            musicas.add(musicaPorPub.containsKey(idx)
                ? musicaPorPub.get(idx) : musicaSel);
        }

        // The completion callback is moved onto the UI thread before dismissing the dialog and
        // showing the result.
        new VideoAlbumTask(this, titulo, pubsUsadas, segundosPorImagen, segundosDeFrase,
                correo, frases, musicas, (success, path) -> runOnUiThread(() -> {
            pd.dismiss();
            if (success) Toast.makeText(this,
                    "¡Vídeo guardado en Descargas! ✓", Toast.LENGTH_LONG).show();
            else         Toast.makeText(this,
                    "Error al generar el vídeo", Toast.LENGTH_SHORT).show();
        }), pd).execute();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MÚSICA DE FONDO
    // ─────────────────────────────────────────────────────────────────────────
    /** Diálogo de música de la sección: general / silencio / una generada / desde enlace. */
    private void mostrarSelectorMusicaSeccion() {
        // Requires a current section, which the phrase editor sets.
        if (idxPubActual < 0) return;
        pararPreviewMusica();
        String[] ids = MusicaVideo.IDS;
        List<String> opciones = new ArrayList<>();
        opciones.add("🎼 Usar música general");
        opciones.add("🔇 Silencio en esta sección");
        for (String id : ids) opciones.add(MusicaVideo.nombre(id));
        opciones.add("🔗 Desde enlace (URL)…");
        // Option indexes: 0 general, 1 silence, 2..IDS.length + 1 map to ids[which − 2], and the
        // last one asks for a URL.
        int ultima = opciones.size() - 1;
        new MaterialAlertDialogBuilder(this)
                .setTitle("🎵 Música de esta sección")
                .setItems(opciones.toArray(new String[0]), (d, which) -> {
                    if (which == 0) {
                        // Removing the key makes the section follow the global music.
                        musicaPorPub.remove(idxPubActual);  // usar global
                    } else if (which == 1) {
                        // A key with a null value marks explicit silence, unlike a missing key.
                        musicaPorPub.put(idxPubActual, null); // silencio explícito
                    } else if (which == ultima) {
                        // Returns early; the URL dialog updates the label itself when confirmed.
                        pedirUrlMusicaSeccion();
                        return;
                    } else {
                        musicaPorPub.put(idxPubActual,
                            new MusicaVideo.Seleccion(false, ids[which - 2]));
                    }
                    actualizarLabelMusicaSeccion();
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    private void pedirUrlMusicaSeccion() {
        if (idxPubActual < 0) return;
        EditText et = new EditText(this);
        et.setHint("https://… (mp3, m4a)");
        et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Música de esta sección desde enlace")
                .setView(et)
                .setPositiveButton("Usar", (d, w) -> {
                    String u = et.getText() != null ? et.getText().toString().trim() : "";
                    // Empty input leaves the section's previous setting unchanged, but the label
                    // is still refreshed.
                    if (!u.isEmpty())
                        musicaPorPub.put(idxPubActual, new MusicaVideo.Seleccion(true, u));
                    actualizarLabelMusicaSeccion();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * A second tap while playing stops the preview instead of starting another.
     */
    private void alternarPreviewSeccion() {
        if (previewSonando) { pararPreviewMusica(); return; }
        // Determinar qué música tiene esta sección
        MusicaVideo.Seleccion sel = musicaPorPub.containsKey(idxPubActual)
            ? musicaPorPub.get(idxPubActual) : musicaSel;
        // Explicit silence, or no global music for a section without its own, plays nothing.
        if (sel == null) { Toast.makeText(this, "Esta sección va en silencio", Toast.LENGTH_SHORT).show(); return; }
        if (sel.esUrl) reproducirUrlPreview(sel.valor);
        else           reproducirGeneradaPreview(sel.valor);
    }

    /** Muestra una lista (diálogo) para elegir la música de fondo del vídeo. */
    private void mostrarSelectorMusica() {
        // Any running preview is stopped before the choice can change.
        pararPreviewMusica();
        String[] ids = MusicaVideo.IDS;
        List<String> opciones = new ArrayList<>();
        opciones.add("🔇 Sin música");
        for (String id : ids) opciones.add(MusicaVideo.nombre(id));
        opciones.add("🔗 Desde enlace (URL)…");
        // Índice sel actual
        int marcada = 0;
        // Preselected row: 0 for none, i + 1 for a generated id, the last row for a URL. An id not
        // in IDS leaves row 0.
        if (musicaSel != null) {
            if (musicaSel.esUrl) marcada = opciones.size() - 1;
            else {
                for (int i = 0; i < ids.length; i++) if (ids[i].equals(musicaSel.valor)) marcada = i + 1;
            }
        }
        int ultima = opciones.size() - 1;
        new MaterialAlertDialogBuilder(this)
                .setTitle("🎵 Música de fondo")
                .setSingleChoiceItems(opciones.toArray(new String[0]), marcada, (d, which) -> {
                    // Row 0 clears the music. The last row opens the URL dialog. Any other row
                    // maps to ids[which − 1].
                    if (which == 0) { musicaSel = null; actualizarLabelMusica(); d.dismiss(); }
                    else if (which == ultima) { d.dismiss(); pedirUrlMusica(); }
                    else { musicaSel = new MusicaVideo.Seleccion(false, ids[which - 1]);
                           actualizarLabelMusica(); d.dismiss(); }
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    private void pedirUrlMusica() {
        EditText et = new EditText(this);
        et.setHint("https://… (mp3, m4a)");
        et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // An existing URL choice is prefilled so it can be edited.
        if (musicaSel != null && musicaSel.esUrl) et.setText(musicaSel.valor);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Música desde enlace")
                .setMessage("Pega el enlace directo a un archivo de audio sin copyright. Se ajustará (bucle o recorte) a la duración del vídeo.")
                .setView(et)
                .setPositiveButton("Usar", (d, w) -> {
                    String u = et.getText() != null ? et.getText().toString().trim() : "";
                    // A blank entry keeps the previous choice.
                    if (!u.isEmpty()) musicaSel = new MusicaVideo.Seleccion(true, u);
                    actualizarLabelMusica();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void actualizarLabelMusica() {
        if (tvMusicaSel == null) return;
        if (musicaSel == null) tvMusicaSel.setText("🔇 Sin música  ▾");
        else if (musicaSel.esUrl) tvMusicaSel.setText("🔗 Enlace personalizado  ▾");
        else tvMusicaSel.setText(MusicaVideo.nombre(musicaSel.valor) + "  ▾");
    }

    /** Reproduce (o detiene) el preview de la música elegida. */
    private void alternarPreviewMusica() {
        // Tapping while playing stops the preview; without a global choice it only shows a hint.
        if (previewSonando) { pararPreviewMusica(); return; }
        if (musicaSel == null) {
            Toast.makeText(this, "Elige primero una música", Toast.LENGTH_SHORT).show();
            return;
        }
        if (musicaSel.esUrl) reproducirUrlPreview(musicaSel.valor);
        else                 reproducirGeneradaPreview(musicaSel.valor);
    }

    /** Preview de una pista generada (25 s) con AudioTrack. */
    private void reproducirGeneradaPreview(String id) {
        // The flag is reset and the button switched to stop before the thread starts, so a tap
        // during generation stops it.
        previewParar = false;
        fijarBotonPreview(true);
        previewHilo = new Thread(() -> {
            // Generates 25 seconds of the chosen track on this background thread.
            MusicaVideo.PistaAudio p = MusicaVideo.generar(id, 25.0);
            // The flag is checked again after generation, because building 25 s of audio takes
            // time and the user may already have pressed stop or left the screen. A stop also
            // detaches this thread, so it stays silent even if another preview reset the flag.
            if (p == null || p.pcm.length == 0 || previewParar || previewHilo != Thread.currentThread()) {
                runOnUiThread(() -> fijarBotonPreview(false));
                return;
            }
            // A non-positive result from getMinBufferSize falls back to sr × 2 bytes, one second
            // of 16-bit mono. The buffer is then at least 8192 bytes.
            int sr = p.sampleRate;
            int min = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) min = sr * 2;
            AudioTrack at = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sr)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(Math.max(min, 8192))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // Published so pararPreviewMusica can pause and flush it from the UI thread.
            previewTrack = at;
            try {
                at.play();
                // Writes in chunks of at most 4096 elements until the data ends, a stop is
                // requested, or write returns 0 or an error code.
                int off = 0, chunk = 4096;
                while (off < p.pcm.length && !previewParar) {
                    int n = at.write(p.pcm, off, Math.min(chunk, p.pcm.length - off));
                    if (n <= 0) break;
                    off += n;
                }
                // Stop errors are ignored; the track is released in finally in every case.
                try { at.stop(); } catch (Exception ignored) {}
            } catch (Exception e) { e.printStackTrace(); }
            finally { try { at.release(); } catch (Exception ignored) {} previewTrack = null; }
            // Resets the buttons once playback ends naturally or is stopped.
            runOnUiThread(() -> fijarBotonPreview(false));
        });
        previewHilo.start();
    }

    /** Preview de un enlace (MediaPlayer streaming). */
    private void reproducirUrlPreview(String url) {
        try {
            previewParar = false;
            MediaPlayer mp = new MediaPlayer();
            // Stored so pararPreviewMusica can stop and release it.
            previewMp = mp;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // An invalid URL throws here; the catch shows a toast and resets the buttons.
            mp.setDataSource(url);
            fijarBotonPreview(true);
            // Starts only if no stop arrived while preparing.
            mp.setOnPreparedListener(m -> { if (!previewParar) m.start(); });
            mp.setOnCompletionListener(m -> pararPreviewMusica());
            // Returning true marks the error as handled, so the completion listener is not also
            // called; the player is stopped and released.
            mp.setOnErrorListener((m, what, extra) -> {
                runOnUiThread(() -> Toast.makeText(this,
                        "No se pudo reproducir el enlace", Toast.LENGTH_SHORT).show());
                pararPreviewMusica(); return true;
            });
            // Prepares asynchronously, so streaming from the network does not block the UI thread.
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Enlace de audio no válido", Toast.LENGTH_SHORT).show();
            fijarBotonPreview(false);
        }
    }

    /**
     * Safe to call when nothing is playing; it runs on pause, on destroy, on every step change and
     * before the music dialogs.
     */
    private void pararPreviewMusica() {
        previewParar = true;
        // Detaching the thread makes a preview still generating audio discard its result.
        previewHilo = null;
        if (previewMp != null) {
            try { if (previewMp.isPlaying()) previewMp.stop(); } catch (Exception ignored) {}
            try { previewMp.release(); } catch (Exception ignored) {}
            previewMp = null;
        }
        // Flush + stop: hace que el hilo salga del write() bloqueante ya mismo.
        AudioTrack t = previewTrack;
        // Pause, flush and stop unblock a write in progress; the thread itself releases the track.
        if (t != null) {
            try { t.pause(); t.flush(); t.stop(); } catch (Exception ignored) {}
        }
        fijarBotonPreview(false);
    }

    /**
     * previewSonando changes only here, with both the global and the section play labels updated
     * together.
     */
    private void fijarBotonPreview(boolean sonando) {
        previewSonando = sonando;
        if (tvMusicaPlay  != null) tvMusicaPlay.setText(sonando ? "⏸ Detener" : "▶ Escuchar");
        if (tvMusicaSeccionPlay != null) tvMusicaSeccionPlay.setText(sonando ? "⏸" : "▶");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FOTOS (collage)
    // ─────────────────────────────────────────────────────────────────────────
    private void abrirEditorCollage(List<GestorBaseDatos.Publicacion> pubs) {
        // An empty list only shows a toast.
        if (pubs == null || pubs.isEmpty()) {
            Toast.makeText(this, "Selecciona al menos una publicación", Toast.LENGTH_SHORT).show();
            return;
        }
        // One JSON object per publication with keys img, extra, desc, emocion and fecha; nulls are
        // sent as "".
        JSONArray arr = new JSONArray();
        for (GestorBaseDatos.Publicacion p : pubs) {
            try {
                JSONObject o = new JSONObject();
                o.put("img",    p.imagen    != null ? p.imagen    : "");
                o.put("extra",  p.mediaExtra != null ? p.mediaExtra : "");
                o.put("desc",   p.descripcion != null ? p.descripcion : "");
                o.put("emocion", p.emocion   != null ? p.emocion   : "");
                o.put("fecha",  p.fecha      != null ? p.fecha      : "");
                arr.put(o);
            } catch (JSONException ignored) {}
        }
        // The collage editor receives the data as a JSON string plus the email.
        Intent intent = new Intent(this, CollageEditorActivity.class);
        intent.putExtra("collage_pub_data", arr.toString());
        intent.putExtra("collage_correo", correo);
        startActivity(intent);
    }

    /**
     * Writes every image of the given publications into a ZIP in Downloads on a background thread,
     * with one progress step per publication.
     */
    private void exportarFotos(String titulo, List<GestorBaseDatos.Publicacion> pubs) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Generando archivo de fotos");
        pd.setMessage("Comprimiendo imágenes…");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(pubs.size());
        pd.setCancelable(false);
        pd.show();

        new Thread(() -> {
            // Characters outside letters, digits, Spanish accented letters and underscore become
            // "_", so "Año 2020!" becomes "Año_2020_". A timestamp keeps names unique.
            String safeTitulo = titulo.replaceAll("[^a-zA-Z0-9áéíóúÁÉÍÓÚñÑ_]", "_");
            String zipName = "memfeel_" + safeTitulo + "_" + System.currentTimeMillis() + ".zip";
            boolean ok = false;
            try {
                // On API 29 and later the file goes through MediaStore, marked pending while it is
                // written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, zipName);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri uri = getContentResolver().insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri != null) {
                        // The streams are closed by try-with-resources before the pending flag is
                        // cleared, so the ZIP is complete when it becomes visible.
                        try (OutputStream os = getContentResolver().openOutputStream(uri);
                             ZipOutputStream zos = new ZipOutputStream(os)) {
                            ok = escribirFotosEnZip(zos, pubs, pd);
                        }
                        cv.clear();
                        cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        getContentResolver().update(uri, cv, null, null);
                    }
                } else {
                    // On older APIs the file is written straight into the public Downloads folder,
                    // creating it if needed.
                    File dir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    if (!dir.exists()) dir.mkdirs();
                    File f = new File(dir, zipName);
                    try (FileOutputStream fos = new FileOutputStream(f);
                         ZipOutputStream zos  = new ZipOutputStream(fos)) {
                        ok = escribirFotosEnZip(zos, pubs, pd);
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
            // A final copy is needed for the lambda posted to the UI thread.
            final boolean result = ok;
            if (!isDestroyed()) runOnUiThread(() -> {
                pd.dismiss();
                if (result) Toast.makeText(this,
                        "¡Archivo ZIP guardado en Descargas! ✓", Toast.LENGTH_LONG).show();
                else        Toast.makeText(this,
                        "Error al generar el archivo de fotos", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /** Escribe todas las fotos de la lista en el ZipOutputStream. */
    private boolean escribirFotosEnZip(ZipOutputStream zos,
            List<GestorBaseDatos.Publicacion> pubs, ProgressDialog pd) {
        // Publications are numbered from 1 in entry names.
        int pubIdx = 1;
        for (GestorBaseDatos.Publicacion pub : pubs) {
            List<String> imgs = AppUtils.getAllImages(pub);
            for (int fi = 0; fi < imgs.size(); fi++) {
                // Images are decoded at up to 1200 px; images that fail to decode are skipped.
                Bitmap bmp = decodeBase64Bitmap(imgs.get(fi), 1200);
                if (bmp == null) continue;
                try {
                    // A single image is named like "pub004.jpg". With several, the second image of
                    // publication 4 is "pub004_foto2.jpg".
                    String entryName = imgs.size() == 1
                            ? String.format(Locale.US, "pub%03d.jpg", pubIdx)
                            : String.format(Locale.US, "pub%03d_foto%d.jpg", pubIdx, fi + 1);
                    zos.putNextEntry(new ZipEntry(entryName));
                    // Each bitmap is compressed as JPEG at quality 90 straight into the current
                    // entry, then recycled in finally.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, zos);
                    zos.closeEntry();
                } catch (Exception e) { e.printStackTrace(); }
                finally { bmp.recycle(); }
            }
            // Progress advances once per publication, not per image.
            final int prog = pubIdx;
            runOnUiThread(() -> pd.setProgress(prog));
            pubIdx++;
        }
        // Per-image failures are logged and skipped; the method returns true once the loop ends.
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // VISTA PREVIA
    // ─────────────────────────────────────────────────────────────────────────
    private void mostrarVistaPrevia() {
        // Seleccionadas ordenadas
        List<Integer> ordenados = new ArrayList<>(seleccionados);
        // Builds the same ordered list that generarAlbum would use, so the preview shows what will
        // be generated.
        Collections.sort(ordenados);
        List<GestorBaseDatos.Publicacion> pubs = new ArrayList<>();
        for (int idx : ordenados) {
            if (idx < todasPubs.size()) pubs.add(todasPubs.get(idx));
        }
        if (pubs.isEmpty()) {
            Toast.makeText(this, "Selecciona al menos una publicación", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each format has its own preview; FOTOS goes straight to the collage editor.
        switch (formatoActual) {
            case "PDF":   mostrarPreviaPdf(pubs); break;
            case "VIDEO": mostrarPreviaVideo(pubs, ordenados); break;
            case "FOTOS": abrirEditorCollage(pubs); break;
        }
    }

    private void mostrarPreviaPdf(List<GestorBaseDatos.Publicacion> pubs) {
        // Shows a spinner while the cover and first page are drawn off the UI thread.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Generando vista previa…");
        pd.setIndeterminate(true);
        pd.show();

        new Thread(() -> {
            // The title follows generarAlbum's fallback: a blank name becomes the mode label.
            String nombre = etNombre.getText() != null
                    ? etNombre.getText().toString().trim() : "Historia";
            if (nombre.isEmpty()) nombre = etiquetaModo(modo);
            final String titulo = nombre;

            String username  = correo.contains("@") ? correo.substring(0, correo.indexOf('@')) : correo;
            String copyright = "MemFeel © " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date());

            // Half of A4 (595×842), keeping the page's aspect ratio.
            final int THUMB_W = 298, THUMB_H = 421;

            // Thumbnail de portada (298×421 — mismo aspecto que 595×842)
            Bitmap cover = Bitmap.createBitmap(THUMB_W, THUMB_H, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(cover);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new LinearGradient(0, 0, 0, THUMB_H,
                Color.parseColor("#0A1E28"), Color.parseColor("#001428"), Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, THUMB_W, THUMB_H, p);
            p.setShader(null);
            p.setColor(Color.parseColor("#018FB8"));
            cv.drawRect(0, 0, THUMB_W, 5, p); cv.drawRect(0, THUMB_H-5, THUMB_W, THUMB_H, p);
            // Banda tintada
            p.setColor(Color.parseColor("#15018FB8"));
            // Cover coordinates are the PDF cover's halved: 291 / 2 = 145.5 and 551 / 2 = 275.5.
            cv.drawRect(0, 145.5f, THUMB_W, 275.5f, p);
            p.setColor(Color.parseColor("#3DBDFB")); p.setTextSize(7);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            cv.drawText("MemFeel", 30, 162.5f, p);
            p.setColor(Color.WHITE); p.setTextSize(14);
            // Titles longer than 24 characters are cut instead of wrapped, to fit the small
            // thumbnail.
            cv.drawText(titulo.length()>24 ? titulo.substring(0,24)+"…" : titulo,
                        30, 192.5f, p);
            p.setColor(Color.parseColor("#99FFFFFF")); p.setTextSize(8);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            cv.drawText(pubs.size()+" recuerdos · Álbum foto-libro", 30, 250.5f, p);

            // Thumbnail de 1ª página de contenido
            Bitmap fullPage = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888);
            // The first content page is drawn at full A4 size with the same routine as the PDF,
            // numbered 3, then scaled down to the thumbnail size.
            Canvas fc = new Canvas(fullPage);
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
            GestorBaseDatos.Publicacion pub0 = pubs.get(0);
            List<String> imgs0 = AppUtils.getAllImages(pub0);
            List<Bitmap> bitmaps0 = new ArrayList<>();
            // Images are decoded at 600 px here instead of 800, since the page is only shown as a
            // thumbnail.
            for (String b64 : imgs0) bitmaps0.add(decodeBase64Bitmap(b64, 600));
            dibujarPaginaPublicacion(fc, fp, pub0, bitmaps0, 595, 842, copyright, username, 3);
            for (Bitmap b : bitmaps0) { if (b != null) b.recycle(); }
            Bitmap page1 = Bitmap.createScaledBitmap(fullPage, THUMB_W, THUMB_H, true);
            fullPage.recycle();

            // Dialog views are built on the UI thread only if the activity still exists.
            if (!isDestroyed()) runOnUiThread(() -> {
                pd.dismiss();
                // Mostrar como doble página
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setPadding(16, 16, 16, 16);
                ll.setBackgroundColor(Color.parseColor("#F0F0F0"));

                TextView tvCover = new TextView(this);
                tvCover.setText("Portada"); tvCover.setTextSize(12);
                tvCover.setTypeface(null, Typeface.BOLD); tvCover.setPadding(0,0,0,6);
                ll.addView(tvCover);
                ImageView ivCover = new ImageView(this);
                ivCover.setImageBitmap(cover); ivCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivCover.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(220)));
                ll.addView(ivCover);

                TextView tvPage = new TextView(this);
                tvPage.setText("\nPrimera página"); tvPage.setTextSize(12);
                tvPage.setTypeface(null, Typeface.BOLD); tvPage.setPadding(0,8,0,6);
                ll.addView(tvPage);
                ImageView ivPage = new ImageView(this);
                ivPage.setImageBitmap(page1); ivPage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivPage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(220)));
                ll.addView(ivPage);

                ScrollView sv = new ScrollView(this); sv.addView(ll);
                // "Generar y Descargar" runs generarAlbum, which reads the current selection and
                // name again.
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Vista previa — Álbum PDF")
                        .setView(sv)
                        .setPositiveButton("Generar y Descargar", (d, w) -> generarAlbum())
                        .setNegativeButton("Cerrar", null)
                        .show();
            });
        }).start();
    }

    /**
     * Builds every frame of the video preview in the background, then plays them in a dialog at
     * the real per-frame durations.
     */
    private void mostrarPreviaVideo(List<GestorBaseDatos.Publicacion> pubs, List<Integer> ordenados) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Renderizando vista previa del vídeo…");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        new Thread(() -> {
            // Pre-renderizar todos los frames (360×640 para vista previa ligera)
            final int PREV_W = 360, PREV_H = 640;
            // frames, durMs and frameInfo are parallel lists; index k of each describes the same
            // frame.
            List<Bitmap> frames  = new ArrayList<>();
            List<Long>   durMs   = new ArrayList<>();
            List<String> frameInfo = new ArrayList<>();

            // Each publication gives one phrase frame and then one frame per image. Two
            // publications with 1 and 3 images make 2 + 4 = 6 frames.
            for (int i = 0; i < pubs.size(); i++) {
                GestorBaseDatos.Publicacion pub = pubs.get(i);
                // The phrase is looked up by the publication's grid position, matching how
                // generarVideo aligns phrases.
                String frase = i < ordenados.size()
                    ? frasesPorPub.getOrDefault(ordenados.get(i), "") : "";
                frames.add(VideoAlbumTask.renderizarFrasePreview(pub, PREV_W, PREV_H, frase));
                durMs.add((long) segundosDeFrase * 1000L);
                frameInfo.add("Pub " + (i+1) + " / " + pubs.size() + "  ·  Frase  (" + segundosDeFrase + "s)");
                List<String> imgs = AppUtils.getAllImages(pub);
                for (int j = 0; j < imgs.size(); j++) {
                    frames.add(VideoAlbumTask.renderizarFotoPreview(pub, PREV_W, PREV_H, imgs.get(j)));
                    durMs.add((long) segundosPorImagen * 1000L);
                    frameInfo.add("Pub " + (i+1) + " / " + pubs.size()
                        + "  ·  Foto " + (j+1) + "/" + imgs.size()
                        + "  (" + segundosPorImagen + "s)");
                }
            }

            if (isDestroyed()) return;
            runOnUiThread(() -> {
                pd.dismiss();
                if (frames.isEmpty()) {
                    Toast.makeText(this, "No hay imágenes para previsualizar", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Created on the UI thread inside runOnUiThread, so ticks run on the main looper.
                Handler handlerPlay = new Handler();
                // Single-element arrays serve as mutable holders that the lambdas and the
                // anonymous Runnable can change.
                final int[] frameIdx = {0};
                final boolean[] jugando = {true};
                final android.widget.ImageView[] ivPrevRef = new android.widget.ImageView[1];

                // ── Construir UI del diálogo ──────────────────────────────────
                ImageView ivPrev = new ImageView(this);
                // Ancho casi completo de pantalla, alto proporcional al frame
                int screenW = getResources().getDisplayMetrics().widthPixels - dpToPx(48);
                // Keeps the 9:16 frame ratio. At 1032 px available width the view is 1032 × 640 /
                // 360 ≈ 1834 px tall.
                int screenH = (int)(screenW * (float)PREV_H / PREV_W);
                ivPrev.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH));
                ivPrev.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivPrev.setImageBitmap(frames.get(0));

                android.widget.TextView tvInfo = new android.widget.TextView(this);
                tvInfo.setTextSize(11);
                tvInfo.setTextColor(Color.parseColor("#99FFFFFF"));
                tvInfo.setGravity(Gravity.CENTER);
                tvInfo.setPadding(0, 6, 0, 0);
                tvInfo.setText(frameInfo.get(0));

                LinearLayout container = new LinearLayout(this);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setBackgroundColor(Color.BLACK);
                container.setPadding(0, 0, 0, 8);
                FrameLayout fl = new FrameLayout(this);
                fl.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, screenH));
                fl.addView(ivPrev);
                container.addView(fl);
                container.addView(tvInfo);

                // ── Lógica de reproducción ────────────────────────────────────
                final Runnable[] ticker = {null};
                // Each tick moves to the next frame, wrapping around, and schedules itself after
                // that frame's duration. With 6 frames, index 5 goes back to 0.
                ticker[0] = new Runnable() {
                    @Override public void run() {
                        if (!jugando[0]) return;
                        frameIdx[0] = (frameIdx[0] + 1) % frames.size();
                        ivPrevRef[0].setImageBitmap(frames.get(frameIdx[0]));
                        tvInfo.setText(frameInfo.get(frameIdx[0]));
                        handlerPlay.postDelayed(ticker[0], durMs.get(frameIdx[0]));
                    }
                };
                ivPrevRef[0] = ivPrev;

                // The first frame stays for its own duration before the first tick.
                handlerPlay.postDelayed(ticker[0], durMs.get(0));

                // Pausar / reanudar con un toque en la imagen
                ivPrev.setOnClickListener(v -> {
                    // Pausing lets the pending tick return without rescheduling; resuming posts a
                    // new tick for the current frame.
                    jugando[0] = !jugando[0];
                    if (jugando[0]) {
                        handlerPlay.postDelayed(ticker[0], durMs.get(frameIdx[0]));
                    }
                });

                new MaterialAlertDialogBuilder(this)
                    .setTitle("Vista previa — Vídeo  (toca para pausar)")
                    .setView(container)
                    .setPositiveButton("Generar y Descargar", (d, w) -> {
                        // Playback is stopped before generating, so no tick runs against the
                        // closing dialog.
                        jugando[0] = false;
                        handlerPlay.removeCallbacksAndMessages(null);
                        generarAlbum();
                    })
                    .setNegativeButton("Cerrar", (d, w) -> {
                        jugando[0] = false;
                        handlerPlay.removeCallbacksAndMessages(null);
                    })
                    .setOnDismissListener(d -> {
                        // Runs on every way the dialog closes, stopping the ticker and recycling
                        // every preview frame.
                        jugando[0] = false;
                        handlerPlay.removeCallbacksAndMessages(null);
                        for (Bitmap b : frames) if (!b.isRecycled()) b.recycle();
                    })
                    .create()
                    .show();
            });
        }).start();
    }

    /**
     * Builds a three-column grid of 200 px thumbnails of every image and offers generation from
     * the dialog.
     */
    private void mostrarPreviaFotos(List<GestorBaseDatos.Publicacion> pubs) {
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(12, 12, 12, 12);
        sv.addView(col);
        int cols = 3;
        int thumbSz = (getResources().getDisplayMetrics().widthPixels - dpToPx(48)) / cols;
        LinearLayout row = null;
        int colIdx = 0, totalImgs = 0;
        for (GestorBaseDatos.Publicacion pub : pubs) {
            List<String> imgs = AppUtils.getAllImages(pub);
            for (String imgB64 : imgs) {
                // A new row starts every three images, counted across publications.
                if (colIdx % cols == 0) {
                    row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    col.addView(row);
                }
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSz, thumbSz);
                lp.setMargins(4, 4, 4, 4);
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Bitmap bmp = decodeBase64Bitmap(imgB64, 200);
                if (bmp != null) iv.setImageBitmap(bmp);
                else iv.setBackgroundColor(Color.parseColor("#1A2A3A"));
                if (row != null) row.addView(iv);
                colIdx++; totalImgs++;
            }
        }
        // The title pluralises, for example "1 imagen" or "5 imagenes".
        new MaterialAlertDialogBuilder(this)
                .setTitle("Vista previa — Fotos (" + totalImgs + " imagen" + (totalImgs != 1 ? "es" : "") + ")")
                .setMessage("Se guardarán en un ZIP descargable (una carpeta por publicación).")
                .setView(sv)
                .setPositiveButton("Generar y Descargar", (d, w) -> generarAlbum())
                .setNegativeButton("Cerrar", null)
                .show();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS DE DIBUJO
    // ─────────────────────────────────────────────────────────────────────────
    /** Dibuja iconos de las emociones presentes en el álbum. */
    private void dibujarCirculosEmociones(Canvas c, List<GestorBaseDatos.Publicacion> pubs,
                                           float x, float y, float maxW) {
        // Draws one circle and label per distinct emotion, in the order publications list them.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Set<String> vistas = new HashSet<>();
        float cx = x;
        for (GestorBaseDatos.Publicacion pub : pubs) {
            // Null emotions and repeats are skipped.
            if (pub.emocion == null || vistas.contains(pub.emocion)) continue;
            vistas.add(pub.emocion);
            p.setColor(EmotionHelper.getColor(pub.emocion));
            c.drawCircle(cx, y, 8, p);
            p.setColor(Color.parseColor("#CCFFFFFF")); p.setTextSize(8);
            // The label is the first three characters of the emotion name.
            c.drawText(pub.emocion.substring(0, Math.min(3, pub.emocion.length())),
                       cx + 12, y + 4, p);
            // Circles are 70 points apart. With x 60 and maxW 475 the loop stops once cx passes
            // 535, so at most seven appear (at 60 through 480).
            cx += 70;
            if (cx > x + maxW) break;
        }
    }

    /** Dibuja un chip/badge con fondo de color semitransparente. */
    private void dibujarBadge(Canvas c, String texto, int color, float x, float y, float textSize) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSize);
        // The text is measured at the final size so the chip fits around it.
        float tw = p.measureText(texto);
        // Fondo del chip
        p.setColor(blendColor(color, 0.25f));
        // The chip extends 4 points left, 6 right, and from just above the text height to 4 points
        // below the baseline. It uses the colour at 25% alpha.
        c.drawRoundRect(new RectF(x - 4, y - textSize - 2, x + tw + 6, y + 4), 5, 5, p);
        p.setColor(Color.WHITE);
        c.drawText(texto, x, y, p);
    }

    /** Dibuja texto multilínea, partiendo por palabras cuando no cabe en el ancho.
     *  Usado para el título en la portada y para las notas de las publicaciones. */
    private void dibujarTextoMultilinea(Canvas c, String texto, Paint p,
                                         float x, float startY, float maxX, float lineH) {
        // Greedy wrapping on single spaces: words are added while the line fits in maxX − x;
        // otherwise the current line is drawn and the word starts the next line.
        String[] words = texto.split(" ");
        StringBuilder linea = new StringBuilder();
        float cy = startY;
        for (String word : words) {
            String prueba = linea.length() == 0 ? word : linea + " " + word;
            if (p.measureText(prueba) > maxX - x) {
                c.drawText(linea.toString(), x, cy, p);
                cy += lineH;
                linea = new StringBuilder(word);
            } else {
                linea = new StringBuilder(prueba);
            }
        }
        // The last partial line is drawn after the loop.
        if (linea.length() > 0) c.drawText(linea.toString(), x, cy, p);
    }

    /** Dibuja el pie de página con número, copyright y usuario. */
    private void dibujarPieIndexado(Canvas c, int W, int H, String copyright, String username, int pageNum) {
        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
        fp.setColor(Color.parseColor("#018FB8")); c.drawRect(0, H-24, W, H, fp);
        fp.setColor(Color.WHITE); fp.setTextSize(8);
        fp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        c.drawText("pág. " + pageNum, 10, H-8, fp);
        fp.setTextAlign(Paint.Align.CENTER);
        c.drawText("MemFeel  ·  " + copyright, W/2f, H-8, fp);
        fp.setTextAlign(Paint.Align.RIGHT);
        c.drawText(username, W-10, H-8, fp);
        fp.setTextAlign(Paint.Align.LEFT);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GUARDAR PDF EN DESCARGAS
    // ─────────────────────────────────────────────────────────────────────────
    private boolean guardarPdfEnDescargas(PdfDocument pdf, String titulo) {
        // Same sanitising and timestamp scheme as the ZIP export, with a .pdf extension.
        String nombre = "memfeel_"
                + titulo.replaceAll("[^a-zA-Z0-9áéíóúÁÉÍÓÚñÑ_]", "_")
                + "_" + System.currentTimeMillis() + ".pdf";
        try {
            // API 29+ inserts a pending Downloads entry, writes it, then clears IS_PENDING so
            // other apps can see the finished file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+: MediaStore
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nombre);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri uri = getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // Without a URI nothing is written and the caller shows the error toast.
                if (uri == null) return false;

                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    pdf.writeTo(os);
                }

                cv.clear();
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, cv, null, null);

            } else {
                // API < 29: escribir directamente con FileOutputStream
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                // Older APIs write directly into the public Downloads folder, creating it if
                // needed.
                if (!dir.exists()) dir.mkdirs();

                File f = new File(dir, nombre);
                try (OutputStream os = new FileOutputStream(f)) {
                    pdf.writeTo(os);
                }
            }
            return true;

        } catch (IOException e) {
            // Only IOException is caught here; it maps to a false result.
            e.printStackTrace();
            return false;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // UTILIDADES
    // ─────────────────────────────────────────────────────────────────────────
    /** Decodifica una imagen (base64 data URI u http URL de portada). */
    private android.graphics.Bitmap decodeThumbnail(String src, int maxPx) {
        // Delegates to AppUtils.decodeImagenAlbum with the size limit.
        return AppUtils.decodeImagenAlbum(src, maxPx);
    }

    /**
     * Same decoder as decodeThumbnail, under the name the export paths use.
     */
    private android.graphics.Bitmap decodeBase64Bitmap(String b64, int maxPx) {
        return decodeThumbnail(b64, maxPx);
    }

    /**
     * Comprueba si la fecha (yyyy-MM-dd o dd/MM/yyyy) cae en el rango [desde, hasta],
     * con límites inclusivos.
     */
    private boolean estaEnRango(String fechaStr, Date desde, Date hasta) {
        // With no bounds every publication passes, including those without a date.
        if (desde == null && hasta == null) return true;
        // When a bound exists, a missing date excludes the publication.
        if (fechaStr == null || fechaStr.isEmpty()) return false;
        try {
            // Only the first 10 characters are parsed, so a time part is ignored.
            String s = fechaStr.length() >= 10 ? fechaStr.substring(0, 10) : fechaStr;
            SimpleDateFormat fmtPub = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat fmtDiario = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            Date fecha;
            // Tries yyyy-MM-dd first, then dd/MM/yyyy. "2023-05-14T10:00" passes the first;
            // "14/05/2023" fails it at the '/' and passes the second.
            try { fecha = fmtPub.parse(s); } catch (ParseException e) { fecha = fmtDiario.parse(s); }
            if (fecha == null) return false;
            if (desde != null && fecha.before(desde)) return false;
            // Both bounds are inclusive. The parsed date is local midnight, so a day equal to
            // desde is kept.
            return hasta == null || !fecha.after(hasta);
        } catch (Exception e) { return false; }
    }

    /** Indica si el mediaExtra corresponde a un vídeo. */
    private boolean esVideo(String mediaExtra) {
        // Looks for "video" anywhere in the lowercased text, or an .mp4 / .3gp ending.
        if (mediaExtra == null || mediaExtra.isEmpty()) return false;
        String m = mediaExtra.toLowerCase(Locale.ROOT);
        return m.contains("video") || m.endsWith(".mp4") || m.endsWith(".3gp");
    }

    /**
     * Builds the local-time start (1 Jan 00:00:00) or end (31 Dec 23:59:59) of the given year.
     */
    private Date fechaParaAnio(int anio, boolean inicio) {
        Calendar cal = Calendar.getInstance();
        if (inicio) cal.set(anio, Calendar.JANUARY, 1, 0, 0, 0);
        else        cal.set(anio, Calendar.DECEMBER, 31, 23, 59, 59);
        return cal.getTime();
    }

    private String rangoDatesTexto() {
        // A start date takes priority over a year. Without either, the album is labelled as
        // complete. A range with no end date is open, shown ending in "…".
        if (fechaInicioMs > 0) {
            // Example: start 01/03/2022 with no end prints "01/03/2022 — …".
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            return sdf.format(new Date(fechaInicioMs)) + " — "
                    + (fechaFinMs > 0 ? sdf.format(new Date(fechaFinMs)) : "…");
        } else if (anio > 0) {
            return "Año " + anio;
        }
        return "Completo";
    }

    private String etiquetaModo(String modo) {
        // Unknown modes, including the "PERIODO" default, are labelled "Recuerdos".
        switch (modo) {
            case "CUMPLEANOS":  return "Historia Cumpleaños";
            case "ANO_NATURAL": return "Año Natural";
            case "BIOGRAFIA":   return "Biografía";
            default:            return "Recuerdos";
        }
    }

    /**
     * Keeps the RGB of the colour and replaces its alpha; 0.25 gives alpha 63.
     */
    private int blendColor(int color, float alpha) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return Color.argb((int)(alpha * 255), r, g, b);
    }

    /**
     * Rounds dp × density; 4 dp at density 2.75 is 11 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
