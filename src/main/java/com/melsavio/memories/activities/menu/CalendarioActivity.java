/*
 * Shows a month calendar of the session user's publications and diary entries, with a collapsible
 * filter panel and a paged list of the tapped day's items. onResume fetches favourites,
 * publications and diaries from the remote API into in-memory caches. Each response redraws the
 * grid through refrescarCalendario and, when a day is selected, reloads that day's list. The
 * filter panel is built in code and writes the filtro* fields; every change calls
 * recargarSiHayDiaSeleccionado, which runs cumpleFiltros over the caches. Grid marks honour only
 * the favourites filter, while the day list honours all of them.
 */
package com.melsavio.memories.activities.menu;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Screen state lives in fields rather than parameters: the visible month (mesVisible, añoVisible),
 * the selected day (diaSeleccionado, mesSeleccionado, añoSeleccionado, -1 when none), the active
 * filters and the caches of remote data. Most methods read these fields directly, so the order in
 * which they are set matters.
 */
public class CalendarioActivity extends BaseActivity {

    /**
     * Views looked up from act_calendario in enlazarVistas. llPanelPublicaciones is the day panel
     * below the grid, hidden until a day is tapped.
     */
    private LinearLayout llContenedorCalendarioUnico, llPanelPublicaciones;
    private ScrollView svCalendarios;
    private TextView tvFechaSeleccionada, tvSinPublicaciones;
    /**
     * llContenedorTarjetas is not in the layout: enlazarVistas creates it and inserts it into
     * llPanelPublicaciones just before the day pagination row.
     */
    private LinearLayout llSinPublicaciones, llContenedorTarjetas;
    private ImageView ivConfiguracion, btnMesAnterior, btnMesSiguiente;

    /**
     * Month and weekday names come from string arrays. Emotion and category names are resolved in
     * onCreate from the RES_NOMBRES_* ids, in the same index order as EMOCIONES and CATEGORIAS.
     */
    private String[] nombresMeses, diasSemana, nombresEmociones, nombresCategorias;
    /**
     * Month accent colours, picked as COLORES_CORPORATIVOS[month % 6]. With twelve months each
     * entry serves two months; for example, month index 7 uses entry 1, the same as index 1.
     */
    private static final String[] COLORES_CORPORATIVOS = {
            "#ffde59", "#7ed957", "#ff66c4", "#ff3131", "#8c52ff", "#004aad"
    };

    /**
     * Emotion keys stored in filtroEmociones. Index i pairs with COLORES_EMOCIONES[i] and
     * RES_NOMBRES_EMOCIONES[i], so the three arrays must keep the same order and length.
     */
    private static final String[] EMOCIONES = {
            "ALEGRÍA", "CONFIANZA", "PASIÓN", "RABIA", "MIEDO", "TRISTEZA"
    };
    private static final String[] COLORES_EMOCIONES = {
            "#ffde59", "#7ed957", "#ff66c4", "#ff3131", "#8c52ff", "#004aad"
    };
    private static final int[] RES_NOMBRES_EMOCIONES = {
            R.string.emo_alegria, R.string.emo_confianza, R.string.emo_pasion,
            R.string.emo_rabia, R.string.emo_miedo, R.string.emo_tristeza
    };

    /**
     * Category keys stored in filtroCategorias, paired by index with RES_NOMBRES_CATEGORIAS. The
     * upper-case key, not the translated label, is what the filter compares.
     */
    private static final String[] CATEGORIAS = {
            "FAMILIA", "AMISTAD", "PAREJA", "TRABAJO", "DEPORTE", "OCIO"
    };
    private static final int[] RES_NOMBRES_CATEGORIAS = {
            R.string.cat_familia, R.string.cat_amistad, R.string.cat_pareja,
            R.string.cat_trabajo, R.string.cat_deporte, R.string.cat_ocio
    };

    private TextView tvMesActualPaginacion;
    /**
     * mesVisible is zero-based like Calendar.MONTH and stays within 0..11 through cambiarMes,
     * which also carries the year.
     */
    private int mesVisible, añoVisible;

    // --- PANEL DE FILTROS ---
    private GestorBaseDatos db;

    /**
     * Filter panel views. filtrosVisibles tracks whether the collapsible panel is open and decides
     * the arrow text shown next to the label.
     */
    private LinearLayout llPanelFiltros;
    private TextView tvFlechaFiltros, tvFiltrosActivos;
    private boolean filtrosVisibles = false;

    /**
     * Active filters, where null or empty means no restriction. filtroTipo is null, "pub" or
     * "diario". The two text filters hold only trimmed, non-empty input.
     */
    private String filtroTipo = null;
    private Set<String> filtroEmociones = new HashSet<>();
    private boolean filtroSoloFavoritos = false;
    private String filtroBusqueda = null;
    private String filtroUbicacion = null;
    /**
     * Range bounds set at local midnight by mostrarDatePicker. The upper bound is widened to the
     * end of its day only at comparison time, by ajustarFinDeDia.
     */
    private Date filtroFechaDesde = null;
    private Date filtroFechaHasta = null;

    /**
     * The display format follows the device locale. The two parsers below use a fixed Locale.US
     * for the stored yyyy-MM-dd publication dates and dd/MM/yyyy diary dates.
     */
    private final SimpleDateFormat sdfDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    private final SimpleDateFormat sdfPub = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat sdfDiario = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    private EditText etBusqueda;
    private EditText etUbicacion;
    private TextView tvFechaDesde, tvFechaHasta;
    private TextView chipTodos, chipPublicaciones, chipDiarios, chipFavoritos;
    /**
     * chipsEmociones holds the icon-plus-text layouts so actualizarChipsEmocion can restyle them.
     * chipsCategorias holds plain text chips.
     */
    private View[] chipsEmociones;
    private TextView[] chipsCategorias;
    /**
     * Read from shared preferences in onCreate and empty when absent. It is used as the owner of
     * mapped diary entries and is passed to the highlighted-dates section.
     */
    private String correoUsuarioLogueado;
    /**
     * Multi-select sets. Category and emotion matching are delegated to
     * FiltroPublicacionesPanel.contieneClave, and hashtag matching to
     * AppUtils.cumpleFiltroHashtags.
     */
    private Set<String> filtroCategorias = new HashSet<>();
    private Set<String> filtroHashtags = new HashSet<>();
    /**
     * Row of hashtag chips, rebuilt by cargarChipsHashtags from the current publication cache.
     */
    private LinearLayout llFilaHashtags;
    private FechasDestacadasSeccion seccionFechas;

    /**
     * The selected day's items after filtering, with publications first and then diary entries,
     * each in cache order. They are shown three per page, and paginaActualDia is the zero-based
     * page.
     */
    private List<Object> itemsDelDiaTotal = new ArrayList<>();
    private int paginaActualDia = 0;
    private final int ITEMS_POR_PAGINA_DIA = 3;
    private LinearLayout llPaginacionDia;
    private ImageView btnPagAnteriorDia, btnPagSiguienteDia;
    private TextView tvPagInfoDia;

    /**
     * -1 in all three means nothing is selected. celdaSeleccionada is the grid cell currently
     * drawn as selected; it is restored to its normal look when another day is tapped.
     */
    private int diaSeleccionado = -1;
    private int mesSeleccionado = -1;
    private int añoSeleccionado = -1;
    private View celdaSeleccionada = null;

    /**
     * In-memory copies of the remote data, replaced as a whole on each successful response. The
     * grid marks and the day list are both computed from these lists.
     */
    private final List<GestorBaseDatos.Publicacion> cachePubs = new ArrayList<>();
    private final List<GestorBaseDatos.Diario> cacheDiarios = new ArrayList<>();
    /**
     * Ids of publications the user has favourited. The set is filled from the server and changed
     * locally at once by toggleFavoritoCalendario.
     */
    private final java.util.Set<Integer> favoritosIds = new java.util.HashSet<>();

    /**
     * Order matters here. The localised names must be loaded before enlazarVistas builds the
     * chips, and the visible month must be set before actualizarCalendario draws the first grid
     * from still-empty caches. Remote data only arrives after onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_calendario);

        // An absent preference yields an empty string rather than null.
        correoUsuarioLogueado = getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE)
                .getString("correo_usuario", "");

        db = new GestorBaseDatos(this);
        nombresMeses = getResources().getStringArray(R.array.nombres_meses);
        diasSemana = getResources().getStringArray(R.array.dias_semana);

        // Resolved once, so the chips show names in the same order as EMOCIONES.
        nombresEmociones = new String[RES_NOMBRES_EMOCIONES.length];
        for (int i = 0; i < RES_NOMBRES_EMOCIONES.length; i++) {
            nombresEmociones[i] = getString(RES_NOMBRES_EMOCIONES[i]);
        }

        nombresCategorias = new String[RES_NOMBRES_CATEGORIAS.length];
        for (int i = 0; i < RES_NOMBRES_CATEGORIAS.length; i++) {
            nombresCategorias[i] = getString(RES_NOMBRES_CATEGORIAS[i]);
        }

        // The calendar opens on the current month and year.
        Calendar hoy = Calendar.getInstance();
        añoVisible = hoy.get(Calendar.YEAR);
        mesVisible = hoy.get(Calendar.MONTH);

        enlazarVistas();
        configurarNavegacion();
        resaltarNavActivo(R.id.cl_nav_calendario);
        actualizarCalendario();

        // The highlighted-dates section is only created when the layout contains its container;
        // onResume checks for null before rendering it.
        ViewGroup contFechas = findViewById(R.id.ll_fechas_destacadas);
        if (contFechas != null) {
            seccionFechas = new FechasDestacadasSeccion(this, contFechas, correoUsuarioLogueado);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so changes made in the edit, detail or camera screens
        // appear when the user comes back.
        cargarDatosRemotos();
        if (seccionFechas != null) seccionFechas.render();
    }

    // ── datos desde la API ──────────────────────────────────────────────

    private void cargarDatosRemotos() {
        // The session user id is the owner for the favourites request and filters the publication
        // list down to the user's own posts.
        final int miId = new com.melsavio.memories.data.remote.SessionManager(this).getUserId();
        com.melsavio.memories.data.remote.ApiService api =
                com.melsavio.memories.data.remote.ApiClient.getApi(this);

        // Three independent requests are sent. Each response redraws the grid and reloads the
        // selected day, so the screen can refresh up to three times, in whatever order the answers
        // arrive.
        api.favoritosDeUsuario(miId).enqueue(new retrofit2.Callback<java.util.List<com.melsavio.memories.data.remote.model.ReaccionRemota>>() {
            @Override public void onResponse(retrofit2.Call<java.util.List<com.melsavio.memories.data.remote.model.ReaccionRemota>> c, retrofit2.Response<java.util.List<com.melsavio.memories.data.remote.model.ReaccionRemota>> r) {
                // Only a successful response with a body replaces the set. An error status keeps
                // the old ids but still triggers a refresh, while a network failure does nothing
                // at all.
                if (r.isSuccessful() && r.body() != null) {
                    favoritosIds.clear();
                    for (com.melsavio.memories.data.remote.model.ReaccionRemota x : r.body()) favoritosIds.add(x.publicacion_id);
                }
                refrescarCalendario();
            }
            @Override public void onFailure(retrofit2.Call<java.util.List<com.melsavio.memories.data.remote.model.ReaccionRemota>> c, Throwable t) { }
        });

        // The endpoint returns publications of all users. Only those whose user_id equals the
        // session id enter cachePubs, each converted by mapearPubCalendario.
        api.publicaciones().enqueue(new retrofit2.Callback<com.melsavio.memories.data.remote.model.PublicacionListResponse>() {
            @Override public void onResponse(retrofit2.Call<com.melsavio.memories.data.remote.model.PublicacionListResponse> c, retrofit2.Response<com.melsavio.memories.data.remote.model.PublicacionListResponse> r) {
                if (r.isSuccessful() && r.body() != null && r.body().data != null) {
                    cachePubs.clear();
                    for (com.melsavio.memories.data.remote.model.Publicacion pr : r.body().data) {
                        if (pr.user_id == miId) cachePubs.add(mapearPubCalendario(pr));
                    }
                }
                refrescarCalendario();
            }
            @Override public void onFailure(retrofit2.Call<com.melsavio.memories.data.remote.model.PublicacionListResponse> c, Throwable t) { }
        });

        // When the diary section is not available, no diary request is made and cacheDiarios keeps
        // whatever it held before.
        if (!com.melsavio.memories.utils.FasesLanzamiento.disponible(
                com.melsavio.memories.utils.FasesLanzamiento.Seccion.MI_DIARIO)) return;
        api.diaryList().enqueue(new retrofit2.Callback<java.util.List<com.melsavio.memories.data.remote.model.Diary>>() {
            @Override public void onResponse(retrofit2.Call<java.util.List<com.melsavio.memories.data.remote.model.Diary>> c, retrofit2.Response<java.util.List<com.melsavio.memories.data.remote.model.Diary>> r) {
                if (r.isSuccessful() && r.body() != null) {
                    cacheDiarios.clear();
                    // Each remote diary is converted so its date is in the dd/MM/yyyy form the
                    // calendar lookups expect.
                    for (com.melsavio.memories.data.remote.model.Diary d : r.body()) cacheDiarios.add(mapearDiarioCalendario(d));
                }
                refrescarCalendario();
            }
            @Override public void onFailure(retrofit2.Call<java.util.List<com.melsavio.memories.data.remote.model.Diary>> c, Throwable t) { }
        });
    }

    /**
     * Redraws the month grid, then refills the day panel if a day is selected. It is called after
     * every change to the caches.
     */
    private void refrescarCalendario() {
        actualizarCalendario();
        recargarSiHayDiaSeleccionado();
    }

    /**
     * Converts a remote publication into the record the calendar code uses. The image is the URL
     * of the first entry in images, then urlfoto_url, then an empty string. Title and body are
     * split out of the single contenido field by AppUtils. A null category, emotion, date or
     * visibility becomes an empty string.
     */
    private GestorBaseDatos.Publicacion mapearPubCalendario(com.melsavio.memories.data.remote.model.Publicacion r) {
        // With no user object, the author text is empty.
        String autor = r.user != null ? r.user.nombreCompleto() : "";
        String img = "";
        if (r.images != null && !r.images.isEmpty() && r.images.get(0).url != null) img = r.images.get(0).url;
        else if (r.urlfoto_url != null) img = r.urlfoto_url;
        return new GestorBaseDatos.Publicacion(r.id, autor,
                com.melsavio.memories.utils.AppUtils.tituloDeContenido(r.contenido),
                com.melsavio.memories.utils.AppUtils.cuerpoDeContenido(r.contenido),
                img, r.categoria != null ? r.categoria : "",
                r.emocion != null ? r.emocion : "", r.fecha != null ? r.fecha : "",
                "", r.visibility != null ? r.visibility : "", "", null);
    }

    /**
     * Builds a diary record owned by the logged-in email. Its date is reformatted from created_at
     * to match the dd/MM/yyyy prefix used by the grid and the day lookups. The title is empty, and
     * the card colour is derived from the emotion through AppUtils.
     */
    private GestorBaseDatos.Diario mapearDiarioCalendario(com.melsavio.memories.data.remote.model.Diary d) {
        String emocion = d.emocion != null ? d.emocion : "";
        return new GestorBaseDatos.Diario(d.id, correoUsuarioLogueado, isoADdMmYyyy(d.created_at),
                "", d.content != null ? d.content : "", emocion,
                com.melsavio.memories.utils.AppUtils.obtenerHexDeEmocion(emocion), "");
    }

    /**
     * Takes the first ten characters of an ISO timestamp and reorders them, so yyyy-MM-ddTHH:mm...
     * becomes dd/MM/yyyy. Null input, input shorter than ten characters, or fewer than three
     * dash-separated parts give an empty string, which matches no calendar day.
     */
    private String isoADdMmYyyy(String iso) {
        if (iso == null || iso.length() < 10) return "";
        String[] p = iso.substring(0, 10).split("-");
        if (p.length < 3) return "";
        return p[2] + "/" + p[1] + "/" + p[0];
    }

    /**
     * Flips the favourite state of a publication. The local set is updated first, so the card can
     * read the new state right after the call. The server request is then sent, and its callback
     * does nothing with the answer. The id is narrowed to int to match the set and the API.
     */
    private void toggleFavoritoCalendario(long pubId, String emocion) {
        int id = (int) pubId;
        com.melsavio.memories.data.remote.ApiService api = com.melsavio.memories.data.remote.ApiClient.getApi(this);
        retrofit2.Callback<okhttp3.ResponseBody> cb = new retrofit2.Callback<okhttp3.ResponseBody>() {
            @Override public void onResponse(retrofit2.Call<okhttp3.ResponseBody> c, retrofit2.Response<okhttp3.ResponseBody> r) { }
            @Override public void onFailure(retrofit2.Call<okhttp3.ResponseBody> c, Throwable t) { }
        };
        if (favoritosIds.contains(id)) {
            favoritosIds.remove(id);
            api.favoritoQuitar(id).enqueue(cb);
        } else {
            favoritosIds.add(id);
            // Marking sends the publication's emotion, normalised to one of the six API keys.
            api.favoritoMarcar(new com.melsavio.memories.data.remote.model.ReaccionRequest(id, emocionApiCalendario(emocion))).enqueue(cb);
        }
    }

    /**
     * Maps a display emotion to an API key by lower-casing with Locale.ROOT, replacing accented
     * vowels and ñ, and trimming. For example, PASIÓN becomes pasion. Null, empty or unrecognised
     * input falls back to alegria.
     */
    private String emocionApiCalendario(String e) {
        if (e == null || e.isEmpty()) return "alegria";
        String x = e.toLowerCase(java.util.Locale.ROOT)
                .replace('á','a').replace('é','e').replace('í','i').replace('ó','o').replace('ú','u').replace('ñ','n').trim();
        switch (x) {
            case "alegria": case "rabia": case "tristeza": case "miedo": case "pasion": case "confianza": return x;
            default: return "alegria";
        }
    }

    /**
     * Deletes a publication on the server. Only after a successful answer is it dropped from
     * cachePubs and the screen refreshed. An error status shows a toast with the HTTP code, and a
     * network failure shows a no-connection toast.
     */
    private void eliminarPublicacionApi(long pubId) {
        com.melsavio.memories.data.remote.ApiClient.getApi(this).publicacionEliminar((int) pubId)
                .enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
                    @Override public void onResponse(retrofit2.Call<okhttp3.ResponseBody> c, retrofit2.Response<okhttp3.ResponseBody> r) {
                        if (r.isSuccessful()) {
                            // An explicit Iterator is used so entries can be removed while walking
                            // the list; every entry with the matching id goes.
                            java.util.Iterator<GestorBaseDatos.Publicacion> it = cachePubs.iterator();
                            while (it.hasNext()) if (it.next().id == pubId) it.remove();
                            refrescarCalendario();
                        } else {
                            Toast.makeText(CalendarioActivity.this, "No se pudo eliminar (" + r.code() + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override public void onFailure(retrofit2.Call<okhttp3.ResponseBody> c, Throwable t) {
                        Toast.makeText(CalendarioActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same flow as eliminarPublicacionApi for diary entries, removing matches from cacheDiarios
     * only on success.
     */
    private void eliminarDiarioApi(long diarioId) {
        com.melsavio.memories.data.remote.ApiClient.getApi(this).diaryDelete(diarioId)
                .enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
                    @Override public void onResponse(retrofit2.Call<okhttp3.ResponseBody> c, retrofit2.Response<okhttp3.ResponseBody> r) {
                        if (r.isSuccessful()) {
                            java.util.Iterator<GestorBaseDatos.Diario> it = cacheDiarios.iterator();
                            while (it.hasNext()) if (it.next().id == diarioId) it.remove();
                            refrescarCalendario();
                        } else {
                            Toast.makeText(CalendarioActivity.this, "No se pudo eliminar (" + r.code() + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override public void onFailure(retrofit2.Call<okhttp3.ResponseBody> c, Throwable t) {
                        Toast.makeText(CalendarioActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Looks up the layout views, builds the filter bar, creates the card container and wires the
     * month and page buttons. construirBarraFiltros reads the parent of
     * llContenedorCalendarioUnico, so it must run after that lookup.
     */
    private void enlazarVistas() {
        svCalendarios = findViewById(R.id.sv_calendarios);
        llContenedorCalendarioUnico = findViewById(R.id.ll_contenedor_calendario_unico);
        llPanelPublicaciones = findViewById(R.id.ll_panel_publicaciones);
        tvFechaSeleccionada = findViewById(R.id.tv_fecha_seleccionada);
        tvSinPublicaciones = findViewById(R.id.tv_sin_publicaciones);
        llSinPublicaciones = findViewById(R.id.ll_sin_publicaciones);
        ivConfiguracion = findViewById(R.id.iv_configuracion);
        btnMesAnterior = findViewById(R.id.btn_mes_anterior);
        btnMesSiguiente = findViewById(R.id.btn_mes_siguiente);
        tvMesActualPaginacion = findViewById(R.id.tv_mes_actual_paginacion);

        // Referencias a la paginación del XML
        llPaginacionDia = findViewById(R.id.ll_paginacion_dia);
        btnPagAnteriorDia = findViewById(R.id.btn_pag_anterior_dia);
        btnPagSiguienteDia = findViewById(R.id.btn_pag_siguiente_dia);
        tvPagInfoDia = findViewById(R.id.tv_pag_info_dia);

        construirBarraFiltros();

        // Cards for the selected day are added here by mostrarPaginaActual; it is cleared on each
        // page change.
        llContenedorTarjetas = new LinearLayout(this);
        llContenedorTarjetas.setOrientation(LinearLayout.VERTICAL);
        llContenedorTarjetas.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (llPanelPublicaciones != null) {
            // Insertamos el contenedor justo antes de los controles de paginación
            int idx = llPanelPublicaciones.indexOfChild(llPaginacionDia);
            // If the pagination row is not a child of the panel, the card container is appended at
            // the end instead.
            if (idx >= 0) {
                llPanelPublicaciones.addView(llContenedorTarjetas, idx);
            } else {
                llPanelPublicaciones.addView(llContenedorTarjetas);
            }
            // The day panel stays hidden until a day is tapped.
            llPanelPublicaciones.setVisibility(View.GONE);
        }

        if (ivConfiguracion != null) {
            ivConfiguracion.setOnClickListener(v -> startActivity(new Intent(CalendarioActivity.this, AjustesActivity.class)));
        }

        // Month buttons move by one month; cambiarMes handles the year rollover.
        btnMesAnterior.setOnClickListener(v -> cambiarMes(-1));
        btnMesSiguiente.setOnClickListener(v -> cambiarMes(1));

        // Lógica para cambiar de página en el PANEL INFERIOR
        btnPagAnteriorDia.setOnClickListener(v -> {
            // Previous does nothing on the first page.
            if (paginaActualDia > 0) {
                paginaActualDia--;
                mostrarPaginaActual();
            }
        });

        btnPagSiguienteDia.setOnClickListener(v -> {
            // The page count is the ceiling of items over three. For example, 7 items give 3
            // pages, so Next stops at page index 2.
            int total = (int) Math.ceil(itemsDelDiaTotal.size() / (double) ITEMS_POR_PAGINA_DIA);
            if (paginaActualDia < total - 1) {
                paginaActualDia++;
                mostrarPaginaActual();
            }
        });
    }

    /**
     * Builds the whole filter UI in code and inserts it above the calendar. The calendar
     * container's parent is cast to LinearLayout, and with no parent nothing is built. Each
     * control writes one filter field, refreshes the active-count label and reloads the selected
     * day.
     */
    private void construirBarraFiltros() {
        LinearLayout llDentroScroll = (LinearLayout) llContenedorCalendarioUnico.getParent();
        if (llDentroScroll == null) return;
        // The index is read before any view is added. The button row lands at that index and the
        // panel right after it, leaving the calendar below both.
        int idxCalendario = llDentroScroll.indexOfChild(llContenedorCalendarioUnico);

        LinearLayout llBotonFiltros = new LinearLayout(this);
        llBotonFiltros.setOrientation(LinearLayout.HORIZONTAL);
        llBotonFiltros.setGravity(Gravity.CENTER_VERTICAL);
        llBotonFiltros.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(4));
        llBotonFiltros.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tvFiltrosLabel = new TextView(this);
        tvFiltrosLabel.setText(getString(R.string.filtro_label));
        tvFiltrosLabel.setTextSize(14f);
        tvFiltrosLabel.setTypeface(null, Typeface.BOLD);
        tvFiltrosLabel.setTextColor(Color.parseColor("#90A4AE"));

        // The arrow shows ▼ when the panel is closed and ▲ when it is open; the row's click
        // listener switches it.
        tvFlechaFiltros = new TextView(this);
        tvFlechaFiltros.setText(" ▼");
        tvFlechaFiltros.setTextSize(12f);
        tvFlechaFiltros.setTextColor(Color.parseColor("#90A4AE"));

        // Shows the number of active filter groups and is updated by actualizarIndicadorFiltros.
        tvFiltrosActivos = new TextView(this);
        tvFiltrosActivos.setId(View.generateViewId());
        tvFiltrosActivos.setText("");
        tvFiltrosActivos.setTextSize(11f);
        tvFiltrosActivos.setTextColor(Color.parseColor("#FF6D00"));
        tvFiltrosActivos.setPadding(dpToPx(8), 0, 0, 0);

        llBotonFiltros.addView(tvFiltrosLabel);
        llBotonFiltros.addView(tvFlechaFiltros);
        llBotonFiltros.addView(tvFiltrosActivos);

        // The panel starts collapsed and is toggled by tapping the button row.
        llPanelFiltros = new LinearLayout(this);
        llPanelFiltros.setOrientation(LinearLayout.VERTICAL);
        llPanelFiltros.setVisibility(View.GONE);

        LinearLayout.LayoutParams lpPanel = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpPanel.setMargins(dpToPx(12), 0, dpToPx(12), dpToPx(8));
        llPanelFiltros.setLayoutParams(lpPanel);

        // Rounded card background with a one-dp border, drawn in code rather than from a drawable
        // resource.
        GradientDrawable gdPanel = new GradientDrawable();
        gdPanel.setCornerRadius(dpToPx(12));
        gdPanel.setColor(ContextCompat.getColor(this, R.color.fondo_secundario));
        gdPanel.setStroke(dpToPx(1), ContextCompat.getColor(this, R.color.color_divisor));
        llPanelFiltros.setBackground(gdPanel);
        llPanelFiltros.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

        // BÚSQUEDA
        TextView tvLabelBusqueda = new TextView(this);
        tvLabelBusqueda.setText(getString(R.string.filtro_buscar_palabra));
        tvLabelBusqueda.setTextSize(12f);
        tvLabelBusqueda.setTypeface(null, Typeface.BOLD);
        tvLabelBusqueda.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
        tvLabelBusqueda.setPadding(0, 0, 0, dpToPx(6));
        llPanelFiltros.addView(tvLabelBusqueda);

        etBusqueda = crearCampoTexto(getString(R.string.filtro_hint_busqueda));
        etBusqueda.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Whitespace-only input counts as no search filter.
            public void afterTextChanged(Editable s) {
                String texto = s.toString().trim();
                filtroBusqueda = texto.isEmpty() ? null : texto;
                actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
                recargarSiHayDiaSeleccionado();
            }
        });
        llPanelFiltros.addView(etBusqueda);

        agregarSeparador();

        // UBICACIÓN
        TextView tvLabelUbicacion = new TextView(this);
        tvLabelUbicacion.setText(getString(R.string.filtro_ubicacion));
        tvLabelUbicacion.setTextSize(12f);
        tvLabelUbicacion.setTypeface(null, Typeface.BOLD);
        tvLabelUbicacion.setTextColor(Color.parseColor("#90A4AE"));
        tvLabelUbicacion.setPadding(0, dpToPx(8), 0, dpToPx(6));
        llPanelFiltros.addView(tvLabelUbicacion);

        etUbicacion = crearCampoTexto(getString(R.string.filtro_hint_ubicacion));
        etUbicacion.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Location text works the same way. While it is set, every diary entry is excluded;
            // see cumpleFiltros for Diario.
            public void afterTextChanged(Editable s) {
                String texto = s.toString().trim();
                filtroUbicacion = texto.isEmpty() ? null : texto;
                actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
                recargarSiHayDiaSeleccionado();
            }
        });
        llPanelFiltros.addView(etUbicacion);

        agregarSeparador();

        // FECHAS
        TextView tvLabelFechas = new TextView(this);
        tvLabelFechas.setText(getString(R.string.filtro_rango_fechas));
        tvLabelFechas.setTextSize(12f);
        tvLabelFechas.setTypeface(null, Typeface.BOLD);
        tvLabelFechas.setTextColor(Color.parseColor("#90A4AE"));
        tvLabelFechas.setPadding(0, dpToPx(8), 0, dpToPx(6));
        llPanelFiltros.addView(tvLabelFechas);

        LinearLayout llFilaFechas = new LinearLayout(this);
        llFilaFechas.setOrientation(LinearLayout.HORIZONTAL);
        llFilaFechas.setGravity(Gravity.CENTER_VERTICAL);
        llFilaFechas.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tvFechaDesde = crearBotonFecha(getString(R.string.filtro_desde));
        tvFechaHasta = crearBotonFecha(getString(R.string.filtro_hasta));

        TextView tvLimpiarFechas = new TextView(this);
        tvLimpiarFechas.setText("✕");
        tvLimpiarFechas.setTextSize(14f);
        tvLimpiarFechas.setTextColor(Color.parseColor("#EF5350"));
        tvLimpiarFechas.setPadding(dpToPx(10), dpToPx(6), dpToPx(4), dpToPx(6));
        // Clears both date bounds and restores the placeholder labels in the hint colour.
        tvLimpiarFechas.setOnClickListener(v -> {
            filtroFechaDesde = null;
            filtroFechaHasta = null;
            tvFechaDesde.setText(getString(R.string.filtro_desde));
            tvFechaDesde.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
            tvFechaHasta.setText(getString(R.string.filtro_hasta));
            tvFechaHasta.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
            actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
            recargarSiHayDiaSeleccionado();
        });

        // Each date button opens the picker for its own bound, and the picker keeps the range
        // ordered.
        tvFechaDesde.setOnClickListener(v -> mostrarDatePicker(true, tvFiltrosActivos, tvFlechaFiltros));
        tvFechaHasta.setOnClickListener(v -> mostrarDatePicker(false, tvFiltrosActivos, tvFlechaFiltros));

        // Equal weights split the row between the two date buttons, leaving the clear icon its
        // natural width.
        LinearLayout.LayoutParams lpF1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpF1.setMargins(dpToPx(2), 0, dpToPx(2), 0);
        tvFechaDesde.setLayoutParams(lpF1);
        LinearLayout.LayoutParams lpF2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpF2.setMargins(dpToPx(2), 0, dpToPx(2), 0);
        tvFechaHasta.setLayoutParams(lpF2);

        llFilaFechas.addView(tvFechaDesde);
        llFilaFechas.addView(tvFechaHasta);
        llFilaFechas.addView(tvLimpiarFechas);
        llPanelFiltros.addView(llFilaFechas);

        agregarSeparador();

        //TIPO DE CONTENIDO
        TextView tvLabelTipo = new TextView(this);
        tvLabelTipo.setText(getString(R.string.filtro_tipo_contenido));
        tvLabelTipo.setTextSize(12f);
        tvLabelTipo.setTypeface(null, Typeface.BOLD);
        tvLabelTipo.setTextColor(Color.parseColor("#90A4AE"));
        tvLabelTipo.setPadding(0, dpToPx(8), 0, dpToPx(8));
        llPanelFiltros.addView(tvLabelTipo);

        HorizontalScrollView hsvTipo = new HorizontalScrollView(this);
        hsvTipo.setHorizontalScrollBarEnabled(false);
        LinearLayout llFilaTipo = new LinearLayout(this);
        llFilaTipo.setOrientation(LinearLayout.HORIZONTAL);
        llFilaTipo.setPadding(0, 0, 0, dpToPx(4));

        chipTodos         = crearChip(getString(R.string.filtro_todos),          null, true);
        chipPublicaciones = crearChip(getString(R.string.filtro_publicaciones),  null, false);
        chipDiarios       = crearChip(getString(R.string.filtro_diarios),        null, false);
        // The favourites chip is separate from the type chips. It can be combined with a type and
        // gets its own accent colour when on.
        chipFavoritos     = crearChip("⭐ Favoritos",    null, false);

        chipTodos.setOnClickListener(v -> {
            filtroTipo = null; actualizarChipsTipo();
            actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
            recargarSiHayDiaSeleccionado();
        });
        chipPublicaciones.setOnClickListener(v -> {
            filtroTipo = "pub".equals(filtroTipo) ? null : "pub"; actualizarChipsTipo();
            actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
            recargarSiHayDiaSeleccionado();
        });
        chipDiarios.setOnClickListener(v -> {
            filtroTipo = "diario".equals(filtroTipo) ? null : "diario"; actualizarChipsTipo();
            actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
            recargarSiHayDiaSeleccionado();
        });
        // Favourites also changes which days are marked in the grid, so the month grid is redrawn
        // as well as the day list.
        chipFavoritos.setOnClickListener(v -> {
            filtroSoloFavoritos = !filtroSoloFavoritos;
            aplicarEstiloChip(chipFavoritos, filtroSoloFavoritos,filtroSoloFavoritos ? "#ffde59" : null);
            actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
            recargarSiHayDiaSeleccionado();
            actualizarCalendario();
        });

        llFilaTipo.addView(chipTodos);
        llFilaTipo.addView(chipPublicaciones);
        // The diary chip is only added to the row when the diary section is available. It is
        // always created, so actualizarChipsTipo can style it either way.
        if (com.melsavio.memories.utils.FasesLanzamiento.disponible(
                com.melsavio.memories.utils.FasesLanzamiento.Seccion.MI_DIARIO))
            llFilaTipo.addView(chipDiarios);
        llFilaTipo.addView(chipFavoritos);
        hsvTipo.addView(llFilaTipo);
        llPanelFiltros.addView(hsvTipo);

        agregarSeparador();

        // EMOCIONES (multi-selección)
        TextView tvLabelEmo = new TextView(this);
        tvLabelEmo.setText(getString(R.string.filtro_emociones_multiple));
        tvLabelEmo.setTextSize(12f);
        tvLabelEmo.setTypeface(null, Typeface.BOLD);
        tvLabelEmo.setTextColor(Color.parseColor("#90A4AE"));
        tvLabelEmo.setPadding(0, dpToPx(8), 0, dpToPx(8));
        llPanelFiltros.addView(tvLabelEmo);

        HorizontalScrollView hsvEmo = new HorizontalScrollView(this);
        hsvEmo.setHorizontalScrollBarEnabled(false);
        LinearLayout llFilaEmo = new LinearLayout(this);
        llFilaEmo.setOrientation(LinearLayout.HORIZONTAL);

        // Emotion chips are icon-plus-text layouts. The text view is tagged chip_texto so it can
        // be found again when restyling.
        chipsEmociones = new View[EMOCIONES.length];
        for (int i = 0; i < EMOCIONES.length; i++) {
            // Loop values are copied into finals for the click lambda.
            final String emocion = EMOCIONES[i];
            final String colorHex = COLORES_EMOCIONES[i];
            final int iconoRes = AppUtils.obtenerIconoEmocion(emocion);

            LinearLayout llChip = new LinearLayout(this);
            llChip.setOrientation(LinearLayout.HORIZONTAL);
            llChip.setGravity(Gravity.CENTER_VERTICAL);
            llChip.setPadding(dpToPx(10), dpToPx(7), dpToPx(14), dpToPx(7));
            LinearLayout.LayoutParams lpChip = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpChip.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            llChip.setLayoutParams(lpChip);

            ImageView ivIcono = new ImageView(this);
            ivIcono.setImageResource(iconoRes);
            LinearLayout.LayoutParams lpIcono = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
            lpIcono.setMargins(0, 0, dpToPx(6), 0);
            ivIcono.setLayoutParams(lpIcono);

            TextView tvTexto = new TextView(this);
            tvTexto.setText(nombresEmociones[i]);
            tvTexto.setTextSize(12f);
            tvTexto.setTag("chip_texto");

            llChip.addView(ivIcono);
            llChip.addView(tvTexto);
            aplicarEstiloChipEmocion(llChip, tvTexto, false, colorHex);

            // A tap toggles this emotion key in the set. All emotion chips are then restyled from
            // the set, so every chip matches it.
            llChip.setOnClickListener(v -> {
                if (filtroEmociones.contains(emocion)) {
                    filtroEmociones.remove(emocion);
                } else {
                    filtroEmociones.add(emocion);
                }
                actualizarChipsEmocion();
                actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
                recargarSiHayDiaSeleccionado();
            });

            chipsEmociones[i] = llChip;
            llFilaEmo.addView(llChip);
        }
        hsvEmo.addView(llFilaEmo);
        llPanelFiltros.addView(hsvEmo);

        agregarSeparador();

        // CATEGORÍAS (multi-selección)
        TextView tvLabelCat = new TextView(this);
        tvLabelCat.setText(getString(R.string.filtro_categorias_multiple));
        tvLabelCat.setTextSize(12f);
        tvLabelCat.setTypeface(null, Typeface.BOLD);
        tvLabelCat.setTextColor(Color.parseColor("#90A4AE"));
        tvLabelCat.setPadding(0, dpToPx(8), 0, dpToPx(8));
        llPanelFiltros.addView(tvLabelCat);

        HorizontalScrollView hsvCat = new HorizontalScrollView(this);
        hsvCat.setHorizontalScrollBarEnabled(false);
        LinearLayout llFilaCat = new LinearLayout(this);
        llFilaCat.setOrientation(LinearLayout.HORIZONTAL);

        chipsCategorias = new TextView[CATEGORIAS.length];
        for (int i = 0; i < CATEGORIAS.length; i++) {
            final String categoria = CATEGORIAS[i];
            // Category chips use neutral styling with no colour.
            TextView chip = crearChip(nombresCategorias[i], null, false);
            chip.setOnClickListener(v -> {
                if (filtroCategorias.contains(categoria)) {
                    filtroCategorias.remove(categoria);
                } else {
                    filtroCategorias.add(categoria);
                }
                actualizarChipsCategoria();
                actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
                recargarSiHayDiaSeleccionado();
            });
            chipsCategorias[i] = chip;
            llFilaCat.addView(chip);
        }
        hsvCat.addView(llFilaCat);
        llPanelFiltros.addView(hsvCat);

        agregarSeparador();

        TextView tvLabelHashtag = new TextView(this);
        tvLabelHashtag.setText("🏷️ Hashtags");
        tvLabelHashtag.setTextSize(12f);
        tvLabelHashtag.setTypeface(null, Typeface.BOLD);
        tvLabelHashtag.setTextColor(Color.parseColor("#90A4AE"));
        tvLabelHashtag.setPadding(0, dpToPx(8), 0, dpToPx(8));
        llPanelFiltros.addView(tvLabelHashtag);

        HorizontalScrollView hsvHashtags = new HorizontalScrollView(this);
        hsvHashtags.setHorizontalScrollBarEnabled(false);
        llFilaHashtags = new LinearLayout(this);
        llFilaHashtags.setOrientation(LinearLayout.HORIZONTAL);
        hsvHashtags.addView(llFilaHashtags);
        llPanelFiltros.addView(hsvHashtags);
        // The hashtag row is filled from the publication cache at build time and rebuilt each time
        // the panel is opened.
        cargarChipsHashtags();

        TextView tvLimpiar = new TextView(this);
        tvLimpiar.setText(getString(R.string.filtro_limpiar_todos));
        tvLimpiar.setTextSize(12f);
        tvLimpiar.setTextColor(Color.parseColor("#EF5350"));
        tvLimpiar.setPadding(0, dpToPx(14), 0, 0);
        tvLimpiar.setGravity(Gravity.END);
        tvLimpiar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Resets every filter field, clears both text boxes and restores the date labels. Clearing
        // a box runs its watcher, which sets its field to null again and reloads. All chip styles
        // are restored, then both the day list and the grid are redrawn.
        tvLimpiar.setOnClickListener(v -> {
            filtroTipo = null; filtroEmociones.clear(); filtroCategorias.clear();
            filtroBusqueda = null;
            filtroUbicacion = null;
            filtroFechaDesde = null;
            filtroFechaHasta = null;
            filtroSoloFavoritos = false;
            filtroHashtags.clear();
            etBusqueda.setText("");
            etUbicacion.setText("");
            tvFechaDesde.setText(getString(R.string.filtro_desde));
            tvFechaDesde.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
            tvFechaHasta.setText(getString(R.string.filtro_hasta));
            tvFechaHasta.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
            actualizarChipsTipo();
            actualizarChipsEmocion();
            actualizarChipsCategoria();
            actualizarChipHashtags();
            if (chipFavoritos != null) aplicarEstiloChip(chipFavoritos, false, null);
            actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
            recargarSiHayDiaSeleccionado();
            actualizarCalendario();
        });
        llPanelFiltros.addView(tvLimpiar);

        // Opening the panel rebuilds the hashtag chips, so tags from data loaded since the last
        // opening appear.
        llBotonFiltros.setOnClickListener(v -> {
            filtrosVisibles = !filtrosVisibles;
            if (filtrosVisibles) cargarChipsHashtags();
            llPanelFiltros.setVisibility(filtrosVisibles ? View.VISIBLE : View.GONE);
            tvFlechaFiltros.setText(filtrosVisibles ? " ▲" : " ▼");
        });

        // The filter bar ends up between the calendar's previous sibling and the calendar itself.
        llDentroScroll.addView(llBotonFiltros, idxCalendario);
        llDentroScroll.addView(llPanelFiltros, idxCalendario + 1);
    }

    /**
     * Creates a single-line rounded text input used by the search and location fields. The caller
     * attaches the watcher and adds the view.
     */
    private EditText crearCampoTexto(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setHintTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
        et.setTextColor(ContextCompat.getColor(this, R.color.texto_principal));
        et.setTextSize(13f);
        et.setSingleLine(true);
        et.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dpToPx(10));
        gd.setColor(ContextCompat.getColor(this, R.color.fondo_campo));
        gd.setStroke(dpToPx(1), ContextCompat.getColor(this, R.color.color_divisor));
        et.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dpToPx(4));
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * Creates a rounded label for a date bound. It shows the placeholder text in the hint colour
     * until a date is chosen.
     */
    private TextView crearBotonFecha(String textoDefault) {
        TextView tv = new TextView(this);
        tv.setText(textoDefault);
        tv.setTextSize(12f);
        tv.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dpToPx(10));
        gd.setColor(ContextCompat.getColor(this, R.color.fondo_campo));
        gd.setStroke(dpToPx(1), ContextCompat.getColor(this, R.color.color_divisor));
        tv.setBackground(gd);
        return tv;
    }

    /**
     * Opens a date picker preset to the current bound, or to today. If a new start is after the
     * end, the end is cleared; if a new end is before the start, the start is cleared. This way
     * the two bounds never cross.
     */
    private void mostrarDatePicker(boolean esDesde, TextView tvActivos, TextView tvFlecha) {
        Calendar cal = Calendar.getInstance();
        if (esDesde && filtroFechaDesde != null) cal.setTime(filtroFechaDesde);
        else if (!esDesde && filtroFechaHasta != null) cal.setTime(filtroFechaHasta);

        DatePickerDialog dp = new DatePickerDialog(this, (view, year, month, day) -> {
            Calendar sel = Calendar.getInstance();
            // Time fields are zeroed, so the before and after comparisons work on whole local
            // days.
            sel.set(year, month, day, 0, 0, 0);
            sel.set(Calendar.MILLISECOND, 0);
            if (esDesde) {
                if (filtroFechaHasta != null && sel.getTime().after(filtroFechaHasta)) {
                    filtroFechaHasta = null;
                    tvFechaHasta.setText(getString(R.string.filtro_hasta));
                    tvFechaHasta.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
                }
                filtroFechaDesde = sel.getTime();
                tvFechaDesde.setText(sdfDisplay.format(filtroFechaDesde));
                tvFechaDesde.setTextColor(ContextCompat.getColor(this, R.color.texto_principal));
            } else {
                if (filtroFechaDesde != null && sel.getTime().before(filtroFechaDesde)) {
                    filtroFechaDesde = null;
                    tvFechaDesde.setText(getString(R.string.filtro_desde));
                    tvFechaDesde.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
                }
                filtroFechaHasta = sel.getTime();
                tvFechaHasta.setText(sdfDisplay.format(filtroFechaHasta));
                tvFechaHasta.setTextColor(ContextCompat.getColor(this, R.color.texto_principal));
            }
            actualizarIndicadorFiltros(tvActivos, tvFlecha);
            recargarSiHayDiaSeleccionado();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    /**
     * Adds a thin divider to llPanelFiltros. It appends, so it must be called in the order the
     * sections should appear.
     */
    private void agregarSeparador() {
        View sep = new View(this);
        sep.setBackgroundColor(Color.parseColor("#2637474F"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        lp.setMargins(0, dpToPx(8), 0, 0);
        sep.setLayoutParams(lp);
        llPanelFiltros.addView(sep);
    }

    /**
     * Counts filter groups, not selections: three emotions count as one, and a start plus an end
     * date count as one. For example, search text plus two categories gives 2 and the plural
     * string, while zero shows nothing. tvFlecha is not changed here.
     */
    private void actualizarIndicadorFiltros(TextView tvActivos, TextView tvFlecha) {
        int activos = 0;
        if (filtroTipo != null) activos++;
        if (!filtroEmociones.isEmpty()) activos++;
        if (!filtroCategorias.isEmpty()) activos++;
        if (filtroBusqueda != null) activos++;
        if (filtroUbicacion != null) activos++;
        if (filtroFechaDesde != null || filtroFechaHasta != null) activos++;
        if (filtroSoloFavoritos) activos++;
        if (!filtroHashtags.isEmpty()) activos++;
        tvActivos.setText(activos > 0
                ? getString(activos > 1 ? R.string.filtro_activo_plural : R.string.filtro_activo_singular, activos)
                : "");
    }

    /**
     * Creates a pill-shaped text chip with fixed margins. A null colorHex gives neutral styling.
     */
    private TextView crearChip(String texto, String colorHex, boolean activo) {
        TextView tv = new TextView(this);
        tv.setText(texto);
        tv.setTextSize(12f);
        tv.setPadding(dpToPx(14), dpToPx(7), dpToPx(14), dpToPx(7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(4), 0, dpToPx(4), 0);
        tv.setLayoutParams(lp);
        aplicarEstiloChip(tv, activo, colorHex);
        return tv;
    }

    /**
     * Applies one of four styles. Active with a colour fills the chip, uses a darker stroke, and
     * picks black or white text by brightness. Active without a colour uses the primary colours.
     * Inactive with a colour is an outline in that colour, and inactive without one is a neutral
     * outline. For example, the favourites chip when on gets #ffde59, whose luminance is about
     * 0.85, so its text is black.
     */
    private void aplicarEstiloChip(TextView tv, boolean activo, String colorHex) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dpToPx(20));
        if (activo && colorHex != null) {
            gd.setColor(Color.parseColor(colorHex));
            gd.setStroke(dpToPx(2), getSaturadoOscuro(colorHex));
            tv.setTextColor(esColorOscuro(colorHex) ? Color.WHITE : Color.BLACK);
        } else if (activo) {
            gd.setColor(ContextCompat.getColor(this, R.color.color_primario));
            gd.setStroke(dpToPx(2), ContextCompat.getColor(this, R.color.color_primario_claro));
            tv.setTextColor(Color.WHITE);
        } else if (colorHex != null) {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dpToPx(2), Color.parseColor(colorHex));
            tv.setTextColor(esColorOscuro(colorHex) ? Color.parseColor(colorHex) : getSaturadoOscuro(colorHex));
        } else {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dpToPx(2), ContextCompat.getColor(this, R.color.color_divisor));
            tv.setTextColor(ContextCompat.getColor(this, R.color.texto_secundario));
        }
        tv.setBackground(gd);
    }

    /**
     * Same rules as aplicarEstiloChip, but the background goes on the layout and the colour on its
     * inner text. A null colour falls back to fixed grey tones, and there is no separate
     * active-without-colour case.
     */
    private void aplicarEstiloChipEmocion(LinearLayout llChip, TextView tvTexto, boolean activo, String colorHex) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dpToPx(20));
        if (activo && colorHex != null) {
            gd.setColor(Color.parseColor(colorHex));
            gd.setStroke(dpToPx(2), getSaturadoOscuro(colorHex));
            tvTexto.setTextColor(esColorOscuro(colorHex) ? Color.WHITE : Color.BLACK);
        } else if (colorHex != null) {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dpToPx(2), Color.parseColor(colorHex));
            tvTexto.setTextColor(esColorOscuro(colorHex) ? Color.parseColor(colorHex) : getSaturadoOscuro(colorHex));
        } else {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dpToPx(2), Color.parseColor("#546E7A"));
            tvTexto.setTextColor(Color.parseColor("#90A4AE"));
        }
        llChip.setBackground(gd);
    }

    /**
     * Exactly one of the three type chips is active at a time, derived from filtroTipo.
     */
    private void actualizarChipsTipo() {
        aplicarEstiloChip(chipTodos,         filtroTipo == null,          null);
        aplicarEstiloChip(chipPublicaciones, "pub".equals(filtroTipo),    null);
        aplicarEstiloChip(chipDiarios,       "diario".equals(filtroTipo), null);
    }

    private void actualizarChipsEmocion() {
        for (int i = 0; i < EMOCIONES.length; i++) {
            // The instanceof check skips any slot that is not a layout chip.
            if (chipsEmociones[i] instanceof LinearLayout) {
                LinearLayout llChip = (LinearLayout) chipsEmociones[i];
                TextView tvTexto = llChip.findViewWithTag("chip_texto");
                if (tvTexto != null) {
                    aplicarEstiloChipEmocion(llChip, tvTexto,
                            filtroEmociones.contains(EMOCIONES[i]), COLORES_EMOCIONES[i]);
                }
            }
        }
    }

    /**
     * Returns early when the category chips have not been built yet.
     */
    private void actualizarChipsCategoria() {
        if (chipsCategorias == null) return;
        for (int i = 0; i < CATEGORIAS.length; i++) {
            aplicarEstiloChip(chipsCategorias[i], filtroCategorias.contains(CATEGORIAS[i]), null);
        }
    }

    /**
     * Filter changes only reload when a day is selected; otherwise there is no list to refresh.
     */
    private void recargarSiHayDiaSeleccionado() {
        if (diaSeleccionado != -1) {
            cargarItemsDeDia(diaSeleccionado, mesSeleccionado, añoSeleccionado);
        }
    }

    /**
     * Clears and rebuilds the hashtag row from the tags AppUtils collects from cachePubs, in
     * TreeSet order. Chips already in filtroHashtags start active. With no tags, a single
     * placeholder label is shown instead.
     */
    private void cargarChipsHashtags() {
        if (llFilaHashtags == null) return;
        llFilaHashtags.removeAllViews();

        java.util.TreeSet<String> todos = AppUtils.recopilarHashtags(cachePubs);

        if (todos.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("Sin hashtags");
            tv.setTextColor(ContextCompat.getColor(this, R.color.color_texto_hint));
            tv.setTextSize(12f);
            llFilaHashtags.addView(tv);
            return;
        }

        for (String tag : todos) {
            TextView chip = crearChip(tag, null, filtroHashtags.contains(tag));
            // The tag is stored on the view, so actualizarChipHashtags can restyle chips without
            // rebuilding them.
            chip.setTag(tag);
            chip.setOnClickListener(v -> {
                if (filtroHashtags.contains(tag)) {
                    filtroHashtags.remove(tag);
                } else {
                    filtroHashtags.add(tag);
                }
                aplicarEstiloChip(chip, filtroHashtags.contains(tag), null);
                actualizarIndicadorFiltros(tvFiltrosActivos, tvFlechaFiltros);
                recargarSiHayDiaSeleccionado();
            });
            llFilaHashtags.addView(chip);
        }
    }

    /**
     * Restyles existing hashtag chips from filtroHashtags. The placeholder label has no String tag
     * and is left as it is.
     */
    private void actualizarChipHashtags() {
        if (llFilaHashtags == null) return;
        for (int i = 0; i < llFilaHashtags.getChildCount(); i++) {
            View v = llFilaHashtags.getChildAt(i);
            if (v instanceof TextView) {
                Object tag = v.getTag();
                if (tag instanceof String) {
                    aplicarEstiloChip((TextView) v, filtroHashtags.contains(tag), null);
                }
            }
        }
    }

    // --- LÓGICA DE CALENDARIO ---

    private Set<Integer> obtenerDiasConContenido(int año, int mes) {
        // Returns the day numbers of the given month that have at least one item, used only to
        // mark cells. Only the favourites filter applies here; every other filter affects the day
        // list, not the marks.
        Set<Integer> dias = new HashSet<>();
        // The month is zero-based, hence mes + 1. For month index 2 the publication prefix ends in
        // -03-, and the diary month must be "03".
        String prefixPub = String.format(Locale.US, "%04d-%02d-", año, mes + 1);
        String mesPadded = String.format(Locale.US, "%02d", mes + 1);
        String añoStr = String.format(Locale.US, "%04d", año);

        for (GestorBaseDatos.Publicacion pub : cachePubs) {
            // With favourites-only on, publications not in favoritosIds are skipped.
            if (filtroSoloFavoritos && !favoritosIds.contains((int) pub.id)) continue;
            if (pub.fecha != null && pub.fecha.startsWith(prefixPub)) {
                // Characters 8 and 9 of a yyyy-MM-dd date are the day. A malformed value is
                // skipped.
                try { dias.add(Integer.parseInt(pub.fecha.substring(8, 10))); } catch (Exception ignored) {}
            }
        }
        // Diary entries never pass favourites-only, so they mark no days while it is on.
        if (!filtroSoloFavoritos) {
            for (GestorBaseDatos.Diario d : cacheDiarios) {
                if (d.fecha != null && d.fecha.length() >= 10) {
                    String[] partes = d.fecha.split("/");
                    // Diary dates are dd/MM/yyyy. Part 1 must be the padded month, and part 2 only
                    // has to start with the year, so trailing time text after the year is allowed.
                    if (partes.length >= 3 && partes[1].equals(mesPadded) && partes[2].startsWith(añoStr)) {
                        try { dias.add(Integer.parseInt(partes[0])); } catch (Exception ignored) {}
                    }
                }
            }
        }
        return dias;
    }

    /**
     * Moves the visible month and carries into the year: index 0 with -1 becomes 11 of the
     * previous year, and 11 with +1 becomes 0 of the next. The day panel is hidden but the
     * selection fields are kept, so a later filter change reopens the panel for the earlier
     * selected day.
     */
    private void cambiarMes(int incremento) {
        mesVisible += incremento;
        if (mesVisible < 0) { mesVisible = 11; añoVisible--; }
        if (mesVisible > 11) { mesVisible = 0; añoVisible++; }
        if (llPanelPublicaciones != null) llPanelPublicaciones.setVisibility(View.GONE);
        actualizarCalendario();
    }

    /**
     * Rebuilds the single month card from scratch. It sets the title, then replaces the
     * container's content with a new grid, so every cell's look is recomputed from the fields.
     */
    private void actualizarCalendario() {
        tvMesActualPaginacion.setText(nombresMeses[mesVisible] + " " + añoVisible);
        String colorMesHex = COLORES_CORPORATIVOS[mesVisible % COLORES_CORPORATIVOS.length];
        tvMesActualPaginacion.setTextColor(getDarkerColorTexto(colorMesHex));
        llContenedorCalendarioUnico.removeAllViews();
        llContenedorCalendarioUnico.addView(construirMes(añoVisible, mesVisible, colorMesHex));
    }

    /**
     * Blends a colour 85% toward white. Each channel becomes c * 0.15 + 216.75, so 0 becomes 216
     * and 255 stays 255. Pure white is mapped to #F5F5F5. Null, empty or unparsable input returns
     * 0, a fully transparent colour.
     */
    public static int getVeryLightColor(String hexColor) {
        if (hexColor == null || hexColor.isEmpty()) return 0;
        try {
            int color = Color.parseColor(hexColor);
            if (hexColor.equalsIgnoreCase("#FFFFFF")) return Color.parseColor("#F5F5F5");
            int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
            r = (int) (r * 0.15 + 216.75); g = (int) (g * 0.15 + 216.75); b = (int) (b * 0.15 + 216.75);
            return Color.rgb(r, g, b);
        } catch (Exception e) { return 0; }
    }

    /**
     * Keeps dark colours as they are and halves the HSV value of light ones. A colour counts as
     * light when its luminance, with weights 0.299, 0.587 and 0.114, is above 0.5. For example,
     * pure white has luminance 1.0 and becomes a mid grey with value 0.5. Null, empty or
     * unparsable input gives black.
     */
    public static int getDarkerColorTexto(String hexColor) {
        if (hexColor == null || hexColor.isEmpty()) return Color.BLACK;
        try {
            int color = Color.parseColor(hexColor);
            double luminancia = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
            if (luminancia > 0.5) {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                hsv[2] *= 0.5f;
                return Color.HSVToColor(hsv);
            }
            return color;
        } catch (Exception e) { return Color.BLACK; }
    }

    /**
     * Raises saturation by 30%, capped at 1, and cuts the HSV value to 60%. The result is the
     * stronger, darker shade used for strokes and the selected-day circle. Unparsable input gives
     * dark grey.
     */
    private int getSaturadoOscuro(String hexColor) {
        try {
            int color = Color.parseColor(hexColor);
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[1] = Math.min(1.0f, hsv[1] * 1.3f);
            hsv[2] = hsv[2] * 0.6f;
            return Color.HSVToColor(hsv);
        } catch (Exception e) { return Color.DKGRAY; }
    }

    /**
     * Builds one month card: a weekday header row and a seven-column grid of day cells. Blank
     * cells come before day 1 so the week starts on Monday.
     */
    private View construirMes(int año, int mes, String colorMesHex) {
        // Computed once per redraw, so each cell only needs a set lookup.
        Set<Integer> diasConContenido = obtenerDiasConContenido(año, mes);

        int colorMedioMes = getMediumColor(colorMesHex);
        int colorSeleccionado = getSaturadoOscuro(colorMesHex);

        LinearLayout llMes = new LinearLayout(this);
        llMes.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramsMes = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsMes.setMargins(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        llMes.setLayoutParams(paramsMes);

        GradientDrawable gdMes = new GradientDrawable();
        gdMes.setCornerRadius(dpToPx(16));
        // The card background is the very light tint of the month colour, and its border is the
        // month colour itself.
        gdMes.setColor(getVeryLightColor(colorMesHex));
        gdMes.setStroke(dpToPx(2), Color.parseColor(colorMesHex));
        llMes.setBackground(gdMes);
        llMes.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(16));

        // Header cells use zero width with weight 1, so the seven columns share the width equally.
        // The day cells use the same spec, so they line up under the headers.
        GridLayout glDias = new GridLayout(this); glDias.setColumnCount(7); glDias.setRowCount(1);
        for (String dia : diasSemana) {
            TextView tvDia = new TextView(this);
            tvDia.setText(dia); tvDia.setTextSize(14); tvDia.setTextColor(getDarkerColorTexto(colorMesHex));
            tvDia.setTypeface(null, Typeface.BOLD); tvDia.setGravity(Gravity.CENTER);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = 0; p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            p.setMargins(0, 0, 0, dpToPx(8));
            tvDia.setLayoutParams(p); glDias.addView(tvDia);
        }
        llMes.addView(glDias);

        GridLayout glCeldas = new GridLayout(this); glCeldas.setColumnCount(7);
        // set keeps the current time of day; only the weekday of the first day and the month
        // length are read from this calendar.
        Calendar cal = Calendar.getInstance(); cal.set(año, mes, 1);
        int primerDiaSemana = cal.get(Calendar.DAY_OF_WEEK);
        // Converts Calendar's Sunday=1..Saturday=7 into a Monday-first offset. Monday (2) gives 0,
        // Wednesday (4) gives 2, and Sunday (1) gives 6.
        int offset = (primerDiaSemana == Calendar.SUNDAY) ? 6 : (primerDiaSemana - 2);
        // getActualMaximum accounts for month lengths and leap years.
        int diasEnMes = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar hoy = Calendar.getInstance();
        int hoyDia = hoy.get(Calendar.DAY_OF_MONTH), hoyMes = hoy.get(Calendar.MONTH), hoyAño = hoy.get(Calendar.YEAR);

        // Blank cells share the day cells' height and weight, so day 1 falls under its weekday
        // header.
        for (int i = 0; i < offset; i++) {
            View espacio = new View(this); GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = 0; p.height = dpToPx(45); p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            espacio.setLayoutParams(p); glCeldas.addView(espacio);
        }

        for (int dia = 1; dia <= diasEnMes; dia++) {
            final int diaFinal = dia;
            TextView tvCelda = new TextView(this);
            tvCelda.setText(String.valueOf(dia)); tvCelda.setTextSize(14); tvCelda.setGravity(Gravity.CENTER);
            tvCelda.setTypeface(null, Typeface.BOLD);

            boolean esHoy = (dia == hoyDia && mes == hoyMes && año == hoyAño);
            boolean esFin = esFinDeSemana(año, mes, dia);
            boolean esSeleccionado = (dia == diaSeleccionado && mes == mesSeleccionado && año == añoSeleccionado);
            boolean tieneContenido = diasConContenido.contains(dia);

            // Style priority: selected beats today, and today beats having content. Days with
            // nothing only get a weekend red or the normal dark text colour.
            if (esSeleccionado) {
                GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL);
                gd.setColor(colorSeleccionado); tvCelda.setBackground(gd);
                // The grid is rebuilt on every redraw, so the reference to the selected cell is
                // refreshed here whenever the selected day is in the drawn month.
                tvCelda.setTextColor(Color.WHITE); celdaSeleccionada = tvCelda;
            } else if (esHoy) {
                tvCelda.setBackground(crearCirculo(colorMesHex));
                tvCelda.setTextColor(PerfilActivity.esColorOscuro(colorMesHex) ? Color.WHITE : Color.BLACK);
            } else if (tieneContenido) {
                tvCelda.setBackground(crearRectanguloRedondeado(colorMedioMes, colorMesHex));
                tvCelda.setTextColor(getDarkerColorTexto(colorMesHex));
            } else {
                if (esFin) tvCelda.setTextColor(Color.parseColor("#EF5350"));
                else tvCelda.setTextColor(Color.parseColor("#37474F"));
            }

            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = 0; p.height = dpToPx(45); p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            p.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
            tvCelda.setLayoutParams(p);
            // The lambda captures this cell's own day, month and year, so the click refers to the
            // month that was drawn.
            tvCelda.setOnClickListener(v -> seleccionarDia(v, diaFinal, mes, año));
            glCeldas.addView(tvCelda);
        }
        llMes.addView(glCeldas); return llMes;
    }

    /**
     * Pulls a colour toward a mid-light tone. Each channel becomes c * 0.4 + 153, so 0 becomes 153
     * and 255 stays 255. It is the fill of days with content; unparsable input gives light grey.
     */
    private int getMediumColor(String hexColor) {
        try {
            int color = Color.parseColor(hexColor); int mediaVal = 153;
            int r = (int) (Color.red(color) * 0.4 + mediaVal); int g = (int) (Color.green(color) * 0.4 + mediaVal);
            int b = (int) (Color.blue(color) * 0.4 + mediaVal); return Color.rgb(r, g, b);
        } catch (Exception e) { return Color.LTGRAY; }
    }

    /**
     * Rounded rectangle with the given fill. A border colour that fails to parse leaves it without
     * a stroke.
     */
    private GradientDrawable crearRectanguloRedondeado(int colorFondo, String colorBordeHex) {
        GradientDrawable gd = new GradientDrawable(); gd.setCornerRadius(dpToPx(8));
        gd.setColor(colorFondo);
        try { gd.setStroke(dpToPx(1), Color.parseColor(colorBordeHex)); } catch (Exception ignored) {}
        return gd;
    }

    /**
     * Restores the previously selected cell to how construirMes would draw it unselected: the
     * today circle, the content rectangle or plain text, in the colour of its own month. Then it
     * marks the tapped cell with a filled circle and loads its items. The previous day's content
     * set is recomputed, so its mark reflects the current caches.
     */
    private void seleccionarDia(View celda, int dia, int mes, int año) {
        String colorMesActual = COLORES_CORPORATIVOS[mesVisible % COLORES_CORPORATIVOS.length];
        if (celdaSeleccionada instanceof TextView) {
            TextView tvAnterior = (TextView) celdaSeleccionada;
            Calendar hoy = Calendar.getInstance();
            boolean eraHoy = (diaSeleccionado == hoy.get(Calendar.DAY_OF_MONTH) && mesSeleccionado == hoy.get(Calendar.MONTH) && añoSeleccionado == hoy.get(Calendar.YEAR));
            // Only reached when a cell was selected, and celdaSeleccionada is always set together
            // with a valid mesSeleccionado, so the index is in range.
            String colorMesAnterior = COLORES_CORPORATIVOS[mesSeleccionado % COLORES_CORPORATIVOS.length];

            Set<Integer> diasContenido = obtenerDiasConContenido(añoSeleccionado, mesSeleccionado);
            boolean tenia = diasContenido.contains(diaSeleccionado);

            if (eraHoy) {
                tvAnterior.setBackground(crearCirculo(colorMesAnterior));
                tvAnterior.setTextColor(PerfilActivity.esColorOscuro(colorMesAnterior) ? Color.WHITE : Color.BLACK);
            } else if (tenia) {
                tvAnterior.setBackground(crearRectanguloRedondeado(getMediumColor(colorMesAnterior), colorMesAnterior));
                tvAnterior.setTextColor(getDarkerColorTexto(colorMesAnterior));
            } else {
                tvAnterior.setBackground(null); boolean fin = esFinDeSemana(añoSeleccionado, mesSeleccionado, diaSeleccionado);
                tvAnterior.setTextColor(Color.parseColor(fin ? "#EF5350" : "#37474F"));
            }
        }
        // The new selection is recorded before loading, so later filter reloads and grid redraws
        // use it.
        diaSeleccionado = dia; mesSeleccionado = mes; añoSeleccionado = año; celdaSeleccionada = celda;
        GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL);
        gd.setColor(getSaturadoOscuro(colorMesActual)); ((TextView) celda).setBackground(gd);
        ((TextView) celda).setTextColor(Color.WHITE);
        cargarItemsDeDia(dia, mes, año);
    }

    /**
     * Collects the day's items that pass the filters and shows them. Publications match by a
     * yyyy-MM-dd prefix on fecha, and diary entries by a dd/MM/yyyy prefix, both formatted with
     * Locale.US. The type filter decides which lists are scanned. The panel is made visible in
     * every case.
     */
    private void cargarItemsDeDia(int dia, int mes, int año) {
        if (llPanelPublicaciones == null) return;

        String fechaPub    = String.format(Locale.US, "%04d-%02d-%02d", año, mes + 1, dia);
        String fechaDiario = String.format(Locale.US, "%02d/%02d/%04d", dia, mes + 1, año);
        // Readable header built from the string resource with the day, the localised month name
        // and the year.
        String fechaLegible = getString(R.string.filtro_fecha_legible, dia, nombresMeses[mes], año);

        if (tvFechaSeleccionada != null) tvFechaSeleccionada.setText(fechaLegible);

        // The previous day's items are discarded. Publications are added before diary entries,
        // which fixes the list order.
        itemsDelDiaTotal.clear();

        if (filtroTipo == null || filtroTipo.equals("pub")) {
            for (GestorBaseDatos.Publicacion pub : cachePubs) {
                if (pub.fecha == null) continue;
                if (pub.fecha.startsWith(fechaPub) && cumpleFiltros(pub)) itemsDelDiaTotal.add(pub);
            }
        }

        if (filtroTipo == null || filtroTipo.equals("diario")) {
            for (GestorBaseDatos.Diario d : cacheDiarios) {
                if (d.fecha == null) continue;
                if (d.fecha.startsWith(fechaDiario) && cumpleFiltros(d)) itemsDelDiaTotal.add(d);
            }
        }

        llPanelPublicaciones.setVisibility(View.VISIBLE);

        // With nothing to show, the empty state appears, and tapping it opens the camera screen
        // with the day as an ISO date in fecha_preset. Cards and pagination are hidden.
        if (itemsDelDiaTotal.isEmpty()) {
            if (llSinPublicaciones != null) {
                llSinPublicaciones.setVisibility(View.VISIBLE);
                llSinPublicaciones.setOnClickListener(null);
                String fechaIso = String.format(Locale.US, "%04d-%02d-%02d", año, mes + 1, dia);
                llSinPublicaciones.setOnClickListener(vv -> {
                    Intent intCamara = new Intent(this, CamaraActivity.class);
                    intCamara.putExtra("fecha_preset", fechaIso);
                    startActivity(intCamara);
                });
            }
            llContenedorTarjetas.setVisibility(View.GONE);
            if (llPaginacionDia != null) llPaginacionDia.setVisibility(View.GONE);
        } else {
            if (llSinPublicaciones != null) llSinPublicaciones.setVisibility(View.GONE);
            llContenedorTarjetas.setVisibility(View.VISIBLE);
            // Every reload restarts at the first page, so any filter change returns to page 1.
            paginaActualDia = 0;
            mostrarPaginaActual();
        }
    }

    /**
     * Publication filter: every active filter must pass. Search looks in title and description,
     * and location in ubicacion, both as case-insensitive substring checks. The date range
     * compares the first ten characters of fecha; an unparsable date fails whenever a bound is
     * set.
     */
    private boolean cumpleFiltros(GestorBaseDatos.Publicacion pub) {
        if (filtroSoloFavoritos && !favoritosIds.contains((int) pub.id)) return false;
        // Emotions match an EMOCIONES entry ignoring case and accents ("alegria" is ALEGRÍA).
        // Several selected emotions act as alternatives.
        if (!filtroEmociones.isEmpty() &&
                (pub.emocion == null || !com.melsavio.memories.utils.FiltroPublicacionesPanel.contieneClave(filtroEmociones, pub.emocion))) return false;
        // Categories are checked against the publication's tema field.
        if (!filtroCategorias.isEmpty() &&
                (pub.tema == null || !com.melsavio.memories.utils.FiltroPublicacionesPanel.contieneClave(filtroCategorias, pub.tema))) return false;
        if (filtroBusqueda != null) {
            String bl = filtroBusqueda.toLowerCase();
            String t = pub.titulo != null ? pub.titulo.toLowerCase() : "";
            String d = pub.descripcion != null ? pub.descripcion.toLowerCase() : "";
            if (!t.contains(bl) && !d.contains(bl)) return false;
        }
        if (filtroUbicacion != null) {
            String ul = filtroUbicacion.toLowerCase();
            String pu = pub.ubicacion != null ? pub.ubicacion.toLowerCase() : "";
            if (!pu.contains(ul)) return false;
        }
        if (filtroFechaDesde != null || filtroFechaHasta != null) {
            java.util.Date f = parsearFechaPub(pub.fecha);
            if (f == null) return false;
            if (filtroFechaDesde != null && f.before(filtroFechaDesde)) return false;
            // The end bound is widened to 23:59:59.999 of its day, so items dated on the end day
            // itself still pass.
            if (filtroFechaHasta != null && f.after(ajustarFinDeDia(filtroFechaHasta))) return false;
        }
        if (!com.melsavio.memories.utils.AppUtils.cumpleFiltroHashtags(pub, filtroHashtags)) return false;
        return true;
    }

    /**
     * Diary entries never pass favourites-only or a location filter. Emotion, search on title and
     * text, and the date range work as for publications.
     */
    private boolean cumpleFiltros(GestorBaseDatos.Diario d) {
        if (filtroSoloFavoritos)return false;
        // Los diarios no tienen categoría: con un filtro de categorías activo quedan fuera
        if (!filtroCategorias.isEmpty()) return false;
        if (!filtroEmociones.isEmpty() &&
                (d.emocion == null || !com.melsavio.memories.utils.FiltroPublicacionesPanel.contieneClave(filtroEmociones, d.emocion))) return false;
        if (filtroBusqueda != null) {
            String bl = filtroBusqueda.toLowerCase();
            String t = d.titulo != null ? d.titulo.toLowerCase() : "";
            String tx = d.texto != null ? d.texto.toLowerCase() : "";
            if (!t.contains(bl) && !tx.contains(bl)) return false;
        }
        if (filtroUbicacion != null) return false;
        if (filtroFechaDesde != null || filtroFechaHasta != null) {
            java.util.Date f = parsearFechaDiario(d.fecha);
            if (f == null) return false;
            if (filtroFechaDesde != null && f.before(filtroFechaDesde)) return false;
            if (filtroFechaHasta != null && f.after(ajustarFinDeDia(filtroFechaHasta))) return false;
        }
        return true;
    }

    /**
     * Parses the first ten characters as yyyy-MM-dd. Null, shorter or unparsable values give null,
     * which the filters treat as failing.
     */
    private Date parsearFechaPub(String fecha) {
        if (fecha == null || fecha.length() < 10) return null;
        try { return sdfPub.parse(fecha.substring(0, 10)); } catch (ParseException e) { return null; }
    }

    /**
     * Same as parsearFechaPub, for dd/MM/yyyy diary dates.
     */
    private Date parsearFechaDiario(String fecha) {
        if (fecha == null || fecha.length() < 10) return null;
        try { return sdfDiario.parse(fecha.substring(0, 10)); } catch (ParseException e) { return null; }
    }

    /**
     * Returns a new Date at the last millisecond of the same local day.
     */
    private Date ajustarFinDeDia(Date fecha) {
        Calendar cal = Calendar.getInstance(); cal.setTime(fecha);
        cal.set(Calendar.HOUR_OF_DAY, 23); cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);      cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * Renders one page of itemsDelDiaTotal into the card container. For example, 7 items give 3
     * pages, and page index 2 runs from 6 to min(9, 7) = 7, so it shows one card. The page is
     * clamped first, so an index left over from a longer list falls back to the last page.
     */
    private void mostrarPaginaActual() {
        llContenedorTarjetas.removeAllViews();

        int total = itemsDelDiaTotal.size();
        int totalPags = (int) Math.ceil(total / (double) ITEMS_POR_PAGINA_DIA);

        // Asegurar que no estamos en una página inexistente
        if (paginaActualDia >= totalPags) paginaActualDia = Math.max(0, totalPags - 1);

        int ini = paginaActualDia * ITEMS_POR_PAGINA_DIA;
        int fin = Math.min(ini + ITEMS_POR_PAGINA_DIA, total);

        for (int i = ini; i < fin; i++) {
            Object item = itemsDelDiaTotal.get(i);
            View tarjeta;
            // Anything that is not a Publicacion is treated as a Diario, matching the two types
            // cargarItemsDeDia adds.
            if (item instanceof GestorBaseDatos.Publicacion) {
                tarjeta = crearTarjetaPublicacion((GestorBaseDatos.Publicacion) item);
            } else {
                tarjeta = crearTarjetaDiario((GestorBaseDatos.Diario) item);
            }
            llContenedorTarjetas.addView(tarjeta);
        }

        // Controles de navegación
        if (total <= ITEMS_POR_PAGINA_DIA) {
            // The controls are hidden while everything fits on one page.
            llPaginacionDia.setVisibility(View.GONE);
        } else {
            // The label is one-based. The buttons at either end are disabled and dimmed to 30%
            // opacity.
            llPaginacionDia.setVisibility(View.VISIBLE);
            tvPagInfoDia.setText((paginaActualDia + 1) + " / " + totalPags);

            btnPagAnteriorDia.setEnabled(paginaActualDia > 0);
            btnPagAnteriorDia.setAlpha(paginaActualDia > 0 ? 1.0f : 0.3f);

            btnPagSiguienteDia.setEnabled(paginaActualDia < totalPags - 1);
            btnPagSiguienteDia.setAlpha(paginaActualDia < totalPags - 1 ? 1.0f : 0.3f);
        }
    }

    /**
     * Inflates a publication card and binds its texts, colours, favourite heart, options menu,
     * single-image preview and a tap that opens the detail screen.
     */
    private View crearTarjetaPublicacion(GestorBaseDatos.Publicacion pub) {
        // Inflated with the container as parent but not attached; mostrarPaginaActual adds it.
        View v = LayoutInflater.from(this).inflate(R.layout.item_publicacion, llContenedorTarjetas, false);

        TextView tvUsuario      = v.findViewById(R.id.tvUsuario);
        TextView tvTitulo       = v.findViewById(R.id.tvTitulo);
        TextView tvDescripcion  = v.findViewById(R.id.tvDescripcion);
        TextView tvFecha        = v.findViewById(R.id.tvFecha);
        TextView tvEmocion      = v.findViewById(R.id.tvEmocion);
        TextView tvUbicacion    = v.findViewById(R.id.tv_detalle_ubicacion);
        ImageView ivEmoji       = v.findViewById(R.id.iv_emoji_flotante);
        ImageView ivFavorito    = v.findViewById(R.id.ivFavorito);
        ImageView ivOpciones    = v.findViewById(R.id.ivOpciones);
        CardView  cvContenedor  = v.findViewById(R.id.cv_contenedor_publicacion);

        // ── IDs del carrusel de imágenes ──
        ViewPager2 vpImagenesPost   = v.findViewById(R.id.vp_imagenes_post);
        TextView tvContadorImagenesPost = v.findViewById(R.id.tv_contador_imagenes_post);
        View clContenedorCarrusel   = v.findViewById(R.id.cl_contenedor_carrusel);

        tvUsuario.setText(pub.usuarioId);
        tvTitulo.setText(pub.titulo);
        tvDescripcion.setText(pub.descripcion != null ? pub.descripcion : "");
        tvFecha.setText(pub.fecha);
        tvEmocion.setText(pub.emocion);

        if (tvUbicacion != null) {
            if (pub.ubicacion != null && !pub.ubicacion.isEmpty()) {
                tvUbicacion.setVisibility(View.VISIBLE);
                tvUbicacion.setText("📍 " + pub.ubicacion);
            } else {
                tvUbicacion.setVisibility(View.GONE);
            }
        }

        // The card colour follows the emotion. Pure white uses fixed grey tones; otherwise all
        // texts become white or black according to AppUtils.esColorOscuro. If the card view is
        // missing, the texts keep their layout colours.
        String colorHex = AppUtils.obtenerHexDeEmocion(pub.emocion);
        if (cvContenedor != null) {
            AppUtils.aplicarDegradado(cvContenedor, colorHex);
            int ct;
            if (colorHex.equalsIgnoreCase("#FFFFFF")) {
                ct = Color.parseColor("#263238");
                tvEmocion.setTextColor(Color.parseColor("#455A64"));
                tvFecha.setTextColor(Color.parseColor("#546E7A"));
                if (tvUbicacion != null) tvUbicacion.setTextColor(Color.parseColor("#546E7A"));
            } else {
                ct = AppUtils.esColorOscuro(colorHex) ? Color.WHITE : Color.BLACK;
                tvEmocion.setTextColor(ct);
                tvFecha.setTextColor(ct);
                if (tvUbicacion != null) tvUbicacion.setTextColor(ct);
            }
            tvUsuario.setTextColor(ct); tvTitulo.setTextColor(ct); tvDescripcion.setTextColor(ct);
        }

        if (ivEmoji != null) {
            ivEmoji.setImageResource(AppUtils.obtenerIconoEmocion(pub.emocion));
        }

        if (ivFavorito != null) {
            boolean esFav = favoritosIds.contains((int) pub.id);
            actualizarUIFavoritoCalendario(ivFavorito, esFav);

            // The toggle updates favoritosIds synchronously, so reading the set right after gives
            // the new state. The heart then scales to 1.3x and back, 100 ms each way.
            ivFavorito.setOnClickListener(vf -> {
                toggleFavoritoCalendario(pub.id, pub.emocion);
                boolean nuevoEstado = favoritosIds.contains((int) pub.id);
                actualizarUIFavoritoCalendario(ivFavorito, nuevoEstado);

                vf.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100)
                        .withEndAction(() -> vf.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start())
                        .start();

                // Con "solo favoritos" la rejilla también cambia: se redibuja junto al panel.
                if (filtroSoloFavoritos) refrescarCalendario();
            });
        }

        if (ivOpciones != null) {
            if (pub != null) {
                ivOpciones.setVisibility(View.VISIBLE);
                // Edit opens the edit screen with the publication id. Delete asks for confirmation
                // and only then calls the API; on success the card disappears through the refresh.
                ivOpciones.setOnClickListener(ov -> {
                    PopupMenu popup = new PopupMenu(this, ivOpciones);
                    popup.inflate(R.menu.menu_publicacion);
                    popup.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == R.id.menu_editar) {
                            Intent intent = new Intent(this, EditarPublicacionActivity.class);
                            intent.putExtra("publicacion_id", pub.id);
                            startActivity(intent);
                            return true;
                        } else if (item.getItemId() == R.id.menu_eliminar) {
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle("Eliminar publicación")
                                    .setMessage("¿Seguro que deseas eliminar esta publicación?")
                                    .setPositiveButton("Eliminar", (dl, w) -> {
                                        eliminarPublicacionApi(pub.id);
                                    })
                                    .setNegativeButton("Cancelar", null)
                                    .show();
                            return true;
                        }
                        return false;
                    });
                    popup.show();
                });
            } else {
                ivOpciones.setVisibility(View.GONE);
            }
        }

        // ==========================================
        // IMPLEMENTACIÓN DEL CARRUSEL EN EL CALENDARIO
        // ==========================================
        java.util.List<String> listaImagenes = new java.util.ArrayList<>();
        // The image list holds the main image first, then each mediaExtra JSON entry of tipo
        // imagen with a non-empty base64 value. Malformed JSON stops the scan and keeps what was
        // already collected.
        if (pub.imagen != null && !pub.imagen.isEmpty()) {
            listaImagenes.add(pub.imagen);
        }
        if (pub.mediaExtra != null && !pub.mediaExtra.isEmpty()) {
            try {
                org.json.JSONArray array = new org.json.JSONArray(pub.mediaExtra);
                for (int i = 0; i < array.length(); i++) {
                    org.json.JSONObject obj = array.getJSONObject(i);
                    if ("imagen".equals(obj.optString("tipo")) && !obj.optString("base64").isEmpty()) {
                        listaImagenes.add(obj.optString("base64"));
                    }
                }
            } catch (Exception ignored) {}
        }

        // Only the first image is shown. The ViewPager is hidden, and a new ImageView is added at
        // index 0 of the container, below the counter. URLs starting with http load through Glide
        // with a placeholder. Anything else is decoded as Base64, and a decode failure leaves the
        // view empty.
        if (!listaImagenes.isEmpty()) {
            clContenedorCarrusel.setVisibility(View.VISIBLE);
            clContenedorCarrusel.setBackgroundColor(AppUtils.obtenerColorFondoCarrusel(colorHex));
            // Se oculta el ViewPager y se muestra solo la primera imagen en un ImageView
            vpImagenesPost.setVisibility(View.GONE);

            ImageView ivFoto = new ImageView(this);
            ivFoto.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ivFoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((ViewGroup) clContenedorCarrusel).addView(ivFoto, 0);

            String primera = listaImagenes.get(0);
            if (primera != null && primera.startsWith("http")) {
                com.bumptech.glide.Glide.with(this).load(primera)
                        .placeholder(R.drawable.placeholder_post)
                        .centerCrop()
                        .into(ivFoto);
            } else if (primera != null && !primera.isEmpty()) {
                try {
                    byte[] b = android.util.Base64.decode(primera, android.util.Base64.DEFAULT);
                    ivFoto.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
                } catch (Exception ignored) {}
            }

            // With more than one image, a count label such as "3 fotos" is raised above the
            // preview.
            if (listaImagenes.size() > 1) {
                tvContadorImagenesPost.setVisibility(View.VISIBLE);
                tvContadorImagenesPost.setText(listaImagenes.size() + " fotos");
                tvContadorImagenesPost.bringToFront();
            } else {
                tvContadorImagenesPost.setVisibility(View.GONE);
            }
        } else {
            clContenedorCarrusel.setVisibility(View.GONE);
        }
        // ==========================================

        v.setOnClickListener(view -> {
            // The detail screen receives the fields as extras. A null emotion falls back to the
            // tema value.
            android.content.Intent intent = new android.content.Intent(this, DetallePublicacionActivity.class);
            intent.putExtra("id", pub.id);
            intent.putExtra("titulo", pub.titulo);
            intent.putExtra("descripcion", pub.descripcion);
            intent.putExtra("autor", pub.usuarioId);
            intent.putExtra("tema", pub.tema);
            intent.putExtra("emocion", pub.emocion != null ? pub.emocion : pub.tema);
            intent.putExtra("imagen_base64", pub.imagen);
            intent.putExtra("ubicacion", pub.ubicacion);
            startActivity(intent);
        });

        return v;
    }

    /**
     * Inflates a diary card with edit and delete buttons, an emotion-based background, an optional
     * Base64 image and a tap that opens the diary detail screen.
     */
    private View crearTarjetaDiario(GestorBaseDatos.Diario d) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_diario, llContenedorTarjetas, false);

        TextView  tvTitulo  = v.findViewById(R.id.tv_titulo_diario);
        TextView  tvEmocion = v.findViewById(R.id.tv_emocion_diario);
        TextView  tvFecha   = v.findViewById(R.id.tv_fecha_diario);
        TextView  tvTexto   = v.findViewById(R.id.tv_texto_diario);
        ImageView ivImagen  = v.findViewById(R.id.iv_imagen_diario);
        ImageView ivEditar  = v.findViewById(R.id.iv_editar_diario);
        ImageView ivBorrar  = v.findViewById(R.id.iv_borrar_diario);
        ImageView ivEmoji   = v.findViewById(R.id.iv_emoji_flotante);
        CardView  cvContenedor = v.findViewById(R.id.cv_contenedor_diario);

        tvTitulo.setText(d.titulo); tvEmocion.setText(d.emocion);
        tvFecha.setText(d.fecha); tvTexto.setText(d.texto);

        // Botón Editar → abre PerfilActivity indicando el diario a editar
        if (ivEditar != null) {
            ivEditar.setVisibility(View.VISIBLE);
            // Editing happens in PerfilActivity, which receives the entry id in
            // abrir_editar_diario_id.
            ivEditar.setOnClickListener(ev -> {
                android.content.Intent intent = new android.content.Intent(this, PerfilActivity.class);
                intent.putExtra("abrir_editar_diario_id", d.id);
                startActivity(intent);
            });
        }

        // Botón Borrar → pide confirmación y elimina la entrada
        if (ivBorrar != null) {
            ivBorrar.setVisibility(View.VISIBLE);
            ivBorrar.setOnClickListener(bv -> {
                // Deletion only goes ahead after confirmation; on success the entry leaves
                // cacheDiarios and the day list is rebuilt.
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle("Eliminar entrada")
                        .setMessage("¿Seguro que deseas eliminar \"" + d.titulo + "\"?")
                        .setPositiveButton("Eliminar", (dl, w) -> {
                            eliminarDiarioApi(d.id);
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            });
        }

        if (ivEmoji != null) {
            ivEmoji.setImageResource(AppUtils.obtenerIconoEmocion(d.emocion));
        }

        // Any exception while colouring, for example from a null colorFondo, leaves the layout's
        // default colours.
        try {
            AppUtils.aplicarDegradado(cvContenedor, d.colorFondo);
            int ct;
            if (d.colorFondo.equalsIgnoreCase("#FFFFFF")) {
                ct = Color.parseColor("#263238");
                tvEmocion.setTextColor(Color.parseColor("#455A64"));
                tvFecha.setTextColor(Color.parseColor("#546E7A"));
            } else {
                ct = AppUtils.esColorOscuro(d.colorFondo) ? Color.WHITE : Color.BLACK;
                tvEmocion.setTextColor(ct); tvFecha.setTextColor(ct);
            }
            tvTitulo.setTextColor(ct); tvTexto.setTextColor(ct);
        } catch (Exception ignored) {}

        // A Base64 image is decoded in full. If decoding throws, the image view is hidden instead.
        if (d.imagen != null && !d.imagen.isEmpty()) {
            try {
                byte[] decoded = android.util.Base64.decode(d.imagen, android.util.Base64.DEFAULT);
                ivImagen.setImageBitmap(BitmapFactory.decodeByteArray(decoded, 0, decoded.length));
                ivImagen.setVisibility(View.VISIBLE);
            } catch (Exception e) { ivImagen.setVisibility(View.GONE); }
        } else { ivImagen.setVisibility(View.GONE); }

        cvContenedor.setOnClickListener(view -> {
            android.content.Intent intent = new android.content.Intent(
                    this, DetalleDiarioActivity.class);
            // Misma clave de comentarios que el muro (MuroMixtoAdapter): id del diario + 1000000.
            intent.putExtra("id", d.id + 1000000L);
            intent.putExtra("titulo", d.titulo);
            intent.putExtra("texto", d.texto);
            intent.putExtra("emocion", d.emocion);
            intent.putExtra("fecha", d.fecha);
            intent.putExtra("imagen_base64", d.imagen);
            startActivity(intent);
        });

        return v;
    }

    /**
     * Shows a filled heart at full colour for favourites and a grey-tinted outline otherwise.
     * clearColorFilter removes a tint left from an earlier outline state.
     */
    private void actualizarUIFavoritoCalendario(ImageView iv, boolean esFav) {
        if (iv == null) return;
        if (esFav) {
            iv.setImageResource(R.drawable.ic_heart_filled);
            iv.clearColorFilter(); iv.setAlpha(1.0f);
        } else {
            iv.setImageResource(R.drawable.ic_heart_outline);
            iv.setAlpha(1.0f);
            iv.setColorFilter(Color.parseColor("#9E9E9E"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * True for Saturday or Sunday of the given date. The month is zero-based, as everywhere else
     * in this class.
     */
    private boolean esFinDeSemana(int año, int mes, int dia) {
        Calendar c = Calendar.getInstance(); c.set(año, mes, dia);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * Filled circle used for today's cell. parseColor throws on an invalid hex string, so callers
     * pass entries from COLORES_CORPORATIVOS.
     */
    private GradientDrawable crearCirculo(String hexColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor(hexColor));
        return gd;
    }

    /**
     * Converts dp to pixels with the screen density, rounded. For example, 16 dp at density 2.0
     * gives 32 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * True when the weighted luminance is below 0.5. Unparsable colours count as light.
     */
    private boolean esColorOscuro(String hexColor) {
        try {
            int color = Color.parseColor(hexColor);
            double luminancia = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
            return luminancia < 0.5;
        } catch (Exception e) { return false; }
    }

    /**
     * Wires the bottom navigation. Each target starts without animation and finishes this screen,
     * so switching sections replaces the calendar instead of stacking it. The legado and arbol
     * items are optional in the layout.
     */
    private void configurarNavegacion() {
        findViewById(R.id.cl_nav_inicio).setOnClickListener(v -> saltarA(MainActivity.class));
        findViewById(R.id.cl_nav_perfil).setOnClickListener(v -> saltarA(PerfilActivity.class));
        findViewById(R.id.cl_nav_grupo).setOnClickListener(v -> saltarA(GrupoActivity.class));
        ConstraintLayout navLegado = findViewById(R.id.cl_nav_legado);
        ConstraintLayout navArbol = findViewById(R.id.cl_nav_arbol);
        if (navLegado != null) {
            navLegado.setOnClickListener(v -> {
                startActivity(new Intent(this, MiLegadoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                overridePendingTransition(0, 0);
                finish();
            });
        }
        if (navArbol != null) {
            navArbol.setOnClickListener(v -> {
                startActivity(new Intent(this, MiArbolFamiliarActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                overridePendingTransition(0, 0);
                finish();
            });
        }
    }

    /**
     * Shared jump used by the inicio, perfil and grupo items. overridePendingTransition(0, 0)
     * after startActivity suppresses the transition.
     */
    private void saltarA(Class<?> destino) {
        Intent intent = new Intent(this, destino);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0); finish();
    }

    /**
     * RecyclerView adapter over a list of Base64 image strings, one item_carrusel_imagen view per
     * string.
     */
    private static class CarruselMuroAdapter extends RecyclerView.Adapter<CarruselMuroAdapter.VH> {
        private final java.util.List<String> imagenes;
        CarruselMuroAdapter(java.util.List<String> imagenes) { this.imagenes = imagenes; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carrusel_imagen, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Each string is decoded with inSampleSize 2, which halves both dimensions and so
            // quarters the pixel count. Empty strings and decode errors show the placeholder.
            String base64 = imagenes.get(position);
            if (base64 != null && !base64.isEmpty()) {
                try {
                    byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length, options);
                    holder.ivImagen.setImageBitmap(bmp);
                } catch (Exception e) { holder.ivImagen.setImageResource(R.drawable.placeholder_post); }
            } else { holder.ivImagen.setImageResource(R.drawable.placeholder_post); }
        }

        @Override
        public int getItemCount() { return imagenes.size(); }

        /**
         * Holds the single image view of a carousel item.
         */
        static class VH extends RecyclerView.ViewHolder {
            ImageView ivImagen;
            VH(@NonNull View v) { super(v); ivImagen = v.findViewById(R.id.iv_carrusel_imagen); }
        }
    }
}
