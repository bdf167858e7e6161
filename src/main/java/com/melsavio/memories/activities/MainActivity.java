package com.melsavio.memories.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.activities.menu.CalendarioActivity;
import com.melsavio.memories.activities.menu.CamaraActivity;
import com.melsavio.memories.activities.menu.GrupoActivity;
import com.melsavio.memories.activities.menu.MiArbolFamiliarActivity;
import com.melsavio.memories.activities.menu.MiLegadoActivity;
import com.melsavio.memories.activities.menu.PerfilActivity;
import com.melsavio.memories.adapters.MuroMixtoAdapter;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.PublicacionListResponse;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.models.ItemMuro;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    private TextView tvSaludoMain;
    private GestorBaseDatos db;
    /**
     * Read from preferences in onCreate, with an empty string when nothing is stored. It is used
     * for the local user lookup and is passed to the adapter and the camera screen.
     */
    private String correoUsuarioLogueado;
    private MuroMixtoAdapter adapter;
    private androidx.activity.result.ActivityResultLauncher<Intent> ajustesLauncher;
    private com.google.android.gms.ads.AdView adView;
    /**
     * Holds the most recent native ad. A newly loaded ad destroys and replaces it, and onDestroy
     * releases it. The same object is reinserted each time a page is rebuilt.
     */
    private NativeAd nativeAdCargado;

    private RecyclerView rvPublicaciones;

    /**
     * Holds the whole feed, cleared and refilled on each API reply. itemsPaginados holds only the
     * current page's slice plus an optional ad.
     */
    private List<ItemMuro> todosLosItems = new ArrayList<>();
    private List<ItemMuro> itemsPaginados = new ArrayList<>();
    /**
     * Zero-based page index. Each feed load resets it to 0, and actualizarVistaPaginacion clamps
     * it into range.
     */
    private int paginaActual = 0;
    /**
     * With 15 posts there are ceil(15/7) = 3 pages, holding 7, 7 and 1 posts.
     */
    private static final int ITEMS_POR_PAGINA = 7;

    private LinearLayout llPaginacion;
    private ImageView btnPagAnterior, btnPagSiguiente;
    private TextView tvPagInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_main);

        db = new GestorBaseDatos(this);

        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE);
        correoUsuarioLogueado = prefs.getString("correo_usuario", "");

        tvSaludoMain = findViewById(R.id.tv_saludo_main);
        GestorBaseDatos.Usuario usuario = db.obtenerUsuarioPorCorreo(correoUsuarioLogueado);
        // Priorizamos el nombre guardado en preferencias (solo la primera palabra); si no, el de la BD local.
        String nombreGuardado = prefs.getString("user_name", "");
        String nombreMostrar = null;
        if (nombreGuardado != null && !nombreGuardado.trim().isEmpty()) {
            // A saved name wins over the local database name, but only its first word is shown: "
            // Ana María " trims and splits to "Ana". The database name is shown whole.
            nombreMostrar = nombreGuardado.trim().split("\\s+")[0];
        } else if (usuario != null && usuario.nombre != null && !usuario.nombre.isEmpty()) {
            nombreMostrar = usuario.nombre;
        }
        // If neither source gives a name, the greeting keeps the text from the layout.
        if (nombreMostrar != null && !nombreMostrar.isEmpty()) {
            tvSaludoMain.setText(getString(R.string.saludo_usuario, nombreMostrar));
        }
        // Fuente del saludo secundario
        android.widget.TextView tvSaludo = findViewById(R.id.tv_saludo_main2);
        android.graphics.Typeface fontFamilia = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.satisfy);
        if (tvSaludo != null && fontFamilia != null) tvSaludo.setTypeface(fontFamilia);
        if (tvSaludo != null && PremiumLimits.esPremium(this)) {
            tvSaludo.setTextColor(android.graphics.Color.parseColor("#FFD700")); // Dorado premium
            tvSaludo.setShadowLayer(8f, 0f, 0f, android.graphics.Color.parseColor("#80FFA000")); // Sombra dorada
        }

        // Inicializar RecyclerView del muro
        rvPublicaciones = findViewById(R.id.rvPublicaciones);
        rvPublicaciones.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the page list, and setListaCompleta also gives it the full feed.
        adapter = new MuroMixtoAdapter(itemsPaginados, this, correoUsuarioLogueado);
        adapter.setListaCompleta(todosLosItems);
        rvPublicaciones.setAdapter(adapter);

        // Referencias de paginación
        llPaginacion = findViewById(R.id.ll_paginacion_main);
        btnPagAnterior = findViewById(R.id.btn_pag_anterior_main);
        btnPagSiguiente = findViewById(R.id.btn_pag_siguiente_main);
        tvPagInfo = findViewById(R.id.tv_pag_info_main);

        btnPagAnterior.setOnClickListener(v -> {
            if (paginaActual > 0) {
                paginaActual--;
                actualizarVistaPaginacion();
                rvPublicaciones.scrollToPosition(0);
            }
        });
        btnPagSiguiente.setOnClickListener(v -> {
            // The page count is recomputed from the full list at click time, so it follows the
            // latest reload. With no posts it is 0, and 0 < -1 fails, so nothing happens.
            int totalPaginas = (int) Math.ceil((double) todosLosItems.size() / ITEMS_POR_PAGINA);
            if (paginaActual < totalPaginas - 1) {
                paginaActual++;
                actualizarVistaPaginacion();
                rvPublicaciones.scrollToPosition(0);
            }
        });

        // Registered in onCreate so it exists before the settings icon can be tapped. A RESULT_OK
        // from settings calls recreate, which reruns onCreate and rebuilds the greeting, premium
        // styling, ads and feed.
        ajustesLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        recreate();
                    }
                }
        );

        // Banner AdMob: oculto para usuarios premium
        boolean esPremiumMain = PremiumLimits.esPremium(this);
        adView = findViewById(R.id.adView);
        // Premium status is read once here for the banner. The banner is hidden and never loaded,
        // and MobileAds is not initialised.
        if (esPremiumMain) {
            // Premium: ocultar banner, no inicializar Ads
            if (adView != null) adView.setVisibility(View.GONE);
        } else {
            // Initialisation uses an empty completion callback, and the banner request is sent
            // straight after it.
            com.google.android.gms.ads.MobileAds.initialize(this, initializationStatus -> {});
            if (adView != null) adView.loadAd(new AdRequest.Builder().build());
        }

        // Chip "HÁZTE PREMIUM" de inicio: visible solo si NO eres premium
        View chipPremiumHome = findViewById(R.id.chip_hazte_premium);
        if (chipPremiumHome != null) {
            chipPremiumHome.setVisibility(esPremiumMain ? View.GONE : View.VISIBLE);
            chipPremiumHome.setOnClickListener(v ->
                    startActivity(new Intent(this, com.melsavio.memories.activities.premium.PremiumActivity.class)));
        }

        // FAB para crear nueva publicación del muro del usuario
        FloatingActionButton fabNueva = findViewById(R.id.fabNuevaPublicacion);
        if (fabNueva != null) {
            fabNueva.setOnClickListener(v -> {
                // Lanza directamente la cámara de publicaciones
                Intent i = new Intent(this, CamaraActivity.class);
                i.putExtra("correo_usuario", correoUsuarioLogueado);
                startActivity(i);
            });
        }

        // The native ad loads in parallel with the feed. Whichever arrives second still ends in
        // actualizarVistaPaginacion, so the ad appears once both exist.
        if (!esPremiumMain) {
            cargarNativeAd();
        }
        // All of these network calls only enqueue work. Their results land later in callbacks,
        // after onCreate has returned.
        cargarMuroMixto();
        cargarFavoritosIds();
        configurarNavegacion();
        resaltarNavActivo(R.id.cl_nav_inicio);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first launch requests the feed and
        // favourites twice. Coming back from another screen reloads the feed and returns to page
        // 1.
        cargarMuroMixto();
        cargarFavoritosIds();
        if (adView != null) adView.resume();
        // Actualizar visibilidad del chip premium
        View chipPremiumHome = findViewById(R.id.chip_hazte_premium);
        if (chipPremiumHome != null) {
            // Premium status is re-read so the chip hides once the user becomes premium while
            // another screen was in front.
            boolean esPremiumAhora = PremiumLimits.esPremium(this);
            chipPremiumHome.setVisibility(esPremiumAhora ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused before the superclass call and resumed in onResume, keeping it in
        // step with the activity's visibility.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both ad objects are released here, since nothing else destroys the banner or the last
        // native ad.
        if (adView != null) adView.destroy();
        if (nativeAdCargado != null) nativeAdCargado.destroy();
        super.onDestroy();
    }

    /** Carga el muro desde la API y vuelve a la primera página. */
    private void cargarMuroMixto() {
        // Retrofit runs the request in the background. On Android it delivers onResponse and
        // onFailure on the main thread, so the views can be touched directly.
        ApiClient.getApi(this).publicacionInicio().enqueue(new Callback<PublicacionListResponse>() {
            @Override
            public void onResponse(Call<PublicacionListResponse> call, Response<PublicacionListResponse> resp) {
                // The list is cleared before the success check. An error status or a missing body
                // therefore shows an empty feed rather than stale posts.
                todosLosItems.clear();
                if (resp.isSuccessful() && resp.body() != null && resp.body().data != null) {
                    for (Publicacion pr : resp.body().data) {
                        com.melsavio.memories.database.GestorBaseDatos.Publicacion local = mapearPublicacionRemota(pr);
                        todosLosItems.add(new ItemMuro(local.fecha, local, null));
                    }
                }
                // Every successful load, including those from onResume, goes back to the first
                // page.
                paginaActual = 0;
                actualizarVistaPaginacion();
            }
            @Override
            public void onFailure(Call<PublicacionListResponse> call, Throwable t) {
                // On a network failure the feed is emptied. The page index is left as is, but the
                // next successful load resets it.
                todosLosItems.clear();
                actualizarVistaPaginacion();
                android.widget.Toast.makeText(MainActivity.this,
                        "No se pudo cargar el muro (sin conexión)", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Carga los IDs de las publicaciones que YO he marcado como favoritas, para pintar el corazón. */
    private void cargarFavoritosIds() {
        // -1 means no user id is stored, so no request is sent. The adapter check covers a call
        // made before onCreate created it.
        int myId = getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE).getInt("user_id", -1);
        if (myId == -1 || adapter == null) return;
        ApiClient.getApi(this).favoritosDeUsuario(myId).enqueue(new Callback<java.util.List<com.melsavio.memories.data.remote.model.ReaccionRemota>>() {
            @Override
            public void onResponse(Call<java.util.List<com.melsavio.memories.data.remote.model.ReaccionRemota>> call,
                                   Response<java.util.List<com.melsavio.memories.data.remote.model.ReaccionRemota>> resp) {
                // A set removes duplicate post ids. A reply with an error status yields an empty
                // set, which clears every heart. A network failure keeps the previous hearts.
                java.util.Set<Integer> ids = new java.util.HashSet<>();
                if (resp.isSuccessful() && resp.body() != null) {
                    for (com.melsavio.memories.data.remote.model.ReaccionRemota r : resp.body()) {
                        ids.add(r.publicacion_id);
                    }
                }
                if (adapter != null) adapter.setFavoritosIds(ids);
            }
            @Override
            public void onFailure(Call<java.util.List<com.melsavio.memories.data.remote.model.ReaccionRemota>> call, Throwable t) { /* ignore */ }
        });
    }

    /** Mapea una Publicacion remota al modelo local que usa el adaptador. */
    private com.melsavio.memories.database.GestorBaseDatos.Publicacion mapearPublicacionRemota(Publicacion r) {
        // A post with no user gets an empty author.
        String autor = r.user != null ? r.user.nombreCompleto() : "";
        String imagenPrincipal = "";
        String mediaExtra = null;
        // The first image becomes the main picture. Each further image becomes
        // {"tipo":"imagen","base64":url} in a JSON array. With 3 images, images[0].url is the main
        // one and mediaExtra holds 2 objects.
        if (r.images != null && !r.images.isEmpty()) {
            imagenPrincipal = r.images.get(0).url != null ? r.images.get(0).url : "";
            // Las imágenes adicionales se guardan como JSON en mediaExtra
            if (r.images.size() > 1) {
                try {
                    org.json.JSONArray arr = new org.json.JSONArray();
                    for (int i = 1; i < r.images.size(); i++) {
                        org.json.JSONObject o = new org.json.JSONObject();
                        o.put("tipo", "imagen");
                        o.put("base64", r.images.get(i).url);
                        arr.put(o);
                    }
                    mediaExtra = arr.toString();
                } catch (Exception ignored) {}
            }
        } else if (r.urlfoto_url != null && !r.urlfoto_url.isEmpty()) {
            // Sin lista de imágenes: usar urlfoto_url como foto principal.
            imagenPrincipal = r.urlfoto_url;
        }
        // AppUtils splits contenido into a title and a body. Null text fields become "", two fixed
        // fields are always "", and mediaExtra may be null.
        return new com.melsavio.memories.database.GestorBaseDatos.Publicacion(
                r.id,
                autor,
                com.melsavio.memories.utils.AppUtils.tituloDeContenido(r.contenido),
                com.melsavio.memories.utils.AppUtils.cuerpoDeContenido(r.contenido),
                imagenPrincipal,
                r.categoria != null ? r.categoria : "",
                r.emocion != null ? r.emocion : "",
                r.fecha != null ? r.fecha : "",
                "",
                r.visibility != null ? r.visibility : "",
                "",
                mediaExtra
        );
    }

    private void actualizarVistaPaginacion() {
        int totalItems = todosLosItems.size();

        // An empty feed hides the controls and clears the page. It returns early, so the page
        // label and button states keep their last values.
        if (totalItems == 0) {
            llPaginacion.setVisibility(View.GONE);
            itemsPaginados.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        // The controls show only when there is a second page: 7 posts hide them, 8 show them.
        llPaginacion.setVisibility(totalItems > ITEMS_POR_PAGINA ? View.VISIBLE : View.GONE);

        int totalPaginas = (int) Math.ceil((double) totalItems / ITEMS_POR_PAGINA);
        // This clamp handles a shrinking feed. If index 2 was shown and the feed drops to 10 posts
        // (2 pages), the index becomes 1.
        if (paginaActual >= totalPaginas) paginaActual = totalPaginas - 1;
        if (paginaActual < 0) paginaActual = 0;

        // For index 2 with 15 posts, inicio is 14 and fin is min(21, 15) = 15, so one post is
        // shown.
        int inicio = paginaActual * ITEMS_POR_PAGINA;
        int fin = Math.min(inicio + ITEMS_POR_PAGINA, totalItems);

        itemsPaginados.clear();
        itemsPaginados.addAll(todosLosItems.subList(inicio, fin));

        // Insertar NativeAd en posición aleatoria dentro de la página
        // Solo si el usuario NO es premium
        boolean esPremium = PremiumLimits.esPremium(this);
        if (nativeAdCargado != null && !itemsPaginados.isEmpty() && !esPremium) {
            // The position is drawn from 0 to size inclusive, and size means after the last post.
            // For a 7-post page it is 0 to 7. A new position is drawn on every rebuild.
            int posicionAd = (int) (Math.random() * (itemsPaginados.size() + 1));
            posicionAd = Math.min(posicionAd, itemsPaginados.size());
            itemsPaginados.add(posicionAd, new ItemMuro(nativeAdCargado));
        }

        adapter.notifyDataSetChanged();

        // Shown as one-based text, for example "2 / 3".
        tvPagInfo.setText((paginaActual + 1) + " / " + totalPaginas);

        // Buttons that cannot move are disabled and dimmed to 30% opacity.
        btnPagAnterior.setEnabled(paginaActual > 0);
        btnPagAnterior.setAlpha(paginaActual > 0 ? 1.0f : 0.3f);
        btnPagSiguiente.setEnabled(paginaActual < totalPaginas - 1);
        btnPagSiguiente.setAlpha(paginaActual < totalPaginas - 1 ? 1.0f : 0.3f);
    }

    private void cargarNativeAd() {
        // The ad unit id comes from a string resource. Each delivered ad replaces and destroys the
        // previous one and rebuilds the page at once, so it shows without waiting for a feed
        // reload.
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.admob_native_id))
                .forNativeAd(nativeAd -> {
                    if (nativeAdCargado != null) nativeAdCargado.destroy();
                    nativeAdCargado = nativeAd;
                    actualizarVistaPaginacion();
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void configurarNavegacion() {
        ImageView btnIr = findViewById(R.id.iv_configuracion);
        if (btnIr != null) {
            btnIr.setOnClickListener(v -> {
                Intent i = new Intent(MainActivity.this, AjustesActivity.class);
                // Settings open through the launcher, not startActivity, so that its result can
                // trigger recreate.
                ajustesLauncher.launch(i);
            });
        }

        ConstraintLayout navInicio = findViewById(R.id.cl_nav_inicio);
        if (navInicio != null) {
            navInicio.setOnClickListener(v -> { /* ya estás en main */ });
        }

        ConstraintLayout navPerfil = findViewById(R.id.cl_nav_perfil);
        if (navPerfil != null) {
            navPerfil.setOnClickListener(v -> {
                // The profile, group and calendar tabs finish this activity and suppress the
                // transition animation, so it swaps screens rather than stacking them.
                Intent i = new Intent(MainActivity.this, PerfilActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            });
        }

        ConstraintLayout navGrupo = findViewById(R.id.cl_nav_grupo);
        if (navGrupo != null) {
            navGrupo.setOnClickListener(v -> {
                Intent i = new Intent(MainActivity.this, GrupoActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            });
        }

        ConstraintLayout navCalendario = findViewById(R.id.cl_nav_calendario);
        if (navCalendario != null) {
            navCalendario.setOnClickListener(v -> {
                Intent i = new Intent(MainActivity.this, CalendarioActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            });
        }

        ConstraintLayout navLegado = findViewById(R.id.cl_nav_legado);
        if (navLegado != null) {
            navLegado.setOnClickListener(v -> {
                // Legacy and family tree do not call finish, so Back returns to this screen.
                Intent i = new Intent(MainActivity.this, MiLegadoActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                overridePendingTransition(0, 0);
            });
        }
    
        ConstraintLayout navArbol = findViewById(R.id.cl_nav_arbol);
        if (navArbol != null) {
            navArbol.setOnClickListener(v -> {
                Intent i = new Intent(MainActivity.this, MiArbolFamiliarActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                overridePendingTransition(0, 0);
            });
        }
    }
}
