/*
 * Builds the profile screen from several Retrofit calls whose callbacks fill shared lists bound to
 * one RecyclerView per tab. Each callback that touches views first checks isDestroyed.
 * Publications are loaded first and kept in full, so favourites and taps on comments can find a
 * publication the server did not nest; this is why favourites are requested only after the
 * publication call ends. The diary tab also serves as an editor. abrirEditor hides the list and
 * shows the form, and guardarDiario creates or updates a page depending on diarioEditandoId and
 * then reloads the list. An intent extra can open one page for editing after the diary first
 * loads. The premium card is redrawn on every resume from shared preferences keyed by the user's
 * e-mail.
 */
package com.melsavio.memories.activities.menu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.activities.premium.GestionarSuscripcionActivity;
import com.melsavio.memories.activities.premium.PremiumActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.ApiService;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.data.remote.model.ComentarioRemoto;
import com.melsavio.memories.data.remote.model.Diary;
import com.melsavio.memories.data.remote.model.DiaryRequest;
import com.melsavio.memories.data.remote.model.MiPerfilResponse;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.PublicacionListResponse;
import com.melsavio.memories.data.remote.model.ReaccionRemota;
import com.melsavio.memories.data.remote.model.RemoteUser;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.EmotionHelper;
import com.melsavio.memories.utils.PremiumLimits;
import com.melsavio.memories.utils.RecompensasLogros;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pestaña de perfil: cabecera con el usuario de miperfil, pestañas con mis publicaciones, mis
 * comentarios, mis favoritos y mi diario (escribir y editar páginas), la tarjeta premium y los
 * accesos al cuestionario de bienestar y al compañero Memfeel.
 */
public class PerfilActivity extends BaseActivity {

    /** Claves de emoción que acepta la API del diario, en el orden del selector. */
    private static final String[] EMOCIONES_API = {"alegria", "confianza", "pasion", "rabia", "miedo", "tristeza"};
    /**
     * Parallel to EMOCIONES_API: index i of both arrays is the same emotion. The spinner position
     * is used directly as that index, so both arrays and the spinner labels must keep the same
     * order and length.
     */
    private static final int[] NOMBRES_EMOCION = {R.string.emo_alegria, R.string.emo_confianza, R.string.emo_pasion,
            R.string.emo_rabia, R.string.emo_miedo, R.string.emo_tristeza};

    /**
     * Indices into pestanas and contenidos as built in configurarPestanas: 0 is the publications
     * tab and 3 is the diary (timeline) tab.
     */
    private static final int PESTANA_PUBLICACIONES = 0;
    private static final int PESTANA_DIARIO = 3;

    private ApiService api;
    /**
     * User id from the session. It filters my publications and is sent to the favourites and
     * comments endpoints.
     */
    private int miId;
    /**
     * E-mail from the session. It scopes the premium preference keys and is passed to the
     * wellbeing questionnaire.
     */
    private String correo;

    /**
     * Every publication returned by the last load, not only mine. It is used to resolve favourites
     * and comments that arrive without their nested publication.
     */
    private final List<Publicacion> todasLasPubs = new ArrayList<>();
    private final List<Publicacion> misPubs = new ArrayList<>();
    private final List<Publicacion> favoritos = new ArrayList<>();
    private final List<ComentarioRemoto> misComentarios = new ArrayList<>();
    private final List<Diary> diarios = new ArrayList<>();
    private PublicacionesAdapter adapterPubs, adapterFavoritos;
    private ComentariosAdapter adapterComentarios;
    private DiarioAdapter adapterDiario;

    private TextView[] pestanas;
    private View[] contenidos;
    private View svEscribirDiario;
    private EditText etTituloDiario, etTextoDiario;
    private Spinner spEmocionDiario;
    private TextView tvContador;

    /** Página en edición: -1 = página nueva. */
    private long diarioEditandoId = -1;
    /** Página que pidió abrir quien lanzó la pantalla ("abrir_editar_diario_id"); -1 = ninguna. */
    private long abrirEditarDiarioId;

    /**
     * Registered in onCreate, before the activity is started, as registerForActivityResult
     * requires.
     */
    private ActivityResultLauncher<Intent> ajustesLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_perfil);

        api = ApiClient.getApi(this);
        SessionManager sesion = new SessionManager(this);
        miId = sesion.getUserId();
        correo = sesion.getCorreo();
        abrirEditarDiarioId = getIntent().getLongExtra("abrir_editar_diario_id", -1);

        // Ajustes devuelve OK al volver: se recrea para aplicar idioma y modo oscuro
        ajustesLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> { if (result.getResultCode() == RESULT_OK) recreate(); });
        findViewById(R.id.iv_header_config).setOnClickListener(v ->
                ajustesLauncher.launch(new Intent(this, AjustesActivity.class)));

        TextView tvNombre = findViewById(R.id.tv_nombre_completo_cabecera);
        // Shows the cached name at once. cargarPerfil replaces it when miPerfil answers, and the
        // cached name stays if that call fails.
        tvNombre.setText(getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE).getString(SessionManager.KEY_NOMBRE, ""));

        // The order matters. The adapters must exist before any load callback calls notify on
        // them, and the tab and editor views must be looked up before mostrarPestana runs below.
        configurarListas();
        configurarPestanas();
        configurarEditorDiario();

        findViewById(R.id.btn_cuestionario_bienestar).setOnClickListener(v -> {
            Intent i = new Intent(this, CuestionarioBienestarActivity.class);
            i.putExtra("correo_usuario", correo);
            startActivity(i);
        });
        findViewById(R.id.btn_mi_companer_ia).setOnClickListener(v ->
                startActivity(new Intent(this, MemfeelIAActivity.class)));

        configurarNavegacion();
        resaltarNavActivo(R.id.cl_nav_perfil);

        cargarPerfil();
        // These loads run in parallel, except favourites, which cargarPublicaciones starts itself
        // once publications have answered.
        cargarPublicaciones();
        cargarComentarios();
        cargarDiario();
        // Con "abrir_editar_diario_id" se entra directamente en la pestaña del diario
        mostrarPestana(abrirEditarDiarioId >= 0 ? PESTANA_DIARIO : PESTANA_PUBLICACIONES);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Se repinta al volver: una compra o cancelación cambia el plan
        configurarTarjetaPremium();
    }

    // ── Colores (también los usan el calendario y la cámara) ─────

    /** Oscuro = luminancia ponderada por debajo de 0.5; un valor ilegible cuenta como claro. */
    public static boolean esColorOscuro(String hex) {
        try {
            int c = Color.parseColor(hex);
            // Weighted luminance from 0 to 1. Pure red #FF0000 gives 0.299 and counts as dark
            // (white text); yellow #FFFF00 gives 0.886 and counts as light (black text).
            double luminancia = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
            return luminancia < 0.5;
        } catch (Exception e) {
            // Color.parseColor throws on anything it cannot read, so such input falls back to
            // light and gets black text.
            return false;
        }
    }

    /** El mismo tono con la mitad de brillo, legible sobre fondo claro; negro si no se puede leer. */
    public static int getDarkerColor(String hex) {
        try {
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(hex), hsv);
            // Halving the HSV value keeps hue and saturation: a value of 1.0 becomes 0.5, and 0.4
            // becomes 0.2. HSVToColor returns a fully opaque color.
            hsv[2] *= 0.5f;
            return Color.HSVToColor(hsv);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    // ── Cabecera y tarjeta premium ───────────────────────────────

    private void cargarPerfil() {
        api.miPerfil().enqueue(new Callback<MiPerfilResponse>() {
            @Override public void onResponse(Call<MiPerfilResponse> c, Response<MiPerfilResponse> r) {
                // Any failed or empty response leaves the cached name and the current picture
                // untouched.
                if (isDestroyed() || !r.isSuccessful() || r.body() == null || r.body().data == null) return;
                RemoteUser u = r.body().data;
                ((TextView) findViewById(R.id.tv_nombre_completo_cabecera)).setText(u.nombreCompleto());
                // The uploaded profile photo takes priority over the avatar. If both are null,
                // Glide shows the placeholder, as it also does on a load error.
                String foto = u.foto_perfil_url != null ? u.foto_perfil_url : u.avatar;
                Glide.with(PerfilActivity.this).load(foto)
                        .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                        .circleCrop().into((ImageView) findViewById(R.id.iv_profile_picture_cabecera));
            }
            @Override public void onFailure(Call<MiPerfilResponse> c, Throwable t) { }
        });
    }

    private void configurarTarjetaPremium() {
        // Both sections are toggled on every call, so the card always matches the current plan
        // after a purchase or cancellation.
        boolean premium = PremiumLimits.esPremium(this);
        findViewById(R.id.ll_premium_activo).setVisibility(premium ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_upgrade_section).setVisibility(premium ? View.GONE : View.VISIBLE);
        if (premium) {
            android.content.SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
            String plan = prefs.getString(PremiumLimits.keyPlanPremium(correo), "");
            // The expiry is stored in epoch milliseconds. The default 0, used when nothing was
            // saved, hides the "until" label.
            long hasta = prefs.getLong(PremiumLimits.keyPremiumHasta(correo), 0);
            // Sin plan contratado (acceso premium interno) queda el nombre genérico
            int nombre = PremiumActivity.PLAN_ANUAL.equals(plan) ? R.string.plan_anual
                    : PremiumActivity.PLAN_MENSUAL.equals(plan) ? R.string.plan_mensual : R.string.perfil_premium;
            ((TextView) findViewById(R.id.tv_plan_activo_nombre)).setText(nombre);
            TextView tvHasta = findViewById(R.id.tv_premium_hasta);
            tvHasta.setVisibility(hasta > 0 ? View.VISIBLE : View.GONE);
            if (hasta > 0) tvHasta.setText(getString(R.string.premium_activo_hasta,
                    new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(hasta))));
        }
        // These listeners are set outside the premium branch, so both buttons work whichever
        // section is visible. Setting them again on each resume only replaces the previous
        // listeners.
        findViewById(R.id.btn_gestionar_premium).setOnClickListener(v ->
                startActivity(new Intent(this, GestionarSuscripcionActivity.class)));
        findViewById(R.id.btn_comprar_premium).setOnClickListener(v ->
                startActivity(new Intent(this, PremiumActivity.class)));
    }

    // ── Pestañas ──────────────────────────────────────────────────

    private void configurarPestanas() {
        // The order of both arrays pairs each tab label with its content view by index. The
        // PESTANA_ constants and mostrarPestana rely on that index.
        pestanas = new TextView[]{
                findViewById(R.id.tv_pestana_publicaciones), findViewById(R.id.tv_pestana_comentarios),
                findViewById(R.id.tv_pestana_favoritos), findViewById(R.id.tv_pestana_timeline)};
        contenidos = new View[]{
                findViewById(R.id.rl_mis_publicaciones_wrapper), findViewById(R.id.rv_mis_comentarios),
                findViewById(R.id.rv_favoritos), findViewById(R.id.rl_mi_diario)};
        for (int i = 0; i < pestanas.length; i++) {
            // Copied into a final local so that each lambda captures its own index.
            final int idx = i;
            pestanas[i].setOnClickListener(v -> mostrarPestana(idx));
        }
    }

    private void mostrarPestana(int idx) {
        // Exactly one content view stays visible. An index outside 0 to 3 would hide them all.
        for (int i = 0; i < pestanas.length; i++) {
            boolean activa = i == idx;
            pestanas[i].setBackgroundResource(activa ? R.drawable.bg_pestana_activa : R.drawable.bg_pestana_inactiva);
            pestanas[i].setSelected(activa);
            contenidos[i].setVisibility(activa ? View.VISIBLE : View.GONE);
        }
        // Switching tab always hides the diary editor, so an open form is dismissed without
        // saving.
        svEscribirDiario.setVisibility(View.GONE);
    }

    // ── Listas ────────────────────────────────────────────────────

    private void configurarListas() {
        // My publications and favourites use the same adapter class over different lists. Each
        // adapter keeps a reference to its list, which the load callbacks clear and refill.
        adapterPubs = new PublicacionesAdapter(misPubs);
        adapterFavoritos = new PublicacionesAdapter(favoritos);
        adapterComentarios = new ComentariosAdapter(misComentarios);
        adapterDiario = new DiarioAdapter(diarios);
        prepararLista(R.id.rv_mis_publicaciones, adapterPubs);
        prepararLista(R.id.rv_favoritos, adapterFavoritos);
        prepararLista(R.id.rv_mis_comentarios, adapterComentarios);
        prepararLista(R.id.rv_mi_diario, adapterDiario);
    }

    private void prepararLista(int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = findViewById(id);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // Las listas van dentro del desplazamiento de la pantalla
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(adapter);
    }

    /** publicacion trae todas las visibles; me quedo con las mías. Después, los favoritos. */
    private void cargarPublicaciones() {
        api.publicaciones().enqueue(new Callback<PublicacionListResponse>() {
            @Override public void onResponse(Call<PublicacionListResponse> c, Response<PublicacionListResponse> r) {
                if (isDestroyed()) return;
                // Both lists are cleared before the response is checked, so an unsuccessful reply
                // empties my publications instead of keeping stale ones.
                todasLasPubs.clear();
                misPubs.clear();
                if (r.isSuccessful() && r.body() != null && r.body().data != null) {
                    todasLasPubs.addAll(r.body().data);
                    // A publication is mine when its user_id equals the session id; the others are
                    // kept only in todasLasPubs.
                    for (Publicacion p : r.body().data) if (p.user_id == miId) misPubs.add(p);
                }
                adapterPubs.notifyDataSetChanged();
                // Favourites are requested only now, so their fallback lookup can search the
                // freshly filled todasLasPubs.
                cargarFavoritos();
            }
            @Override public void onFailure(Call<PublicacionListResponse> c, Throwable t) {
                // Favourites are still fetched on failure. They can then only use their nested
                // publication or whatever todasLasPubs already held.
                if (!isDestroyed()) cargarFavoritos();
            }
        });
    }

    private void cargarFavoritos() {
        api.favoritosDeUsuario(miId).enqueue(new Callback<List<ReaccionRemota>>() {
            @Override public void onResponse(Call<List<ReaccionRemota>> c, Response<List<ReaccionRemota>> r) {
                if (isDestroyed()) return;
                favoritos.clear();
                if (r.isSuccessful() && r.body() != null) {
                    for (ReaccionRemota f : r.body()) {
                        // Sin la publicación anidada se busca entre las ya cargadas
                        Publicacion p = f.publicacion;
                        // Linear search by publication_id. With duplicate ids the last match wins,
                        // and a favourite whose publication cannot be found is dropped.
                        if (p == null) for (Publicacion q : todasLasPubs) if (q.id == f.publicacion_id) p = q;
                        if (p != null) favoritos.add(p);
                    }
                }
                adapterFavoritos.notifyDataSetChanged();
            }
            @Override public void onFailure(Call<List<ReaccionRemota>> c, Throwable t) { }
        });
    }

    private void cargarComentarios() {
        api.comentariosDeUsuario(miId).enqueue(new Callback<List<ComentarioRemoto>>() {
            @Override public void onResponse(Call<List<ComentarioRemoto>> c, Response<List<ComentarioRemoto>> r) {
                if (isDestroyed()) return;
                misComentarios.clear();
                // Comments are stored as returned. Their publication is looked up only when one is
                // tapped.
                if (r.isSuccessful() && r.body() != null) misComentarios.addAll(r.body());
                adapterComentarios.notifyDataSetChanged();
            }
            @Override public void onFailure(Call<List<ComentarioRemoto>> c, Throwable t) { }
        });
    }

    private void cargarDiario() {
        api.diaryList().enqueue(new Callback<List<Diary>>() {
            @Override public void onResponse(Call<List<Diary>> c, Response<List<Diary>> r) {
                if (isDestroyed()) return;
                diarios.clear();
                if (r.isSuccessful() && r.body() != null) diarios.addAll(r.body());
                adapterDiario.notifyDataSetChanged();
                // La página pedida por el calendario o el muro se abre una sola vez
                if (abrirEditarDiarioId >= 0) {
                    for (Diary d : diarios) if (d.id == abrirEditarDiarioId) abrirEditor(d);
                    abrirEditarDiarioId = -1;
                }
            }
            @Override public void onFailure(Call<List<Diary>> c, Throwable t) {
                if (!isDestroyed()) Toast.makeText(PerfilActivity.this, R.string.error_generico, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void abrirDetallePublicacion(Publicacion p) {
        Intent intent = new Intent(this, DetallePublicacionActivity.class);
        // The id is widened from int to long before it goes into the intent.
        intent.putExtra("id", (long) p.id);
        intent.putExtra("titulo", AppUtils.tituloDeContenido(p.contenido));
        intent.putExtra("descripcion", AppUtils.cuerpoDeContenido(p.contenido));
        intent.putExtra("autor", p.user != null ? p.user.nombreCompleto() : "");
        intent.putExtra("tema", p.categoria);
        intent.putExtra("emocion", p.emocion);
        startActivity(intent);
    }

    // ── Diario: escribir y editar ────────────────────────────────

    private void configurarEditorDiario() {
        svEscribirDiario = findViewById(R.id.sv_escribir_diario);
        etTituloDiario = findViewById(R.id.et_titulo_diario);
        etTextoDiario = findViewById(R.id.et_texto_diario);
        spEmocionDiario = findViewById(R.id.sp_emocion_diario);
        tvContador = findViewById(R.id.tv_contador_caracteres_diario);

        String[] etiquetas = new String[EMOCIONES_API.length];
        for (int i = 0; i < etiquetas.length; i++) {
            // Each label is the emotion's emoji followed by its localized name, for example the
            // emoji for "alegria" followed by R.string.emo_alegria.
            etiquetas[i] = EmotionHelper.getEmoji(EMOCIONES_API[i]) + " " + getString(NOMBRES_EMOCION[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, etiquetas);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEmocionDiario.setAdapter(adapter);

        // El límite de caracteres depende del plan
        int max = PremiumLimits.getMaxCharsDiario(this);
        // The filter caps input at the plan's limit, which is read only once here. A plan change
        // while the screen is open takes effect only after the screen is recreated.
        etTextoDiario.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        etTextoDiario.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // This also fires when abrirEditor sets the text, so the counter follows loaded pages
            // as well as typing. For example, a 120-character page with a max of 500 shows "120 /
            // 500".
            @Override public void afterTextChanged(Editable s) { tvContador.setText(s.length() + " / " + max); }
        });
        tvContador.setText("0 / " + max);

        findViewById(R.id.btn_nueva_pagina_diario).setOnClickListener(v -> {
            // The daily limit applies only to new pages, and premium users skip it; the edit icon
            // in the list calls abrirEditor directly. With a limit of 1 and one page written
            // today, 1 >= 1 opens the dialog instead of the editor.
            if (!PremiumLimits.esPremium(this)
                    && PremiumLimits.getDiariosEscritosHoy(this) >= RecompensasLogros.getLimiteDiariosHoy(this)) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.limite_diario_titulo)
                        .setMessage(getString(R.string.limite_diario_msg, RecompensasLogros.getLimiteDiariosHoy(this)))
                        .setPositiveButton(R.string.premium_hazte, (d, w) -> startActivity(new Intent(this, PremiumActivity.class)))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            }
            abrirEditor(null);
        });
        findViewById(R.id.btn_cancelar_diario).setOnClickListener(v -> cerrarEditor());
        findViewById(R.id.btn_guardar_diario).setOnClickListener(v -> guardarDiario());
    }

    /** Abre el editor con la página d, o vacío para una página nueva (d == null). */
    private void abrirEditor(Diary d) {
        // The id set here decides later whether guardarDiario creates a page or updates one.
        diarioEditandoId = d != null ? d.id : -1;
        etTituloDiario.setText(d != null ? AppUtils.tituloDeContenido(d.content) : "");
        etTextoDiario.setText(d != null ? AppUtils.cuerpoDeContenido(d.content) : "");
        // Emotions are compared after both sides are normalized. A page whose emotion matches none
        // of the six keeps position 0, the first emotion.
        int pos = 0;
        if (d != null) {
            String e = EmotionHelper.normalize(d.emocion);
            for (int i = 0; i < EMOCIONES_API.length; i++) if (EmotionHelper.normalize(EMOCIONES_API[i]).equals(e)) pos = i;
        }
        spEmocionDiario.setSelection(pos);
        // The editor replaces the diary list inside the diary tab; cerrarEditor swaps them back.
        findViewById(R.id.rl_mi_diario).setVisibility(View.GONE);
        svEscribirDiario.setVisibility(View.VISIBLE);
    }

    private void cerrarEditor() {
        svEscribirDiario.setVisibility(View.GONE);
        findViewById(R.id.rl_mi_diario).setVisibility(View.VISIBLE);
        // Resetting the id makes the next opening default to a new page unless a page is passed.
        diarioEditandoId = -1;
    }

    private void guardarDiario() {
        String titulo = etTituloDiario.getText().toString().trim();
        String texto = etTextoDiario.getText().toString().trim();
        // Un campo vacío se marca con su propia pista
        if (titulo.isEmpty()) { etTituloDiario.setError(etTituloDiario.getHint()); return; }
        // Nothing is sent until both fields still have text after trimming.
        if (texto.isEmpty()) { etTextoDiario.setError(etTextoDiario.getHint()); return; }
        // Title and body are joined into the single content field that AppUtils splits again when
        // pages are shown. The emotion sent is the API key at the spinner's position.
        DiaryRequest req = new DiaryRequest(AppUtils.combinarContenido(titulo, texto),
                EMOCIONES_API[spEmocionDiario.getSelectedItemPosition()]);
        // Read before the call, so the callback knows whether this was a creation no matter what
        // diarioEditandoId holds when the response arrives.
        boolean nueva = diarioEditandoId < 0;
        Call<Diary> llamada = nueva ? api.diaryCreate(req) : api.diaryUpdate(diarioEditandoId, req);
        llamada.enqueue(new Callback<Diary>() {
            @Override public void onResponse(Call<Diary> c, Response<Diary> r) {
                if (isDestroyed()) return;
                // On an error response the editor stays open with its text, so the user can retry.
                if (!r.isSuccessful()) {
                    Toast.makeText(PerfilActivity.this, R.string.error_generico, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only successful creations count toward the daily limit; updates do not.
                if (nueva) PremiumLimits.incrementarDiariosEscritosHoy(PerfilActivity.this);
                cerrarEditor();
                // Reloading takes the server's list instead of patching the local one.
                cargarDiario();
            }
            @Override public void onFailure(Call<Diary> c, Throwable t) {
                if (!isDestroyed()) Toast.makeText(PerfilActivity.this, R.string.error_generico, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void eliminarDiario(Diary d) {
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.confirmar_eliminar_diario)
                .setPositiveButton(android.R.string.ok, (dl, w) -> api.diaryDelete(d.id).enqueue(new Callback<okhttp3.ResponseBody>() {
                    @Override public void onResponse(Call<okhttp3.ResponseBody> c, Response<okhttp3.ResponseBody> r) {
                        // The list is reloaded only on success; an error response shows nothing.
                        if (!isDestroyed() && r.isSuccessful()) cargarDiario();
                    }
                    @Override public void onFailure(Call<okhttp3.ResponseBody> c, Throwable t) {
                        if (!isDestroyed()) Toast.makeText(PerfilActivity.this, R.string.error_generico, Toast.LENGTH_SHORT).show();
                    }
                }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** "yyyy-MM-dd…" → "dd/MM/yyyy", como lo muestra el calendario; "" si no se puede leer. */
    private static String fechaDiario(String iso) {
        // The input needs at least the ten characters of "yyyy-MM-dd"; null or shorter input gives
        // "".
        if (iso == null || iso.length() < 10) return "";
        String[] p = iso.substring(0, 10).split("-");
        // The three dash-separated parts are reordered into day/month/year. A prefix without two
        // dashes splits into fewer than three parts and gives "".
        return p.length < 3 ? "" : p[2] + "/" + p[1] + "/" + p[0];
    }

    private void abrirDetalleDiario(Diary d) {
        // Los mismos extras que envía el calendario, con su clave de comentarios: id del diario + 1000000
        Intent intent = new Intent(this, DetalleDiarioActivity.class);
        // With this offset, diary 42 is sent as 1000042.
        intent.putExtra("id", d.id + 1000000L);
        intent.putExtra("titulo", AppUtils.tituloDeContenido(d.content));
        intent.putExtra("texto", AppUtils.cuerpoDeContenido(d.content));
        intent.putExtra("emocion", d.emocion != null ? d.emocion : "");
        intent.putExtra("fecha", fechaDiario(d.created_at));
        // Pages opened from this screen always pass an empty image string.
        intent.putExtra("imagen_base64", "");
        startActivity(intent);
    }

    // ── Navegación ────────────────────────────────────────────────

    private void configurarNavegacion() {
        // Esta pestaña ya está abierta: tocarla no hace nada
        findViewById(R.id.cl_nav_perfil).setOnClickListener(v -> { });
        // Each target replaces this screen through saltarA instead of opening on top of it.
        findViewById(R.id.cl_nav_inicio).setOnClickListener(v -> saltarA(MainActivity.class));
        findViewById(R.id.cl_nav_grupo).setOnClickListener(v -> saltarA(GrupoActivity.class));
        findViewById(R.id.cl_nav_calendario).setOnClickListener(v -> saltarA(CalendarioActivity.class));
        findViewById(R.id.cl_nav_legado).setOnClickListener(v -> saltarA(MiLegadoActivity.class));
        findViewById(R.id.cl_nav_arbol).setOnClickListener(v -> saltarA(MiArbolFamiliarActivity.class));
    }

    /** Cambia de pestaña sin animación y cierra esta, para no apilar pantallas. */
    private void saltarA(Class<?> destino) {
        Intent intent = new Intent(this, destino);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Zero transition animations, together with the no-animation flag, make the switch
        // instant.
        overridePendingTransition(0, 0);
        // Finishing removes this screen, so moving between tabs does not pile up activities.
        finish();
    }

    // ── Adapters ──────────────────────────────────────────────────

    /** Mis publicaciones y mis favoritos, en la tarjeta del muro (item_publicacion). */
    private class PublicacionesAdapter extends RecyclerView.Adapter<PublicacionesAdapter.VH> {
        private final List<Publicacion> lista;
        PublicacionesAdapter(List<Publicacion> lista) { this.lista = lista; }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publicacion, parent, false));
        }

        @Override public void onBindViewHolder(VH h, int position) {
            Publicacion p = lista.get(position);
            // The emotion's hex color drives both the card gradient and the text color. A dark hex
            // gives white text; a light or unreadable one gives black.
            String hex = AppUtils.obtenerHexDeEmocion(p.emocion);
            h.tvUsuario.setText(p.user != null ? p.user.nombreCompleto() : "");
            h.tvTitulo.setText(AppUtils.tituloDeContenido(p.contenido));
            h.tvDescripcion.setText(AppUtils.stripHashtags(AppUtils.cuerpoDeContenido(p.contenido)));
            h.tvFecha.setText(p.fecha);
            h.tvEmocion.setText(p.emocion);
            // findViewById returns null when the item layout lacks an id, so each optional view is
            // checked before use.
            if (h.ivEmoji != null) h.ivEmoji.setImageResource(AppUtils.obtenerIconoEmocion(p.emocion));
            AppUtils.aplicarDegradado(h.cv, hex);
            int ct = esColorOscuro(hex) ? Color.WHITE : Color.BLACK;
            for (TextView tv : new TextView[]{h.tvUsuario, h.tvTitulo, h.tvDescripcion, h.tvFecha, h.tvEmocion}) tv.setTextColor(ct);
            // Aquí no hay menú, favorito ni carrusel: se ven en el detalle
            for (View v : new View[]{h.ivFavorito, h.ivOpciones, h.carrusel}) if (v != null) v.setVisibility(View.GONE);
            // The click captures p for this binding; a recycled holder gets a new listener on its
            // next bind.
            h.itemView.setOnClickListener(v -> abrirDetallePublicacion(p));
        }

        @Override public int getItemCount() { return lista.size(); }

        class VH extends RecyclerView.ViewHolder {
            final CardView cv;
            final TextView tvUsuario, tvTitulo, tvDescripcion, tvFecha, tvEmocion;
            final View ivFavorito, ivOpciones, carrusel;
            final ImageView ivEmoji;
            VH(View v) {
                super(v);
                cv = v.findViewById(R.id.cv_contenedor_publicacion);
                tvUsuario = v.findViewById(R.id.tvUsuario);
                tvTitulo = v.findViewById(R.id.tvTitulo);
                tvDescripcion = v.findViewById(R.id.tvDescripcion);
                tvFecha = v.findViewById(R.id.tvFecha);
                tvEmocion = v.findViewById(R.id.tvEmocion);
                ivFavorito = v.findViewById(R.id.ivFavorito);
                ivOpciones = v.findViewById(R.id.ivOpciones);
                carrusel = v.findViewById(R.id.cl_contenedor_carrusel);
                ivEmoji = v.findViewById(R.id.iv_emoji_flotante);
            }
        }
    }

    /** Mis comentarios: la publicación comentada y el texto (item_comentario). */
    private class ComentariosAdapter extends RecyclerView.Adapter<ComentariosAdapter.VH> {
        private final List<ComentarioRemoto> lista;
        ComentariosAdapter(List<ComentarioRemoto> lista) { this.lista = lista; }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comentario, parent, false));
        }

        @Override public void onBindViewHolder(VH h, int position) {
            ComentarioRemoto c = lista.get(position);
            // The top line shows the commented publication's title, not a user name. It stays
            // empty when the comment has no nested publication.
            h.tvUsuario.setText(c.publicacion != null ? AppUtils.tituloDeContenido(c.publicacion.contenido) : "");
            h.tvTexto.setText(c.contenido);
            if (h.ivFoto != null) h.ivFoto.setVisibility(View.GONE);
            h.itemView.setOnClickListener(v -> {
                Publicacion p = c.publicacion;
                // Same fallback as for favourites: search todasLasPubs by publication_id when
                // tapped. If nothing is found, the tap does nothing.
                if (p == null) for (Publicacion q : todasLasPubs) if (q.id == c.publicacion_id) p = q;
                if (p != null) abrirDetallePublicacion(p);
            });
        }

        @Override public int getItemCount() { return lista.size(); }

        class VH extends RecyclerView.ViewHolder {
            final TextView tvUsuario, tvTexto;
            final View ivFoto;
            VH(View v) {
                super(v);
                tvUsuario = v.findViewById(R.id.tv_comentario_usuario);
                tvTexto = v.findViewById(R.id.tv_comentario_texto);
                ivFoto = v.findViewById(R.id.iv_comentario_foto);
            }
        }
    }

    /** Páginas de mi diario (item_diario): tocar abre el detalle; lápiz edita; papelera borra. */
    private class DiarioAdapter extends RecyclerView.Adapter<DiarioAdapter.VH> {
        private final List<Diary> lista;
        DiarioAdapter(List<Diary> lista) { this.lista = lista; }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diario, parent, false));
        }

        @Override public void onBindViewHolder(VH h, int position) {
            Diary d = lista.get(position);
            // The same color rule as the publication cards, so text contrasts with the emotion
            // gradient.
            String hex = AppUtils.obtenerHexDeEmocion(d.emocion);
            h.tvTitulo.setText(AppUtils.tituloDeContenido(d.content));
            h.tvTexto.setText(AppUtils.cuerpoDeContenido(d.content));
            h.tvEmocion.setText(d.emocion);
            // created_at is shown as dd/MM/yyyy through fechaDiario, or left blank when it cannot
            // be read.
            h.tvFecha.setText(fechaDiario(d.created_at));
            if (h.ivEmoji != null) h.ivEmoji.setImageResource(AppUtils.obtenerIconoEmocion(d.emocion));
            AppUtils.aplicarDegradado(h.cv, hex);
            int ct = esColorOscuro(hex) ? Color.WHITE : Color.BLACK;
            for (TextView tv : new TextView[]{h.tvTitulo, h.tvTexto, h.tvEmocion, h.tvFecha}) tv.setTextColor(ct);
            if (h.ivImagen != null) h.ivImagen.setVisibility(View.GONE);
            // The card opens the read-only detail. The pencil and bin, when the layout has them,
            // open the editor or the delete confirmation for this page.
            h.cv.setOnClickListener(v -> abrirDetalleDiario(d));
            if (h.ivEditar != null) {
                h.ivEditar.setVisibility(View.VISIBLE);
                h.ivEditar.setOnClickListener(v -> abrirEditor(d));
            }
            if (h.ivBorrar != null) {
                h.ivBorrar.setVisibility(View.VISIBLE);
                h.ivBorrar.setOnClickListener(v -> eliminarDiario(d));
            }
        }

        @Override public int getItemCount() { return lista.size(); }

        class VH extends RecyclerView.ViewHolder {
            final CardView cv;
            final TextView tvTitulo, tvTexto, tvEmocion, tvFecha;
            final View ivImagen, ivEditar, ivBorrar;
            final ImageView ivEmoji;
            VH(View v) {
                super(v);
                cv = v.findViewById(R.id.cv_contenedor_diario);
                tvTitulo = v.findViewById(R.id.tv_titulo_diario);
                tvTexto = v.findViewById(R.id.tv_texto_diario);
                tvEmocion = v.findViewById(R.id.tv_emocion_diario);
                tvFecha = v.findViewById(R.id.tv_fecha_diario);
                ivImagen = v.findViewById(R.id.iv_imagen_diario);
                ivEditar = v.findViewById(R.id.iv_editar_diario);
                ivBorrar = v.findViewById(R.id.iv_borrar_diario);
                ivEmoji = v.findViewById(R.id.iv_emoji_flotante);
            }
        }
    }
}
