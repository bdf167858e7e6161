/*
 * Builds a collapsible filter panel inside a host layout and decides, for each of a user's
 * publications, whether it passes the active filters. The public sets, the search string and the
 * favourites flag hold the shared state. Every chip or text listener changes that state, restyles
 * its chips, refreshes the active-count label and then runs onChanged, so the host can re-render
 * and call cumple on each publication. Until construir has run, the view fields are null and the
 * view-updating helpers return early, while cumple and numActivos already work on the state alone.
 * Hashtag chips are rebuilt from the database each time the panel is opened; emotion and category
 * chips are created once.
 */
package com.melsavio.memories.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melsavio.memories.R;
import com.melsavio.memories.database.GestorBaseDatos;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Módulo compartido de filtrado EXCLUSIVO para publicaciones.
 *
 * Genera y gestiona la UI del panel de filtros completo y la lógica
 * para decidir si una publicación concreta debe mostrarse o no.
 *
 * Uso típico:
 * <pre>
 *   FiltroPublicacionesPanel filtros = new FiltroPublicacionesPanel(this, db, correo, onChanged);
 *   filtros.construir(contenedor);
 *   // Al renderizar cada pub:
 *   if (filtros.cumple(pub)) { ... añadir al layout }
 * </pre>
 */
public class FiltroPublicacionesPanel {

    // ==== CATÁLOGOS ====
    public static final String[] EMOCIONES =
            {"ALEGRÍA", "CONFIANZA", "PASIÓN", "RABIA", "MIEDO", "TRISTEZA"};
    /**
     * Hex colours indexed in parallel with EMOCIONES. Color.parseColor reads each one for fill,
     * border and text, so every entry must stay a valid #RRGGBB string.
     */
    public static final String[] COLORES_EMOCIONES =
            {"#ffde59", "#7ed957", "#ff66c4", "#ff3131", "#8c52ff", "#004aad"};
    /**
     * Indexed in parallel with RES_NOMBRES_CATEGORIAS and chipsCategorias. These keys are compared
     * with pub.tema through contieneClave, which ignores case and accents.
     */
    public static final String[] CATEGORIAS =
            {"FAMILIA", "AMISTAD", "PAREJA", "TRABAJO", "DEPORTE", "OCIO"};
    /**
     * Label resources indexed in parallel with EMOCIONES. Only the chip text uses them; the
     * emociones set always stores the uppercase key, never the translated label.
     */
    private static final int[] RES_NOMBRES_EMOCIONES = {
            R.string.emo_alegria, R.string.emo_confianza, R.string.emo_pasion,
            R.string.emo_rabia,  R.string.emo_miedo,     R.string.emo_tristeza
    };
    /**
     * Resolved once in construirContenidoPanel into chip labels, so the text on screen can differ
     * from the key that ends up in categorias.
     */
    private static final int[] RES_NOMBRES_CATEGORIAS = {
            R.string.cat_familia, R.string.cat_amistad, R.string.cat_pareja,
            R.string.cat_trabajo, R.string.cat_deporte, R.string.cat_ocio
    };

    // ==== ESTADO PÚBLICO ====
    /** Emociones activas: cada emoción se TOGGLEA independientemente (≥1 = activo). */
    public Set<String>  emociones  = new HashSet<>();
    /** Categorías activas: se TOGGLEAN independientemente (≥1 = activo). */
    public Set<String>  categorias = new HashSet<>();
    /** Hashtags activos: se TOGGLEAN independientemente (≥1 = activo). */
    public Set<String>  hashtags   = new HashSet<>();
    /** Búsqueda de texto libre; null = inactiva. */
    public String       busqueda   = null;
    /** true = solo publicaciones marcadas como favoritas. */
    public boolean      soloFavoritos = false;

    // ==== DEPENDENCIAS ====
    private final Activity         activity;
    /**
     * Queried both to load hashtags and, inside cumple, to check favourites for each publication.
     */
    private final GestorBaseDatos  db;
    /**
     * User whose publications and favourites every database query reads.
     */
    private final String           correo;
    /**
     * Run with no null check after every user-driven change. limpiar does not call it itself; the
     * clear-all button calls it right after limpiar.
     */
    private final Runnable         onChanged;

    // ==== VISTAS ====
    private LinearLayout     llPanel;
    /**
     * Arrow glyph that the header click switches between down and up.
     */
    private TextView         tvFlechaFiltros;
    /**
     * Stays empty while no filter is active; actualizarIndicador fills it with the count.
     */
    private TextView         tvFiltrosActivos;
    private EditText         etBusqueda;
    /**
     * Holds the emotion LinearLayouts, in EMOCIONES order; actualizarChipsEmocion casts them back
     * after an instanceof check.
     */
    private View[]           chipsEmociones;
    private TextView[]       chipsCategorias;
    /**
     * Its children are either hashtag chips, each tagged with its hashtag string, or a single
     * untagged "Sin hashtags" placeholder. actualizarChipsHashtag relies on that tag to skip the
     * placeholder.
     */
    private LinearLayout     llFilaHashtags;
    private TextView         chipFavoritos;

    /**
     * Starts false to match the panel's initial GONE visibility; only the header click flips it.
     */
    private boolean visible = false;

    // ==== CONSTRUCTOR ====

    /**
     * @param activity  Activity que hospeda el panel.
     * @param db        Instancia de {@link GestorBaseDatos}.
     * @param correo    Correo del usuario propietario.
     * @param onChanged Runnable llamado cada vez que cambia algún filtro.
     */
    public FiltroPublicacionesPanel(Activity activity, GestorBaseDatos db,
                                    String correo, Runnable onChanged) {
        // Only stores the references and builds no views; construir must be called before the
        // panel appears.
        this.activity  = activity;
        this.db        = db;
        this.correo    = correo;
        this.onChanged = onChanged;
    }

    // ==== CONSTRUCCIÓN DE LA UI ====

    /**
     * Construye y agrega el botón expandible + panel al contenedor recibido.
     */
    public void construir(LinearLayout container) {
        // Any exception is logged and not rethrown. The header and panel are added to the
        // container only at the end of construirInterno, so an earlier failure leaves the
        // container untouched, although some view fields may already be set.
        try {
            construirInterno(container);
        } catch (Exception e) {
            Log.e("FiltroPanel", "Error construyendo panel de filtros", e);
        }
    }

    /**
     * Creates the header row (label, arrow, active count) and the panel below it, then wires the
     * header to show and hide the panel.
     */
    private void construirInterno(LinearLayout container) {

        // BOTÓN EXPANDIBLE
        LinearLayout llBoton = new LinearLayout(activity);
        llBoton.setOrientation(LinearLayout.HORIZONTAL);
        llBoton.setGravity(Gravity.CENTER_VERTICAL);
        llBoton.setPadding(dp(16), dp(8), dp(16), dp(4));
        llBoton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tvLabel = new TextView(activity);
        tvLabel.setText(activity.getString(R.string.filtro_label));
        tvLabel.setTextSize(14);
        tvLabel.setTypeface(null, Typeface.BOLD);
        tvLabel.setTextColor(Color.parseColor("#90A4AE"));

        tvFlechaFiltros = new TextView(activity);
        tvFlechaFiltros.setText(" ▼");
        tvFlechaFiltros.setTextSize(12);
        tvFlechaFiltros.setTextColor(Color.parseColor("#90A4AE"));

        tvFiltrosActivos = new TextView(activity);
        tvFiltrosActivos.setText("");
        tvFiltrosActivos.setTextSize(11);
        tvFiltrosActivos.setTextColor(Color.parseColor("#FF6D00"));
        tvFiltrosActivos.setPadding(dp(8), 0, 0, 0);

        llBoton.addView(tvLabel);
        llBoton.addView(tvFlechaFiltros);
        llBoton.addView(tvFiltrosActivos);

        // PANEL
        llPanel = new LinearLayout(activity);
        llPanel.setOrientation(LinearLayout.VERTICAL);
        // Hidden at first, matching visible = false.
        llPanel.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpPanel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpPanel.setMargins(dp(12), 0, dp(12), dp(8));
        llPanel.setLayoutParams(lpPanel);
        GradientDrawable gdPanel = new GradientDrawable();
        gdPanel.setCornerRadius(dp(12));
        gdPanel.setColor(ContextCompat.getColor(activity, R.color.fondo_secundario));
        gdPanel.setStroke(dp(1), ContextCompat.getColor(activity, R.color.color_divisor));
        llPanel.setBackground(gdPanel);
        llPanel.setPadding(dp(12), dp(12), dp(12), dp(12));

        // Has to run after llPanel exists, because addLabel, addSeparator and the sections all add
        // their views to llPanel.
        construirContenidoPanel();

        // The click flips visible, reloads hashtags only when opening, then syncs the panel
        // visibility and the arrow.
        llBoton.setOnClickListener(v -> {
            visible = !visible;
            // Reloading on open picks up hashtags from publications added since the last load.
            // Selected hashtags keep their selected look because recargarHashtags styles each chip
            // from the hashtags set.
            if (visible) recargarHashtags();
            llPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
            tvFlechaFiltros.setText(visible ? " ▲" : " ▼");
        });

        // The header goes above the panel, so the panel expands downward.
        container.addView(llBoton);
        container.addView(llPanel);
    }

    /**
     * Fills the panel in a fixed order: search, favourites, emotions, categories, hashtags and the
     * clear button, with separators between sections.
     */
    private void construirContenidoPanel() {

        // Búsqueda por texto libre
        addLabel(activity.getString(R.string.filtro_buscar_palabra), false);
        etBusqueda = crearCampoTexto(activity.getString(R.string.filtro_hint_busqueda));
        // Runs on every edit, including setText calls from limpiar and sincronizarEstado.
        etBusqueda.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Trimmed text becomes the search, and blank text turns the search off. For
                // example, "  " gives null and " playa " gives "playa".
                String t = s.toString().trim();
                busqueda = t.isEmpty() ? null : t;
                actualizarIndicador();
                onChanged.run();
            }
        });
        llPanel.addView(etBusqueda);
        addSeparator();

        // Filtro: Favoritos
        addLabel(activity.getString(R.string.filtro_tipo_contenido), true);
        HorizontalScrollView hsvFav = new HorizontalScrollView(activity);
        hsvFav.setHorizontalScrollBarEnabled(false);
        LinearLayout llFav = new LinearLayout(activity);
        llFav.setOrientation(LinearLayout.HORIZONTAL);
        llFav.setPadding(0, 0, 0, dp(4));
        // Built in the neutral inactive style, like every other chip.
        chipFavoritos = crearChip("⭐ Favoritos", null, false);
        chipFavoritos.setOnClickListener(v -> {
            soloFavoritos = !soloFavoritos;
            // The yellow colour is passed only while the chip is active. When inactive it gets
            // null, so it falls back to the neutral divider style rather than a yellow outline.
            aplicarEstiloChip(chipFavoritos, soloFavoritos, soloFavoritos ? "#ffde59" : null);
            actualizarIndicador();
            onChanged.run();
        });
        llFav.addView(chipFavoritos);
        hsvFav.addView(llFav);
        llPanel.addView(hsvFav);
        addSeparator();

        // Emociones (pueden combinarse libremente)
        addLabel(activity.getString(R.string.filtro_emociones_multiple), true);
        HorizontalScrollView hsvEmo = new HorizontalScrollView(activity);
        hsvEmo.setHorizontalScrollBarEnabled(false);
        LinearLayout llEmo = new LinearLayout(activity);
        llEmo.setOrientation(LinearLayout.HORIZONTAL);

        String[] nombresEmo = new String[RES_NOMBRES_EMOCIONES.length];
        for (int i = 0; i < nombresEmo.length; i++)
            nombresEmo[i] = activity.getString(RES_NOMBRES_EMOCIONES[i]);

        // Each emotion chip is a LinearLayout holding an icon and a label, so it is styled by
        // aplicarEstiloChipEmocion and not by aplicarEstiloChip.
        chipsEmociones = new View[EMOCIONES.length];
        for (int i = 0; i < EMOCIONES.length; i++) {
            final String emo      = EMOCIONES[i];
            final String colorHex = COLORES_EMOCIONES[i];

            LinearLayout llChip = new LinearLayout(activity);
            llChip.setOrientation(LinearLayout.HORIZONTAL);
            llChip.setGravity(Gravity.CENTER_VERTICAL);
            llChip.setPadding(dp(10), dp(7), dp(14), dp(7));
            LinearLayout.LayoutParams lpChip = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpChip.setMargins(dp(4), 0, dp(4), 0);
            llChip.setLayoutParams(lpChip);

            ImageView ivIcono = new ImageView(activity);
            // The icon is looked up by the uppercase key, not by the translated label.
            ivIcono.setImageResource(AppUtils.obtenerIconoEmocion(emo));
            LinearLayout.LayoutParams lpIco = new LinearLayout.LayoutParams(dp(20), dp(20));
            lpIco.setMargins(0, 0, dp(6), 0);
            ivIcono.setLayoutParams(lpIco);

            TextView tvTexto = new TextView(activity);
            tvTexto.setText(nombresEmo[i]);
            tvTexto.setTextSize(12);
            // This tag lets actualizarChipsEmocion find the label again inside the chip.
            tvTexto.setTag("chip_texto");

            llChip.addView(ivIcono);
            llChip.addView(tvTexto);
            aplicarEstiloChipEmocion(llChip, tvTexto, false, colorHex);

            // After toggling, every emotion chip is restyled from the set, not just this one.
            llChip.setOnClickListener(v -> {
                // Toggle independiente: cada emoción puede estar o no seleccionada
                if (emociones.contains(emo)) emociones.remove(emo);
                else                         emociones.add(emo);
                actualizarChipsEmocion();
                actualizarIndicador();
                onChanged.run();
            });

            chipsEmociones[i] = llChip;
            llEmo.addView(llChip);
        }
        hsvEmo.addView(llEmo);
        llPanel.addView(hsvEmo);
        addSeparator();

        // Categorías (pueden combinarse libremente)
        addLabel(activity.getString(R.string.filtro_categorias_multiple), true);
        HorizontalScrollView hsvCat = new HorizontalScrollView(activity);
        hsvCat.setHorizontalScrollBarEnabled(false);
        LinearLayout llCat = new LinearLayout(activity);
        llCat.setOrientation(LinearLayout.HORIZONTAL);

        String[] nombresCat = new String[RES_NOMBRES_CATEGORIAS.length];
        for (int i = 0; i < nombresCat.length; i++)
            nombresCat[i] = activity.getString(RES_NOMBRES_CATEGORIAS[i]);

        chipsCategorias = new TextView[CATEGORIAS.length];
        for (int i = 0; i < CATEGORIAS.length; i++) {
            final String cat = CATEGORIAS[i];
            // Passing a null colour gives active categories the app's primary colours.
            TextView chip = crearChip(nombresCat[i], null, false);
            chip.setOnClickListener(v -> {
                // Toggle independiente: cada categoría puede estar o no seleccionada
                if (categorias.contains(cat)) categorias.remove(cat);
                else                          categorias.add(cat);
                // Restyles every category chip from the categorias set.
                actualizarChipsCat();
                actualizarIndicador();
                onChanged.run();
            });
            chipsCategorias[i] = chip;
            llCat.addView(chip);
        }
        hsvCat.addView(llCat);
        llPanel.addView(hsvCat);
        addSeparator();

        // Hashtags (cargados de la BD) — cada uno se toggle independientemente
        addLabel("🏷️ Hashtags", true);
        HorizontalScrollView hsvHash = new HorizontalScrollView(activity);
        hsvHash.setHorizontalScrollBarEnabled(false);
        // Kept as a field because recargarHashtags empties and refills this row on each call.
        llFilaHashtags = new LinearLayout(activity);
        llFilaHashtags.setOrientation(LinearLayout.HORIZONTAL);
        hsvHash.addView(llFilaHashtags);
        llPanel.addView(hsvHash);
        // The first load runs during construction, so the row has content before the panel is
        // first opened; opening loads it again.
        recargarHashtags();
        addSeparator();

        // Botón limpiar todo
        TextView tvLimpiar = new TextView(activity);
        tvLimpiar.setText(activity.getString(R.string.filtro_limpiar_todos));
        tvLimpiar.setTextSize(12);
        tvLimpiar.setTextColor(Color.parseColor("#EF5350"));
        tvLimpiar.setPadding(0, dp(14), 0, 0);
        tvLimpiar.setGravity(Gravity.END);
        tvLimpiar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // limpiar resets the state and the chips, and onChanged then lets the host re-render.
        tvLimpiar.setOnClickListener(v -> { limpiar(); onChanged.run(); });
        llPanel.addView(tvLimpiar);
    }

    // ==== LÓGICA PÚBLICA ====

    /**
     * Recarga las chips de hashtags desde la base de datos.
     * Se llama automáticamente al expandir el panel.
     */
    public void recargarHashtags() {
        // Returns without doing anything when construir has not yet built the row.
        if (llFilaHashtags == null) return;
        // The row is emptied before the query, so a database failure leaves it empty, with no
        // placeholder.
        llFilaHashtags.removeAllViews();
        List<GestorBaseDatos.Publicacion> pubs;
        try {
            pubs = db.obtenerPublicacionesPorUsuario(correo);
        } catch (Exception e) {
            Log.e("FiltroPanel", "Error cargando hashtags de DB", e);
            return;
        }
        // A TreeSet keeps the chips sorted and free of duplicates.
        TreeSet<String> todos = AppUtils.recopilarHashtags(pubs);
        // The placeholder has no tag, so actualizarChipsHashtag never restyles it as a chip.
        if (todos.isEmpty()) {
            TextView tv = new TextView(activity);
            tv.setText("Sin hashtags");
            tv.setTextColor(ContextCompat.getColor(activity, R.color.color_texto_hint));
            tv.setTextSize(12);
            llFilaHashtags.addView(tv);
            return;
        }
        for (String tag : todos) {
            TextView chip = crearChip(tag, null, hashtags.contains(tag));
            chip.setTag(tag);
            // Unlike emotions and categories, a click restyles only this chip.
            chip.setOnClickListener(v -> {
                // Toggle independiente
                if (hashtags.contains(tag)) hashtags.remove(tag);
                else                        hashtags.add(tag);
                aplicarEstiloChip(chip, hashtags.contains(tag), null);
                actualizarIndicador();
                onChanged.run();
            });
            llFilaHashtags.addView(chip);
        }
    }

    /**
     * Limpia TODOS los filtros y actualiza la UI del panel.
     */
    public void limpiar() {
        // Works before construir too, because every view access below is either null-checked or
        // goes through a helper that returns early. onChanged is not run here.
        emociones.clear();
        categorias.clear();
        hashtags.clear();
        busqueda = null;
        soloFavoritos = false;
        // busqueda has already been set to null above, and this setText also passes through the
        // search watcher.
        if (etBusqueda != null) etBusqueda.setText("");
        if (chipFavoritos != null) aplicarEstiloChip(chipFavoritos, false, null);
        actualizarChipsEmocion();
        actualizarChipsCat();
        actualizarChipsHashtag();
        actualizarIndicador();
    }

    // ==== MÉTODO PRINCIPAL DE FILTRADO DE PUBLICACIONES ====

    /**
     * Decide si la publicación dada debe mostrarse según los filtros activos.
     *
     * Estrategia de filtrado:
     * 1. Búsqueda de texto  → en título o descripción.
     * 2. Favorito           → consulta una sola vez a la DB.
     * 3. Emoción            → filtra por el campo emoción de la publicación.
     * 4. Categoría          → filtra por el campo tema de la publicación.
     * 5. Hashtag            → delega en {@link AppUtils#cumpleFiltroHashtags}.
     *
     * @param pub publicación a evaluar.
     * @return true si la publicación debe mostrarse; false si debe ocultarse.
     */
    public boolean cumple(GestorBaseDatos.Publicacion pub) {
        // A null publication is always hidden.
        if (pub == null) return false;
        // The groups are combined with AND, and each one returns false as soon as it fails. Within
        // emotions or categories, one matching key is enough. esFavorito is called once per
        // publication, and only while soloFavoritos is set. The hashtag check always runs and is
        // left to AppUtils, even when the set is empty.
        try {
            // 1. Búsqueda por texto libre
            if (busqueda != null) {
                // Both sides are lowercased, so the search is a case-insensitive substring match.
                // For example, "Playa" matches the title "Día de playa". busqueda is never blank
                // here, because the watcher stores null instead.
                String q = busqueda.toLowerCase();
                boolean match = (pub.titulo != null && pub.titulo.toLowerCase().contains(q))
                        || (pub.descripcion != null && pub.descripcion.toLowerCase().contains(q));
                if (!match) return false;
            }

            // 2. Solo favoritos
            if (soloFavoritos && !db.esFavorito(correo, pub.id)) return false;

            // 3. Emociones (independientes: basta con que la pub coincida con ALGUNA emoción activa)
            if (!emociones.isEmpty() && !contieneClave(emociones, pub.emocion)) return false;

            // 4. Categorías (independientes: basta con que la pub coincida con ALGUNA categoría activa)
            if (!categorias.isEmpty() && !contieneClave(categorias, pub.tema)) return false;

            // 5. Hashtags
            if (!AppUtils.cumpleFiltroHashtags(pub, hashtags)) return false;

        } catch (Exception e) {
            // Any exception, including one from the favourites query, leads to the publication
            // being shown.
            Log.e("FiltroPanel", "Error en cumple() para pub " + pub.id, e);
            return true; // Ante error inesperado, mostrar en lugar de ocultar
        }
        return true;
    }

    /**
     * True si alguna clave de los chips ("ALEGRÍA", "AMISTAD"…) es el valor de la API ("alegria",
     * "amigos"…) sin mayúsculas ni tildes; "amigos" es AMISTAD y "otros" es OCIO.
     */
    public static boolean contieneClave(Set<String> claves, String valor) {
        // The value is normalized and then mapped through the two aliases, and each key is
        // normalized before comparing. For example, "amigos" gives "AMIGOS", which becomes
        // "AMISTAD" and matches the key AMISTAD. An empty set always returns false, which is why
        // cumple checks isEmpty first.
        String v = EmotionHelper.normalize(valor);
        v = v.equals("AMIGOS") ? "AMISTAD" : v.equals("OTROS") ? "OCIO" : v;
        for (String c : claves) if (EmotionHelper.normalize(c).equals(v)) return true;
        return false;
    }

    /** Sincroniza la UI del panel con el estado actual de los filtros. */
    public void sincronizarEstado() {
        // For use after the public fields are set directly. The text field is filled only when it
        // is empty, so typed text is never overwritten, and a null busqueda never clears the
        // field.
        if (etBusqueda != null && busqueda != null
                && etBusqueda.getText().toString().isEmpty()) {
            etBusqueda.setText(busqueda);
        }
        if (chipFavoritos != null) {
            aplicarEstiloChip(chipFavoritos, soloFavoritos,
                    soloFavoritos ? "#ffde59" : null);
        }
        actualizarChipsEmocion();
        actualizarChipsCat();
        actualizarChipsHashtag();
        actualizarIndicador();
    }

    // ==== GETTERS ÚTILES ====

    /** Número de grupos de filtro activos (búsqueda, favoritos, emoción, categoría, hashtags). */
    public int numActivos() {
        // Counts groups, not selections. For example, two emotions plus one hashtag give 2.
        int n = 0;
        if (busqueda != null)            n++;
        if (soloFavoritos)               n++;
        if (!emociones.isEmpty())        n++;
        if (!categorias.isEmpty())       n++;
        if (!hashtags.isEmpty())         n++;
        return n;
    }

    // ==== HELPERS PRIVADOS ====

    private void actualizarIndicador() {
        // Returns early before construir. When n > 1 it uses the plural resource, and in both
        // cases n is passed as the format argument; 0 shows empty text.
        if (tvFiltrosActivos == null) return;
        int n = numActivos();
        tvFiltrosActivos.setText(n == 0 ? "" :
                activity.getString(n > 1 ? R.string.filtro_activo_plural : R.string.filtro_activo_singular, n));
    }

    private void actualizarChipsEmocion() {
        if (chipsEmociones == null) return;
        for (int i = 0; i < EMOCIONES.length; i++) {
            // Skips any entry that is not a LinearLayout, so a slot that was never filled is
            // simply passed over.
            if (!(chipsEmociones[i] instanceof LinearLayout)) continue;
            LinearLayout ll = (LinearLayout) chipsEmociones[i];
            TextView tv = ll.findViewWithTag("chip_texto");
            if (tv != null)
                aplicarEstiloChipEmocion(ll, tv, emociones.contains(EMOCIONES[i]), COLORES_EMOCIONES[i]);
        }
    }

    private void actualizarChipsCat() {
        if (chipsCategorias == null) return;
        // chipsCategorias is filled in CATEGORIAS order, so index i pairs each chip with its key.
        for (int i = 0; i < CATEGORIAS.length; i++)
            aplicarEstiloChip(chipsCategorias[i], categorias.contains(CATEGORIAS[i]), null);
    }

    private void actualizarChipsHashtag() {
        if (llFilaHashtags == null) return;
        for (int i = 0; i < llFilaHashtags.getChildCount(); i++) {
            View v = llFilaHashtags.getChildAt(i);
            // Only tagged TextViews count, which leaves out the untagged "Sin hashtags"
            // placeholder.
            if (v instanceof TextView && v.getTag() instanceof String)
                aplicarEstiloChip((TextView) v, hashtags.contains(v.getTag()), null);
        }
    }

    // ==== BUILDERS DE UI ====

    private void addLabel(String text, boolean topPad) {
        // topPad adds 8dp above the label for every section after the first, to space it from the
        // separator.
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(ContextCompat.getColor(activity, R.color.color_texto_hint));
        tv.setPadding(0, topPad ? dp(8) : 0, 0, dp(6));
        llPanel.addView(tv);
    }

    /**
     * A 1dp line with 8dp above it, added at the end of each section.
     */
    private void addSeparator() {
        View sep = new View(activity);
        sep.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_divisor));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        lp.setMargins(0, dp(8), 0, 0);
        sep.setLayoutParams(lp);
        llPanel.addView(sep);
    }

    /**
     * A single-line field on a rounded background; the caller adds it to the panel.
     */
    private EditText crearCampoTexto(String hint) {
        EditText et = new EditText(activity);
        et.setHint(hint);
        et.setHintTextColor(ContextCompat.getColor(activity, R.color.color_texto_hint));
        et.setTextColor(ContextCompat.getColor(activity, R.color.texto_principal));
        et.setTextSize(13);
        et.setSingleLine(true);
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(10));
        gd.setColor(ContextCompat.getColor(activity, R.color.fondo_campo));
        gd.setStroke(dp(1), ContextCompat.getColor(activity, R.color.color_divisor));
        et.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(4));
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * The chip is styled right away through aplicarEstiloChip, so its first look matches the given
     * active state.
     */
    private TextView crearChip(String texto, String colorHex, boolean activo) {
        TextView tv = new TextView(activity);
        tv.setText(texto);
        tv.setTextSize(12);
        tv.setPadding(dp(14), dp(7), dp(14), dp(7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), 0, dp(4), 0);
        tv.setLayoutParams(lp);
        aplicarEstiloChip(tv, activo, colorHex);
        return tv;
    }

    /**
     * Aplica el estilo visual de un chip según su estado:
     * - Activo con color personalizado (relleno del color, borde más oscuro).
     * - Activo sin color (colores primarios de la app).
     * - Inactivo con color (borde del color, fondo transparente).
     * - Inactivo sin color (borde divisor, fondo transparente).
     */
    private void aplicarEstiloChip(TextView tv, boolean activo, String colorHex) {
        // Picks one of four styles from the active flag and whether a colour is given. Each call
        // replaces the background with a new drawable.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(20));
        if (activo && colorHex != null) {
            gd.setColor(Color.parseColor(colorHex));
            // For #ffde59 the darker border is #B29B3E, and esColorOscuro gives about 0.85 for it,
            // so the text is black.
            gd.setStroke(dp(2), Color.parseColor(getSaturadoOscuro(colorHex)));
            tv.setTextColor(esColorOscuro(colorHex) ? Color.WHITE : Color.BLACK);
        } else if (activo) {
            gd.setColor(ContextCompat.getColor(activity, R.color.color_primario));
            gd.setStroke(dp(2), ContextCompat.getColor(activity, R.color.color_primario_claro));
            tv.setTextColor(Color.WHITE);
        } else if (colorHex != null) {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dp(2), Color.parseColor(colorHex));
            int c = esColorOscuro(colorHex)
                    ? Color.parseColor(colorHex)
                    : Color.parseColor(getSaturadoOscuro(colorHex));
            tv.setTextColor(c);
        } else {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dp(2), ContextCompat.getColor(activity, R.color.color_divisor));
            tv.setTextColor(ContextCompat.getColor(activity, R.color.texto_secundario));
        }
        tv.setBackground(gd);
    }

    /**
     * Estilo para los LinearLayout de emoción (con TextView interior tageado "chip_texto").
     */
    private void aplicarEstiloChipEmocion(LinearLayout ll, TextView tvTexto, boolean activo, String colorHex) {
        // The same rules as aplicarEstiloChip, except that an active chip with no colour falls to
        // the grey outline. Every call in this file passes a colour from COLORES_EMOCIONES.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(20));
        if (activo && colorHex != null) {
            gd.setColor(Color.parseColor(colorHex));
            gd.setStroke(dp(2), Color.parseColor(getSaturadoOscuro(colorHex)));
            tvTexto.setTextColor(esColorOscuro(colorHex) ? Color.WHITE : Color.BLACK);
        } else if (colorHex != null) {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dp(2), Color.parseColor(colorHex));
            // For #004aad, esColorOscuro gives about 0.25, so it counts as dark and the inactive
            // label uses that blue itself. A lighter colour such as #ffde59 gets its darkened form
            // for legibility.
            int c = esColorOscuro(colorHex) ? Color.parseColor(colorHex) : Color.parseColor(getSaturadoOscuro(colorHex));
            tvTexto.setTextColor(c);
        } else {
            gd.setColor(Color.TRANSPARENT);
            gd.setStroke(dp(2), Color.parseColor("#546E7A"));
            tvTexto.setTextColor(Color.parseColor("#90A4AE"));
        }
        ll.setBackground(gd);
    }

    // ==== UTILIDADES ====

    private int dp(int dp) {
        // Scales density-independent units to pixels and rounds. For example, dp(12) at a density
        // of 2.75 gives 33.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses weighted luminance, 0.299 R + 0.587 G + 0.114 B, scaled to 0–1. Below 0.5 counts as
     * dark, and a hex that fails to parse counts as light.
     */
    private boolean esColorOscuro(String hex) {
        try {
            int c = Color.parseColor(hex);
            return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255 < 0.5;
        } catch (Exception e) { return false; }
    }

    /**
     * Multiplies each channel by 0.7, truncates it and formats the result as uppercase #RRGGBB.
     * For example, #ff3131 gives #B22222. A hex that fails to parse gives the fixed fallback
     * colour.
     */
    private String getSaturadoOscuro(String hex) {
        try {
            int c = Color.parseColor(hex);
            int r = (int) (Color.red(c)   * 0.7);
            int g = (int) (Color.green(c) * 0.7);
            int b = (int) (Color.blue(c)  * 0.7);
            return String.format("#%02X%02X%02X", r, g, b);
        } catch (Exception e) { return "#455A64"; }
    }
}
