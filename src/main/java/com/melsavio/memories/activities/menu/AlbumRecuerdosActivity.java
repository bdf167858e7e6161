/*
 * Builds a memories album for the signed-in user. It fetches the user's posts and diary entries
 * from the remote API, keeps only those inside a date range, and shows the photos in a grid and
 * diary excerpts in a list. The range comes from the mode: a free period, a calendar year, a
 * birthday year or the whole life. Both remote lists are loaded once into caches, and a range
 * asked for before both calls finish is stored as pending and replayed when the second callback
 * arrives. After that, each new range or Premium filter change only rescans the caches. From there
 * the user opens a preview screen, and a separate path draws an A4 PdfDocument on a worker thread
 * and saves it to Downloads.
 */
package com.melsavio.memories.activities.menu;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.ApiService;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.data.remote.model.Diary;
import com.melsavio.memories.data.remote.model.MiPerfilResponse;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.PublicacionListResponse;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.FiltroPublicacionesPanel;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Álbum de recuerdos — agrupa publicaciones con foto y entradas de diario dentro de un periodo.
 * Puede abrirse en modo interactivo (selector de fechas/año) o con el rango
 * ya indicado en el Intent, donde se carga directamente.
 */
public class AlbumRecuerdosActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate. Both range extras are epoch milliseconds and must be
     * present and positive to take effect. When both are present they take priority over
     * EXTRA_ANIO.
     */
    public static final String EXTRA_MODO        = "modo_album";
    public static final String EXTRA_FECHA_INICIO = "fecha_inicio_ms";
    public static final String EXTRA_FECHA_FIN    = "fecha_fin_ms";
    public static final String EXTRA_ANIO         = "album_anio";
    /**
     * When true and a usable range or year was supplied, onCreate opens the preview screen right
     * after the first load is requested.
     */
    public static final String EXTRA_AUTO_DESCARGAR = "auto_descargar";

    /**
     * Values for EXTRA_MODO that configurarModo switches on. A missing extra falls back to
     * MODO_PERIODO, and a string that matches no case leaves both selectors hidden.
     */
    public static final String MODO_BIOGRAFIA     = "BIOGRAFIA";
    public static final String MODO_PERIODO       = "PERIODO";
    public static final String MODO_ANO_NATURAL   = "ANO_NATURAL";
    public static final String MODO_CUMPLEANOS    = "CUMPLEANOS";

    /**
     * Post dates are year-month-day; estaEnRango cuts longer timestamps to their first ten
     * characters. Diary dates and birth dates use day/month/year, the form that mapearDiarioAlbum
     * and obtenerFechaNacimientoNormalizada convert into. Locale.US keeps parsing independent of
     * the device language.
     */
    private static final SimpleDateFormat FMT_PUB  = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat FMT_DIARIO = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * The device locale is used only for showing the chosen bounds on screen and on the PDF cover.
     */
    private static final SimpleDateFormat FMT_DISPLAY = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    private String modo;
    private String correo;
    private String fechaNacApi;

    private Date fechaDesde;
    private Date fechaHasta;

    /**
     * Source of the photos for the PDF path. confirmarYGenerarPdf reports its size,
     * generarPdfPremium lays its entries out, and generarYGuardarPdf stops with a toast while it
     * is empty.
     */
    private List<Bitmap> bitmapsAlbum = new ArrayList<>();
    /**
     * Diary entries that passed the range check in the latest cargarYMostrarAlbum run. The list is
     * cleared at the start of each run, and both the on-screen list and the PDF diary page use it.
     */
    private List<GestorBaseDatos.Diario> diariosAlbum = new ArrayList<>();
    private long tamañoTotalBytes = 0;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, built with a long literal so the product cannot
     * overflow int.
     */
    private static final long MAX_BYTES = 200L * 1024 * 1024; // 200 MB
    /**
     * Full remote lists, kept across refilters. cargarDatosRemotos fills them and
     * cargarYMostrarAlbum only reads them, so changing the range or the filters does not hit the
     * network again.
     */
    private final List<GestorBaseDatos.Publicacion> cachePubs   = new ArrayList<>();
    private final List<GestorBaseDatos.Diario>      cacheDiarios = new ArrayList<>();
    /**
     * Image URLs of the posts that passed every filter, in cache order. They drive both the grid
     * and the stats line.
     */
    private final List<String>                      urlsAlbum   = new ArrayList<>();
    /**
     * datosListos turns true only once both remote callbacks have run, whether they succeeded or
     * failed. Until then, hayPendiente with pendingDesde and pendingHasta hold the latest
     * requested range, and each new request overwrites the previous pending one.
     */
    private boolean datosListos  = false;
    private boolean hayPendiente = false;
    private Date pendingDesde, pendingHasta;

    /**
     * Stays null for non-Premium users. In that case no post is filtered by the panel, and the
     * preview receives no filter extras.
     */
    private FiltroPublicacionesPanel filtroPanel;

    private TextView tvTituloAlbum, tvDesde, tvHasta, tvStats;
    private TextView tvEstadoInicial, tvSinFotos, tvLimite;
    private TextView tvSeccionFotos, tvSeccionDiarios;
    private LinearLayout llSelectorPeriodo, llSelectorAnio, llDiarios;
    private LinearLayout llContenedorFiltros;
    private GridLayout glFotos;
    private com.google.android.material.floatingactionbutton.FloatingActionButton fabDescargar;
    private AdView adView;
    private Spinner spinnerAnio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs outside the try, so only this screen's own setup is covered by the
        // catch-and-finish fallback below.
        super.onCreate(savedInstanceState);
        // Any Throwable thrown from here to the end of setup is caught: it is logged, a toast is
        // shown and the screen finishes, so the process does not crash.
        try {
        setContentView(R.layout.act_album_recuerdos);
        aplicarInsetTop(R.id.cl_cabecera_album);

        modo   = getIntent().getStringExtra(EXTRA_MODO);
        if (modo == null) modo = MODO_PERIODO;

        // correo is empty when no user is stored. It is passed to the filter panel, stamped on
        // mapped diary rows and used as the key for the local birth-date lookup.
        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        correo = prefs.getString("correo_usuario", "");

        // Views must be bound before configurarModo, because that method sets titles and, in
        // biography mode, starts loading at once.
        inicializarVistas();
        configurarModo();
        configurarNavegacion();
        resaltarNavActivo(R.id.cl_nav_legado);

        // The profile request runs in the background. If birthday mode is used before it answers,
        // obtenerFechaNacimientoNormalizada falls back to the stored values.
        cargarFechaNacimiento();

        // Premium users have the banner hidden. Everyone else gets Mobile Ads initialised and one
        // banner request; the lifecycle overrides at the end pause, resume and destroy it.
        if (PremiumLimits.esPremium(this)) { if (adView != null) adView.setVisibility(View.GONE); }
        else { MobileAds.initialize(this, i -> {}); if (adView != null) adView.loadAd(new AdRequest.Builder().build()); }

        // El rango (o el año) puede llegar directamente en el Intent
        Intent inbound = getIntent();
        // An explicit range wins over a year. If either millisecond value is zero or negative,
        // nothing is loaded and the screen stays in its interactive state.
        if (inbound.hasExtra(EXTRA_FECHA_INICIO) && inbound.hasExtra(EXTRA_FECHA_FIN)) {
            long desdeMs = inbound.getLongExtra(EXTRA_FECHA_INICIO, 0);
            long hastaMs = inbound.getLongExtra(EXTRA_FECHA_FIN, 0);
            if (desdeMs > 0 && hastaMs > 0) {
                fechaDesde = new Date(desdeMs);
                fechaHasta = new Date(hastaMs);
                if (tvDesde != null) tvDesde.setText(FMT_DISPLAY.format(fechaDesde));
                if (tvHasta != null) tvHasta.setText(FMT_DISPLAY.format(fechaHasta));
                // The initial-state hint is hidden before loading, because results or the empty
                // message will take its place.
                tvEstadoInicial.setVisibility(View.GONE);
                cargarYMostrarAlbum(fechaDesde, fechaHasta);
                if (inbound.getBooleanExtra(EXTRA_AUTO_DESCARGAR, false)) {
                    // Posting to the button's queue defers opening the preview until the view
                    // hierarchy has been processed. The preview is sent the range, not the loaded
                    // data, so it does not wait for the remote calls.
                    fabDescargar.post(this::abrirVistaPrevia);
                }
            }
        } else if (inbound.hasExtra(EXTRA_ANIO)) {
            int anioDirecto = inbound.getIntExtra(EXTRA_ANIO, 0);
            if (anioDirecto > 0) {
                if (spinnerAnio != null) {
                    int anioActual = Calendar.getInstance().get(Calendar.YEAR);
                    // The spinner lists years newest first, starting at the current year, so the
                    // position is the number of years back from now. For example, if the current
                    // year is Y and anioDirecto is Y − 3, the position is 3. Years outside the
                    // list leave the selection as it was, and the album still loads for the
                    // requested year.
                    int pos = anioActual - anioDirecto;
                    if (pos >= 0 && pos < spinnerAnio.getCount()) spinnerAnio.setSelection(pos);
                }
                tvEstadoInicial.setVisibility(View.GONE);
                // calcularRangoYCargar acts only in calendar-year or birthday mode, so a year
                // extra does nothing in period or biography mode.
                calcularRangoYCargar(anioDirecto);
                if (inbound.getBooleanExtra(EXTRA_AUTO_DESCARGAR, false)) {
                    fabDescargar.post(this::abrirVistaPrevia);
                }
            }
        }
        } catch (Throwable e) {
            // Cualquier fallo en onCreate cierra la pantalla limpiamente
            android.util.Log.e("MiLegado", "Error abriendo el álbum de recuerdos", e);
            android.widget.Toast.makeText(this, "No se pudo abrir esta sección.", android.widget.Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Binds every view used later. The back arrow simply finishes the activity.
     */
    private void inicializarVistas() {
        tvTituloAlbum      = findViewById(R.id.tv_titulo_album);
        tvDesde            = findViewById(R.id.tv_desde_album);
        tvHasta            = findViewById(R.id.tv_hasta_album);
        tvStats            = findViewById(R.id.tv_stats_album);
        tvEstadoInicial    = findViewById(R.id.tv_estado_inicial_album);
        tvSinFotos         = findViewById(R.id.tv_sin_fotos_album);
        tvLimite           = findViewById(R.id.tv_limite_album);
        tvSeccionFotos     = findViewById(R.id.tv_seccion_fotos);
        tvSeccionDiarios   = findViewById(R.id.tv_seccion_diarios);
        llSelectorPeriodo  = findViewById(R.id.ll_selector_periodo);
        llSelectorAnio     = findViewById(R.id.ll_selector_anio);
        llDiarios          = findViewById(R.id.ll_diarios_album);
        glFotos            = findViewById(R.id.gl_fotos_album);
        fabDescargar       = findViewById(R.id.fab_descargar_album);
        adView             = findViewById(R.id.adView_album);
        spinnerAnio        = findViewById(R.id.spinner_anio);
        llContenedorFiltros = findViewById(R.id.ll_filtro_hashtag_recuerdos);
        findViewById(R.id.iv_back_album).setOnClickListener(v -> finish());
    }

    /**
     * Period mode shows the date pickers, while both year-based modes share the spinner. Biography
     * mode loads with a null range, which estaEnRango treats as everything. That load is only
     * queued until the remote data arrives, so by the time it is replayed the panel set up by
     * configurarPanel already exists and its filters apply.
     */
    private void configurarModo() {
        switch (modo) {
            case MODO_PERIODO:
                tvTituloAlbum.setText(getString(R.string.legado_recuerdos_titulo));
                llSelectorPeriodo.setVisibility(View.VISIBLE);
                configurarSelectorPeriodo();
                break;
            case MODO_CUMPLEANOS:
                tvTituloAlbum.setText(getString(R.string.legado_cumple_titulo));
                llSelectorAnio.setVisibility(View.VISIBLE);
                configurarSpinnerAnio();
                break;
            case MODO_ANO_NATURAL:
                tvTituloAlbum.setText(getString(R.string.legado_ano_titulo));
                llSelectorAnio.setVisibility(View.VISIBLE);
                configurarSpinnerAnio();
                break;
            case MODO_BIOGRAFIA:
                tvTituloAlbum.setText(getString(R.string.legado_biografia_titulo));
                tvEstadoInicial.setVisibility(View.GONE);
                cargarYMostrarAlbum(null, null);
                break;
        }
        configurarPanel();
    }

    /** Panel unificado de filtros (Premium). */
    private void configurarPanel() {
        // The container being absent or the user not being Premium both leave filtroPanel null,
        // and with it the rest of the class skips all panel filtering.
        if (llContenedorFiltros == null) return;
        if (!PremiumLimits.esPremium(this)) {
            llContenedorFiltros.setVisibility(View.GONE);
            return;
        }
        llContenedorFiltros.setVisibility(View.VISIBLE);
        // The panel gets its own database helper and the user's email, and it receives
        // recargarAlbumSiPosible as the callback for rebuilding the album with the current range.
        GestorBaseDatos dbPanel = new GestorBaseDatos(this);
        filtroPanel = new FiltroPublicacionesPanel(this, dbPanel, correo,
                this::recargarAlbumSiPosible);
        filtroPanel.construir(llContenedorFiltros);
    }

    private void configurarSelectorPeriodo() {
        tvDesde.setOnClickListener(v -> mostrarDatePicker(true));
        tvHasta.setOnClickListener(v -> mostrarDatePicker(false));

        View btnBuscar = findViewById(R.id.btn_buscar_album);
        // Without a search button, the pickers still set the bounds but nothing on this screen
        // starts a load from them.
        if (btnBuscar == null) return;
        btnBuscar.setOnClickListener(v -> {
            // Both ends are required, but their order is not checked. If the start is later than
            // the end, no item can satisfy both bounds, so the empty message appears.
            if (fechaDesde == null || fechaHasta == null) {
                Toast.makeText(this, getString(R.string.album_selecciona_rango),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            tvEstadoInicial.setVisibility(View.GONE);
            cargarYMostrarAlbum(fechaDesde, fechaHasta);
        });
    }

    /**
     * Opens a picker set to today. A start date is snapped to 00:00:00.000 and an end date to
     * 23:59:59.999. Because posts and diaries parse to midnight, picking the same day for both
     * bounds still matches items dated that day.
     */
    private void mostrarDatePicker(boolean esDesde) {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dp = new DatePickerDialog(this, (view, y, m, d) -> {
            Calendar sel = Calendar.getInstance();
            // The month from the picker is already zero-based, which is what Calendar.set expects.
            sel.set(y, m, d, esDesde ? 0 : 23, esDesde ? 0 : 59, esDesde ? 0 : 59);
            sel.set(Calendar.MILLISECOND, esDesde ? 0 : 999);
            if (esDesde) {
                fechaDesde = sel.getTime();
                tvDesde.setText(FMT_DISPLAY.format(fechaDesde));
            } else {
                fechaHasta = sel.getTime();
                tvHasta.setText(FMT_DISPLAY.format(fechaHasta));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    /**
     * Fills the spinner with years from the current one down to 2000 inclusive. Position 0 is the
     * current year, which the position arithmetic in onCreate relies on.
     */
    private void configurarSpinnerAnio() {
        int anioActual = Calendar.getInstance().get(Calendar.YEAR);
        List<String> anios = new ArrayList<>();
        for (int anioLista = anioActual; anioLista >= 2000; anioLista--) anios.add(String.valueOf(anioLista));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, anios);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAnio.setAdapter(adapter);

        View btnGenerar = findViewById(R.id.btn_generar_album);
        if (btnGenerar == null) return;
        btnGenerar.setOnClickListener(v -> {
            // The adapter holds only numeric strings, so parsing the selected item always yields a
            // year.
            int anioSeleccionado = Integer.parseInt(spinnerAnio.getSelectedItem().toString());
            tvEstadoInicial.setVisibility(View.GONE);
            calcularRangoYCargar(anioSeleccionado);
        });
    }

    /**
     * Calendar-year mode spans 1 January 00:00:00.000 to 31 December 23:59:59.999 of the given
     * year. Birthday mode spans from the birthday in that year to the day before the birthday in
     * the next year. Period and biography modes fall through both branches and load nothing.
     */
    private void calcularRangoYCargar(int anio) {
        if (modo.equals(MODO_ANO_NATURAL)) {
            Calendar desde = Calendar.getInstance();
            desde.set(anio, Calendar.JANUARY, 1, 0, 0, 0); desde.set(Calendar.MILLISECOND, 0);
            Calendar hasta = Calendar.getInstance();
            hasta.set(anio, Calendar.DECEMBER, 31, 23, 59, 59); hasta.set(Calendar.MILLISECOND, 999);
            fechaDesde = desde.getTime(); fechaHasta = hasta.getTime();
            cargarYMostrarAlbum(fechaDesde, fechaHasta);

        } else if (modo.equals(MODO_CUMPLEANOS)) {
            // Without any known birth date, birthday mode cannot build a range, so only a toast is
            // shown.
            String fechaNac = obtenerFechaNacimientoNormalizada();
            if (fechaNac == null || fechaNac.isEmpty()) {
                Toast.makeText(this, getString(R.string.album_cumple_sin_fecha), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Date nacimiento = FMT_DIARIO.parse(fechaNac);
                Calendar calNac = Calendar.getInstance(); calNac.setTime(nacimiento);
                int diaNac = calNac.get(Calendar.DAY_OF_MONTH);
                int mesNac = calNac.get(Calendar.MONTH);
                Calendar desde = Calendar.getInstance();
                desde.set(anio, mesNac, diaNac, 0, 0, 0); desde.set(Calendar.MILLISECOND, 0);
                Calendar hasta = Calendar.getInstance();
                // Calendar is lenient by default, so day diaNac − 1 equal to 0 rolls back to the
                // last day of the previous month. For example, a birthday on 1 March with anio N
                // gives the range 1 March N to the last day of February N + 1, 23:59:59.999.
                hasta.set(anio + 1, mesNac, diaNac - 1, 23, 59, 59); hasta.set(Calendar.MILLISECOND, 999);
                fechaDesde = desde.getTime(); fechaHasta = hasta.getTime();
                cargarYMostrarAlbum(fechaDesde, fechaHasta);
            } catch (java.text.ParseException e) {
                Toast.makeText(this, "Fecha de nacimiento inválida", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Works in two phases. Before the remote data is ready, it only records the range and starts
     * the fetch. Once datosListos is true, it rebuilds the album from the caches. Posts must have
     * an image, fall inside the range and pass the Premium panel. Diaries are checked only against
     * the range.
     */
    private void cargarYMostrarAlbum(Date desde, Date hasta) {
        if (!datosListos) {
            pendingDesde = desde;
            pendingHasta = hasta;
            hayPendiente = true;
            tvEstadoInicial.setVisibility(View.GONE);
            cargarDatosRemotos();
            return;
        }
        // Old cells, items and visibility flags are reset first, so nothing from the previous
        // range survives the rebuild.
        limpiarVistas();
        urlsAlbum.clear();
        diariosAlbum.clear();
        tamañoTotalBytes = 0;

        for (GestorBaseDatos.Publicacion p : cachePubs) {
            if (p.imagen == null || p.imagen.isEmpty()) continue;
            if (!estaEnRango(p.fecha, FMT_PUB, desde, hasta)) continue;
            if (filtroPanel != null && !filtroPanel.cumple(p)) continue;
            urlsAlbum.add(p.imagen);
        }

        for (GestorBaseDatos.Diario d : cacheDiarios) {
            if (!estaEnRango(d.fecha, FMT_DIARIO, desde, hasta)) continue;
            diariosAlbum.add(d);
        }

        // When nothing matches, only the empty message is shown. The download button stays hidden
        // because limpiarVistas has just hidden it.
        if (urlsAlbum.isEmpty() && diariosAlbum.isEmpty()) {
            tvSinFotos.setVisibility(View.VISIBLE);
            return;
        }

        mostrarFotosEnGrid();
        mostrarDiariosEnLista();
        actualizarStats();
        fabDescargar.setVisibility(View.VISIBLE);
        // The click listener is replaced on every run. The preview reads the fields fechaDesde and
        // fechaHasta, not the arguments of this call.
        fabDescargar.setOnClickListener(v -> abrirVistaPrevia());
    }

    /**
     * Starts two requests in parallel. Each callback, on success or failure, marks its own slot in
     * the shared done array and calls comprobarDatosListos. Whichever finishes second triggers the
     * pending load. Retrofit delivers callbacks on the Android main thread by default, so the
     * array and caches are touched from a single thread.
     */
    private void cargarDatosRemotos() {
        // Only posts whose user_id equals the session user id are kept, so other users' posts
        // never reach the album.
        int miId = new SessionManager(this).getUserId();
        ApiService api = ApiClient.getApi(this);
        final boolean[] done = {false, false};

        api.publicaciones().enqueue(new Callback<PublicacionListResponse>() {
            @Override public void onResponse(Call<PublicacionListResponse> c, Response<PublicacionListResponse> r) {
                // The cache is cleared before the response is checked. An unsuccessful response
                // therefore leaves it empty, while onFailure leaves it untouched.
                cachePubs.clear();
                if (r.isSuccessful() && r.body() != null && r.body().data != null) {
                    for (Publicacion pr : r.body().data) {
                        if (pr.user_id == miId) cachePubs.add(mapearPubAlbum(pr));
                    }
                }
                done[0] = true;
                comprobarDatosListos(done);
            }
            @Override public void onFailure(Call<PublicacionListResponse> c, Throwable t) {
                done[0] = true;
                comprobarDatosListos(done);
            }
        });

        api.diaryList().enqueue(new Callback<List<Diary>>() {
            @Override public void onResponse(Call<List<Diary>> c, Response<List<Diary>> r) {
                cacheDiarios.clear();
                if (r.isSuccessful() && r.body() != null) {
                    for (Diary d : r.body()) cacheDiarios.add(mapearDiarioAlbum(d));
                }
                done[1] = true;
                comprobarDatosListos(done);
            }
            @Override public void onFailure(Call<List<Diary>> c, Throwable t) {
                done[1] = true;
                comprobarDatosListos(done);
            }
        });
    }

    /**
     * Returns early once the activity is finishing or destroyed, so no views are touched after
     * that point. It also returns until both slots are true. The pending range is cleared before
     * it is replayed, and the replay then takes the branch that rebuilds from the caches.
     */
    private void comprobarDatosListos(boolean[] done) {
        if (isFinishing() || isDestroyed()) return;
        if (!done[0] || !done[1]) return;
        datosListos = true;
        if (hayPendiente) {
            hayPendiente = false;
            cargarYMostrarAlbum(pendingDesde, pendingHasta);
        }
    }

    /**
     * Only a successful response with a non-empty birth date updates fechaNacApi. The value is
     * also saved under fecha_nacimiento in preferences so later visits can fall back on it.
     * Failures are ignored silently.
     */
    private void cargarFechaNacimiento() {
        ApiService api = ApiClient.getApi(this);
        api.miPerfil().enqueue(new Callback<MiPerfilResponse>() {
            @Override public void onResponse(Call<MiPerfilResponse> c, Response<MiPerfilResponse> r) {
                if (r.isSuccessful() && r.body() != null && r.body().data != null
                        && r.body().data.fecha_nacimiento != null && !r.body().data.fecha_nacimiento.isEmpty()) {
                    fechaNacApi = r.body().data.fecha_nacimiento;
                    getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE).edit()
                            .putString("fecha_nacimiento", fechaNacApi).apply();
                }
            }
            @Override public void onFailure(Call<MiPerfilResponse> c, Throwable t) {}
        });
    }

    /**
     * Looks for a birth date in the fetched API value first, then in preferences, then in the
     * local database. A value with a dash at index 4 is treated as yyyy-MM-dd…, and its first ten
     * characters are reordered to dd/MM/yyyy. Any other value is returned unchanged for FMT_DIARIO
     * to parse. Returns null when all three sources are empty.
     */
    private String obtenerFechaNacimientoNormalizada() {
        String f = fechaNacApi;
        if (f == null || f.isEmpty())
            f = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE).getString("fecha_nacimiento", "");
        if (f == null || f.isEmpty())
            f = new GestorBaseDatos(this).obtenerFechaNacimiento(correo);
        if (f == null || f.isEmpty()) return null;
        if (f.length() >= 10 && f.charAt(4) == '-') {
            String[] p = f.substring(0, 10).split("-");
            if (p.length == 3) f = p[2] + "/" + p[1] + "/" + p[0];
        }
        return f;
    }

    /**
     * The image is the first entry of images when it has a URL, otherwise urlfoto_url, otherwise
     * empty. Posts left with an empty image are skipped by cargarYMostrarAlbum. Null fields become
     * empty strings, so the range check and the filters never see null. The title and body are
     * split from contenido by AppUtils.
     */
    private GestorBaseDatos.Publicacion mapearPubAlbum(Publicacion r) {
        String autor = r.user != null ? r.user.nombreCompleto() : "";
        String img = "";
        if (r.images != null && !r.images.isEmpty() && r.images.get(0).url != null) img = r.images.get(0).url;
        else if (r.urlfoto_url != null) img = r.urlfoto_url;
        return new GestorBaseDatos.Publicacion(
                r.id, autor,
                AppUtils.tituloDeContenido(r.contenido),
                AppUtils.cuerpoDeContenido(r.contenido),
                img,
                r.categoria != null ? r.categoria : "",
                r.emocion != null ? r.emocion : "",
                r.fecha != null ? r.fecha : "",
                "", r.visibility != null ? r.visibility : "", "", null);
    }

    /**
     * The diary date is taken from the first ten characters of created_at and reordered from
     * year-month-day to dd/MM/yyyy, the form FMT_DIARIO expects. A null or shorter created_at
     * leaves the date empty, and estaEnRango rejects that unless no range is set. The colour comes
     * from the emotion through AppUtils.
     */
    private GestorBaseDatos.Diario mapearDiarioAlbum(Diary d) {
        String emocion = d.emocion != null ? d.emocion : "";
        String fecha   = "";
        if (d.created_at != null && d.created_at.length() >= 10) {
            String[] p = d.created_at.substring(0, 10).split("-");
            if (p.length >= 3) fecha = p[2] + "/" + p[1] + "/" + p[0];
        }
        return new GestorBaseDatos.Diario(
                d.id, correo, fecha, "",
                d.content != null ? d.content : "",
                emocion,
                AppUtils.obtenerHexDeEmocion(emocion),
                "");
    }

    // =========================================================================
    // VISTA PREVIA / PERSONALIZAR ÁLBUM
    // =========================================================================

    private void abrirVistaPrevia() {
        // The preview receives the mode, the range in milliseconds, the selected year, a suggested
        // name and the current panel filters. If only the start date is known, the end is sent
        // equal to the start.
        android.content.Intent intent = new android.content.Intent(this, AlbumPreviewActivity.class);
        intent.putExtra("preview_modo", modo);
        if (fechaDesde != null) {
            intent.putExtra("preview_inicio", fechaDesde.getTime());
            intent.putExtra("preview_fin",
                    fechaHasta != null ? fechaHasta.getTime() : fechaDesde.getTime());
        }
        // In period and biography modes the spinner has no adapter, so getSelectedItem is null and
        // no year is sent.
        if (spinnerAnio != null && spinnerAnio.getSelectedItem() != null) {
            try {
                int anioVal = Integer.parseInt(spinnerAnio.getSelectedItem().toString());
                intent.putExtra("preview_anio", anioVal);
            } catch (NumberFormatException ignored) {}
        }
        // The suggested name is the header title, " · ", then the current month abbreviation and
        // year in the device locale.
        String sugerido = (tvTituloAlbum != null ? tvTituloAlbum.getText().toString() : "Mi álbum")
                + " · " + new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(new Date());
        intent.putExtra("preview_album_nombre", sugerido);

        // The panel's collections are copied into new ArrayLists because putStringArrayListExtra
        // only accepts ArrayList.
        if (filtroPanel != null) {
            intent.putStringArrayListExtra("preview_hashtags",
                    new java.util.ArrayList<>(filtroPanel.hashtags));
            intent.putStringArrayListExtra("preview_emociones",
                    new java.util.ArrayList<>(filtroPanel.emociones));
            intent.putStringArrayListExtra("preview_categorias",
                    new java.util.ArrayList<>(filtroPanel.categorias));
            if (filtroPanel.busqueda != null)
                intent.putExtra("preview_busqueda", filtroPanel.busqueda);
            intent.putExtra("preview_favoritos", filtroPanel.soloFavoritos);
        }
        startActivity(intent);
    }

    /** @deprecated Usar {@link #abrirVistaPrevia()}. */
    @Deprecated
    private void mostrarMenuAcciones() { abrirVistaPrevia(); }

    /**
     * Reruns the album with the current range. In biography mode it uses the null range. In the
     * other modes, before a range exists, nothing happens.
     */
    private void recargarAlbumSiPosible() {
        if (fechaDesde != null && fechaHasta != null) {
            cargarYMostrarAlbum(fechaDesde, fechaHasta);
        } else if (MODO_BIOGRAFIA.equals(modo)) {
            cargarYMostrarAlbum(null, null);
        }
    }

    /**
     * Each cell is half the screen width minus 24dp. For example, a 1080px-wide screen at density
     * 3 gives (1080 − 72) / 2 = 504px, plus 4dp of margin on every side.
     */
    private void mostrarFotosEnGrid() {
        if (urlsAlbum.isEmpty()) return;
        tvSeccionFotos.setVisibility(View.VISIBLE);
        glFotos.setVisibility(View.VISIBLE);

        int tamCelda = (getResources().getDisplayMetrics().widthPixels - dpToPx(24)) / 2;

        for (String url : urlsAlbum) {
            ImageView iv = new ImageView(this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width  = tamCelda;
            lp.height = tamCelda;
            lp.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Glide loads each URL asynchronously, shows the placeholder meanwhile and ties the
            // request to this activity's lifecycle.
            Glide.with(this).load(url)
                    .placeholder(R.drawable.placeholder_post)
                    .centerCrop()
                    .into(iv);

            glFotos.addView(iv);
        }
    }

    /**
     * Each entry uses the platform's two-line item. The first line shows the title, or the date
     * when the title is empty. The second line shows at most the first 120 characters of the text
     * followed by an ellipsis, so a 300-character entry shows 120 characters and "…".
     */
    private void mostrarDiariosEnLista() {
        if (diariosAlbum.isEmpty()) return;
        tvSeccionDiarios.setVisibility(View.VISIBLE);
        llDiarios.setVisibility(View.VISIBLE);
        LayoutInflater inf = LayoutInflater.from(this);
        for (GestorBaseDatos.Diario d : diariosAlbum) {
            View item = inf.inflate(android.R.layout.simple_list_item_2, llDiarios, false);
            android.widget.TextView t1 = item.findViewById(android.R.id.text1);
            android.widget.TextView t2 = item.findViewById(android.R.id.text2);
            t1.setText(d.titulo != null && !d.titulo.isEmpty() ? d.titulo : d.fecha);
            t2.setText(d.texto != null ? (d.texto.length() > 120 ? d.texto.substring(0, 120) + "…" : d.texto) : "");
            t1.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), 0);
            t2.setPadding(dpToPx(8), 0, dpToPx(8), dpToPx(8));
            llDiarios.addView(item);
        }
    }

    /**
     * The size shown is an estimate of 5 MB per photo, with diaries not counted. For example, 12
     * photos are reported as 60.
     */
    private void actualizarStats() {
        long mb = urlsAlbum.size() * 5L;
        tvStats.setText(getString(R.string.album_stats, urlsAlbum.size(), mb));
        tvStats.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every result section and empties both containers. cargarYMostrarAlbum then turns back
     * on only the sections that have content.
     */
    private void limpiarVistas() {
        glFotos.removeAllViews();
        llDiarios.removeAllViews();
        tvSinFotos.setVisibility(View.GONE);
        tvLimite.setVisibility(View.GONE);
        tvSeccionFotos.setVisibility(View.GONE);
        tvSeccionDiarios.setVisibility(View.GONE);
        tvStats.setVisibility(View.GONE);
        fabDescargar.setVisibility(View.GONE);
        glFotos.setVisibility(View.GONE);
        llDiarios.setVisibility(View.GONE);
    }

    /**
     * The name falls back from the argument, to the header title, to "Álbum". Confirming the
     * dialog starts generarYGuardarPdf with that name.
     */
    private void confirmarYGenerarPdf(String nombreAlbum) {
        String nombre = nombreAlbum != null ? nombreAlbum
                : (tvTituloAlbum != null ? tvTituloAlbum.getText().toString() : "Álbum");
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Descargar álbum")
                .setMessage("Se generará un PDF con " + bitmapsAlbum.size() + " foto(s). ¿Continuar?")
                .setPositiveButton("Descargar", (d, w) -> generarYGuardarPdf(nombre))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void generarYGuardarPdf(String tituloAlbum) {
        if (bitmapsAlbum.isEmpty()) {
            Toast.makeText(this, getString(R.string.album_sin_fotos), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Generando álbum…", Toast.LENGTH_SHORT).show();
        // Drawing and writing happen on a new thread to keep the UI responsive. The document is
        // closed after saving whatever the result, and the outcome toast is posted back to the UI
        // thread.
        new Thread(() -> {
            android.graphics.pdf.PdfDocument pdf = generarPdfPremium(tituloAlbum);
            boolean ok = guardarPdfEnDescargas(pdf, tituloAlbum);
            pdf.close();
            runOnUiThread(() -> {
                if (ok) Toast.makeText(this, "¡Álbum descargado en tu carpeta Descargas! ✓",
                        Toast.LENGTH_LONG).show();
                else Toast.makeText(this, getString(R.string.album_error), Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    // =========================================================================
    // PDF PREMIUM — portada glassmorphism + fotos 2 col + páginas de diarios
    // =========================================================================
    private static final int COLOR_DARK   = 0xFF0A1E28;
    private static final int COLOR_BRAND  = 0xFF018FB8;
    private static final int COLOR_BRAND2 = 0xFF3DBDFB;
    private static final int COLOR_LIGHT  = 0xFFE0F5FF;

    /**
     * Works in PDF points on 595×842 A4 pages. The photo side is (595 − 56 − 28) / 2 = 255. The
     * cover is page 1, photo pages start at 2, and the diary page, if any, follows the last photo
     * page.
     */
    private android.graphics.pdf.PdfDocument generarPdfPremium(String tituloAlbum) {
        android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
        final int W = 595; // A4 ancho
        final int H = 842; // A4 alto
        final int HEADER_H = 36;
        final int MARGEN = 28;
        final int COLS_FOTO = 2;
        final int ESPACIO = 28;
        int ladoFoto = (W - MARGEN * 2 - (COLS_FOTO - 1) * ESPACIO) / COLS_FOTO; // 255
        final int FOOTER_H = 24;

        /* ── PORTADA ── */
        int numPortada = 1;
        android.graphics.pdf.PdfDocument.Page coverPage =
                pdf.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(W, H, numPortada).create());
        android.graphics.Canvas cv = coverPage.getCanvas();

        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        // Fondo degradado vertical
        android.graphics.LinearGradient grad = new android.graphics.LinearGradient(
                0, 0, 0, H,
                COLOR_DARK,
                0xFF112233,
                android.graphics.Shader.TileMode.CLAMP);
        p.setShader(grad);
        cv.drawRect(0, 0, W, H, p);
        p.setShader(null);

        // Barra de acento superior
        p.setColor(COLOR_BRAND);
        cv.drawRect(0, 0, W, 8, p);

        // Tarjeta "vidrio" central
        final int cardMargin = 60;
        // The card is centred vertically: 421 − 120 = 301 to 541. It spans the full width;
        // cardMargin applies only to the text and the divider line.
        final int cardTop    = H / 2 - 120;
        final int cardBot    = cardTop + 240;
        // An alpha of 0x1A is 26/255, about 10%, so the brand blue only tints the gradient behind
        // it.
        p.setColor(0x1A018FB8);
        cv.drawRect(0, cardTop, W, cardBot, p);

        // Línea decorativa
        p.setColor(COLOR_BRAND2);
        p.setStrokeWidth(1.5f);
        cv.drawLine(cardMargin, cardTop + 110, W - cardMargin, cardTop + 110, p);

        // Etiqueta app
        p.setColor(COLOR_BRAND2);
        p.setTextSize(15);
        p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
        cv.drawText("MemFeel", cardMargin, cardTop + 20, p);

        // Título del álbum (multilínea si necesario)
        p.setColor(0xFFFFFFFF);
        p.setTextSize(30);
        p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
        // Word wrap manual
        float yTitulo = cardTop + 130;
        float maxWidth = W - cardMargin * 2;
        String[] palabras = tituloAlbum.split(" ");
        StringBuilder linea = new StringBuilder();
        for (String palabra : palabras) {
            String prueba = linea.length() == 0 ? palabra : linea + " " + palabra;
            if (p.measureText(prueba) > maxWidth) {
                cv.drawText(linea.toString(), cardMargin, yTitulo, p);
                yTitulo += 40;
                linea = new StringBuilder(palabra);
            } else {
                linea = new StringBuilder(prueba);
            }
        }
        if (linea.length() > 0) cv.drawText(linea.toString(), cardMargin, yTitulo, p);

        // Subtítulo fecha/periodo
        p.setColor(COLOR_BRAND2);
        p.setTextSize(12);
        p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL));
        String subtitulo = construirSubtitulo();
        // The subtitle sits 30 below the last title line, so a long title pushes it down.
        cv.drawText(subtitulo, cardMargin, yTitulo + 30, p);

        // Tagline
        p.setColor(0x99FFFFFF);
        p.setTextSize(10);
        p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.ITALIC));
        cv.drawText("Tu historia, tu legado.", cardMargin, H - 50, p);

        // Barra inferior
        p.setColor(COLOR_BRAND);
        p.setShader(null);
        cv.drawRect(0, H - 8, W, H, p);

        // Stats portada
        p.setColor(0x66FFFFFF);
        p.setTextSize(9);
        p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL));
        // The cover counts photos from bitmapsAlbum and diary entries from diariosAlbum, the same
        // lists the pages below draw.
        cv.drawText(bitmapsAlbum.size() + " fotos · " + diariosAlbum.size() + " entradas de diario",
                cardMargin, H - 20, p);

        pdf.finishPage(coverPage);

        /* ── PÁGINAS DE FOTOS ── */
        int numPagina = 2;
        android.graphics.pdf.PdfDocument.Page page =
                pdf.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(W, H, numPagina).create());
        cv = page.getCanvas();

        // Encabezado página
        dibujarEncabezadoPagina(cv, tituloAlbum, numPagina, W, HEADER_H, COLOR_BRAND, 0xFFFFFFFF);

        int col = 0, fila = 0;
        // The first photo row starts 12 points below the 36-point header, at y = 48.
        int offsetYInicio = HEADER_H + 12;

        for (int i = 0; i < bitmapsAlbum.size(); i++) {
            Bitmap bmp = bitmapsAlbum.get(i);
            int x = MARGEN + col * (ladoFoto + ESPACIO);
            // Rows are 255 + 28 + 14 = 297 apart, so they start at 48 and 345. A third row at 642
            // fails the check below, since 642 + 255 + 14 = 911 > 842 − 24 − 10 = 808. Each photo
            // page therefore holds two rows of two, four photos.
            int y = offsetYInicio + fila * (ladoFoto + ESPACIO + 14); // 14 de espacio extra entre filas

            // Nueva página si no cabe
            if (y + ladoFoto + 14 > H - FOOTER_H - 10) {
                dibujarPiePagina(cv, W, H, FOOTER_H, COLOR_BRAND, numPagina);
                pdf.finishPage(page);
                numPagina++;
                page = pdf.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(W, H, numPagina).create());
                cv = page.getCanvas();
                dibujarEncabezadoPagina(cv, tituloAlbum, numPagina, W, HEADER_H, COLOR_BRAND, 0xFFFFFFFF);
                col = 0; fila = 0;
                x = MARGEN; y = offsetYInicio;
            }

            // Marco redondeado
            android.graphics.Paint marco = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            marco.setColor(0xFFF0F0F0);
            // A light rounded frame 3 points larger than the photo on each side.
            cv.drawRoundRect(new android.graphics.RectF(x - 3, y - 3, x + ladoFoto + 3, y + ladoFoto + 3), 6, 6, marco);

            // Foto escalada al hueco
            android.graphics.Paint imgPaint = new android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
            // Every photo is scaled to a 255×255 square without keeping its aspect ratio. The
            // scaled copy is recycled right after drawing; the source bitmap is left as it is.
            Bitmap escalado = Bitmap.createScaledBitmap(bmp, ladoFoto, ladoFoto, true);
            cv.drawBitmap(escalado, x, y, imgPaint);
            escalado.recycle();

            col++; if (col >= COLS_FOTO) { col = 0; fila++; }
        }

        // The last photo page is always closed here. With an empty list, page 2 carries only its
        // header and footer.
        dibujarPiePagina(cv, W, H, FOOTER_H, COLOR_BRAND, numPagina);
        pdf.finishPage(page);

        /* ── PÁGINAS DE DIARIOS ── */
        if (!diariosAlbum.isEmpty()) {
            numPagina++;
            page = pdf.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(W, H, numPagina).create());
            cv = page.getCanvas();
            // Fondo suave
            android.graphics.Paint bgP = new android.graphics.Paint();
            bgP.setColor(COLOR_LIGHT);
            cv.drawRect(0, 0, W, H, bgP);

            dibujarEncabezadoPagina(cv, "Entradas de Diario", numPagina, W, HEADER_H, COLOR_BRAND, 0xFFFFFFFF);

            int yD = HEADER_H + 24;
            android.graphics.Paint tituloDiario = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            tituloDiario.setTextSize(11);
            tituloDiario.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
            tituloDiario.setColor(COLOR_DARK);

            android.graphics.Paint textoDiario = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            textoDiario.setTextSize(9.5f);
            textoDiario.setColor(0xFF37474F);

            android.graphics.Paint lineaP = new android.graphics.Paint();
            lineaP.setColor(0xFFBBDEFB);
            lineaP.setStrokeWidth(0.8f);

            for (GestorBaseDatos.Diario d : diariosAlbum) {
                if (yD > H - FOOTER_H - 40) break; // máx. una página
                cv.drawText("• " + (d.titulo != null && !d.titulo.isEmpty() ? d.titulo : d.fecha),
                        MARGEN, yD, tituloDiario);
                yD += 14;
                if (d.texto != null && !d.texto.isEmpty()) {
                    // The text is first cut to 200 characters plus an ellipsis, but only its first
                    // 95 characters are drawn, as a single line. For a 300-character entry that
                    // line is the first 95 characters, with no ellipsis visible.
                    String ext = d.texto.length() > 200 ? d.texto.substring(0, 200) + "…" : d.texto;
                    cv.drawText(ext.substring(0, Math.min(ext.length(), 95)), MARGEN + 10, yD, textoDiario);
                    yD += 12;
                }
                cv.drawLine(MARGEN, yD + 2, W - MARGEN, yD + 2, lineaP);
                yD += 12;
            }
            dibujarPiePagina(cv, W, H, FOOTER_H, COLOR_BRAND, numPagina);
            pdf.finishPage(page);
        }

        return pdf;
    }

    /**
     * H here is the header height, not the page height. The title is drawn left and the page
     * number right-aligned on a baseline 8 above the bar's bottom edge. The alignment is reset to
     * LEFT afterwards.
     */
    private void dibujarEncabezadoPagina(android.graphics.Canvas c, String titulo,
                                          int pagNum, int W, int H,
                                          int colorBar, int colorTxt) {
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(colorBar);
        c.drawRect(0, 0, W, H, p);
        p.setColor(colorTxt);
        p.setTextSize(10);
        p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
        c.drawText(titulo, 12, H - 8, p);
        p.setTextAlign(android.graphics.Paint.Align.RIGHT);
        c.drawText("pág. " + pagNum, W - 12, H - 8, p);
        p.setTextAlign(android.graphics.Paint.Align.LEFT);
    }

    /**
     * Draws a bar of footerH points along the bottom edge with centred white text 8 points above
     * the page bottom. pageNum is accepted but not drawn.
     */
    private void dibujarPiePagina(android.graphics.Canvas c, int W, int H, int footerH,
                                   int colorBar, int pageNum) {
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(colorBar);
        c.drawRect(0, H - footerH, W, H, p);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(8);
        p.setTextAlign(android.graphics.Paint.Align.CENTER);
        c.drawText("MemFeel · Tu historia, tu legado.", W / 2f, H - 8, p);
        p.setTextAlign(android.graphics.Paint.Align.LEFT);
    }

    /**
     * Chooses the cover subtitle: the explicit range first, then the spinner year, and otherwise
     * the whole-biography label.
     */
    private String construirSubtitulo() {
        if (fechaDesde != null && fechaHasta != null)
            return FMT_DISPLAY.format(fechaDesde) + "  —  " + FMT_DISPLAY.format(fechaHasta);
        if (spinnerAnio != null && spinnerAnio.getSelectedItem() != null)
            return "Año " + spinnerAnio.getSelectedItem().toString();
        return "Biografía completa";
    }

    /**
     * In the file name, every character other than ASCII letters, digits, Spanish accented vowels
     * and ñ becomes an underscore, and a millisecond timestamp keeps names distinct. On Android 10
     * and later the file is inserted through MediaStore with IS_PENDING set to 1 while writing,
     * then 0, so other apps see only the finished file. Older versions write straight into the
     * public Downloads directory. An IOException returns false.
     */
    private boolean guardarPdfEnDescargas(android.graphics.pdf.PdfDocument pdf, String nombre) {
        String nombreArchivo = "memfeel_" + nombre.replaceAll("[^a-zA-Z0-9áéíóúÁÉÍÓÚñÑ]", "_") + "_" + System.currentTimeMillis() + ".pdf";
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, nombreArchivo);
                cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/pdf");
                cv.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
                android.net.Uri uri = getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return false;
                try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                    pdf.writeTo(os);
                }
                cv.clear(); cv.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(uri, cv, null, null);
                return true;
            } else {
                File dir = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                File file = new File(dir, nombreArchivo);
                try (java.io.OutputStream os = new java.io.FileOutputStream(file)) {
                    pdf.writeTo(os);
                }
                return true;
            }
        } catch (IOException e) { e.printStackTrace(); return false; }
    }

    /**
     * With no bounds at all, everything matches, which is the biography case. A missing date never
     * matches. Post timestamps are cut to their date part and parse to midnight. Both bounds are
     * inclusive, so an item dated the start day matches because midnight is not before a 00:00
     * start. Either bound may be null on its own. Unparseable text counts as out of range.
     */
    private boolean estaEnRango(String fechaStr, SimpleDateFormat fmt, Date desde, Date hasta) {
        if (desde == null && hasta == null) return true;
        if (fechaStr == null || fechaStr.isEmpty()) return false;
        try {
            // Comparing by reference works because FMT_PUB and FMT_DIARIO are single static
            // instances, so only post dates are trimmed.
            String lookup = (fechaStr.length() > 10 && fmt == FMT_PUB) ? fechaStr.substring(0, 10) : fechaStr;
            Date fecha = fmt.parse(lookup);
            if (fecha == null) return false;
            if (desde != null && fecha.before(desde)) return false;
            return hasta == null || !fecha.after(hasta);
        } catch (ParseException e) { return false; }
    }

    /**
     * Case-insensitive test: true when the string contains "video" or ends in one of five common
     * video extensions.
     */
    private boolean esVideo(String mediaExtra) {
        if (mediaExtra == null || mediaExtra.isEmpty()) return false;
        String lower = mediaExtra.toLowerCase(Locale.ROOT);
        return lower.contains("video") || lower.endsWith(".mp4") || lower.endsWith(".3gp")
                || lower.endsWith(".mkv") || lower.endsWith(".avi") || lower.endsWith(".mov");
    }

    /**
     * Drops everything up to the first comma, such as a data-URI header, before decoding. Any
     * exception, including a null argument, yields null.
     */
    private byte[] decodeBase64(String b64) {
        try { if (b64.contains(",")) b64 = b64.substring(b64.indexOf(',') + 1);
            return android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
        } catch (Exception e) { return null; }
    }

    /**
     * Uses a two-pass decode. The first pass reads only the dimensions, and the second decodes
     * with the sample size they imply, so a large image is never decoded at full size. Any failure
     * returns null.
     */
    private Bitmap decodeBitmap(byte[] bytes, int maxSize) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            opts.inSampleSize = calcSampleSize(opts, maxSize, maxSize);
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (Exception e) { return null; }
    }

    /**
     * Computes the rounded height and width ratios and takes the smaller one. For example,
     * 4000×3000 against 1000×1000 gives min(4, 3) = 3. Images already within the bounds keep a
     * sample size of 1.
     */
    private int calcSampleSize(BitmapFactory.Options opts, int reqW, int reqH) {
        int h = opts.outHeight, w = opts.outWidth, ss = 1;
        if (h > reqH || w > reqW) {
            int hR = Math.round((float) h / reqH);
            int wR = Math.round((float) w / reqW);
            ss = Math.min(hR, wR);
        }
        return ss;
    }

    /**
     * Scales by the display density and rounds. For example, 24dp at density 2.75 is 66px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Each bottom-bar item is wired only if this layout contains it. Every item starts its screen
     * as a new activity on top of this one.
     */
    private void configurarNavegacion() {
        if (findViewById(R.id.cl_nav_inicio) != null)
            findViewById(R.id.cl_nav_inicio).setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        if (findViewById(R.id.cl_nav_perfil) != null)
            findViewById(R.id.cl_nav_perfil).setOnClickListener(v -> startActivity(new Intent(this, PerfilActivity.class)));
        if (findViewById(R.id.cl_nav_calendario) != null)
            findViewById(R.id.cl_nav_calendario).setOnClickListener(v -> startActivity(new Intent(this, CalendarioActivity.class)));
        if (findViewById(R.id.cl_nav_legado) != null)
            findViewById(R.id.cl_nav_legado).setOnClickListener(v -> startActivity(new Intent(this, MiLegadoActivity.class)));
        // Nav árbol familiar
        if (findViewById(R.id.cl_nav_arbol) != null)
            findViewById(R.id.cl_nav_arbol).setOnClickListener(v -> startActivity(new Intent(this, MiArbolFamiliarActivity.class)));
    }

    /**
     * Forwards the lifecycle to the banner, so ad loading pauses in the background and the view is
     * released on destroy.
     */
    @Override protected void onResume()  { super.onResume();  if (adView != null) adView.resume(); }
    @Override protected void onPause()   { super.onPause();   if (adView != null) adView.pause(); }
    @Override protected void onDestroy() { super.onDestroy(); if (adView != null) adView.destroy(); }
}
