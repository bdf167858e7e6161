/*
 * Builds a photo collage from a set of publications and exports it as an A4 PDF. The collage has a
 * drawn cover followed by pages. Each page follows one of the fixed slot templates, and each slot
 * points into one flat list of images. Images are loaded once from a JSON extra, or from the
 * database by id, into allPubImages. CollagePage objects store positions in that list, and the
 * bottom strip and the picker dialog both hide images already placed on a page. Every edit
 * (template switch, slot assignment, removal, navigation) rebuilds the visible page view and
 * refreshes the strip from that shared state. generarPdf then redraws the cover and every page on
 * a worker thread and writes the file into Downloads.
 */
package com.melsavio.memories.activities.menu;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollageEditorActivity extends BaseActivity {

    /**
     * Intent extra keys. When EXTRA_PUB_DATA is present and parses, it is used instead of the id
     * list and the database lookup.
     */
    public static final String EXTRA_CORREO   = "collage_correo";
    public static final String EXTRA_PUB_IDS  = "collage_pub_ids";
    public static final String EXTRA_PUB_DATA = "collage_pub_data"; // JSON con datos completos

    // ── Plantillas ─────────────────────────────────────────────────────────
    // Coordenadas como fracción 0-1  {cx, cy, cw, ch}
    static final TemplateConfig[] TEMPLATES = {
        new TemplateConfig("T1",  "Completa",
            R.string.tmpl_completa,
            new SlotDef(0f,0f,1f,1f)),

        new TemplateConfig("T2H", "Lado a lado",
            R.string.tmpl_lado_a_lado,
            new SlotDef(0f,0f,0.5f,1f), new SlotDef(0.5f,0f,0.5f,1f)),

        new TemplateConfig("T2V", "Arriba/abajo",
            R.string.tmpl_arriba_abajo,
            new SlotDef(0f,0f,1f,0.5f), new SlotDef(0f,0.5f,1f,0.5f)),

        new TemplateConfig("T3A", "Grande + 2",
            R.string.tmpl_grande_mas_2,
            new SlotDef(0f,0f,1f,0.55f),
            new SlotDef(0f,0.55f,0.5f,0.45f), new SlotDef(0.5f,0.55f,0.5f,0.45f)),

        new TemplateConfig("T3B", "1 | 2 apiladas",
            R.string.tmpl_1_2_apiladas,
            new SlotDef(0f,0f,0.5f,1f),
            new SlotDef(0.5f,0f,0.5f,0.5f), new SlotDef(0.5f,0.5f,0.5f,0.5f)),

        new TemplateConfig("T4",  "4 (2×2)",
            R.string.tmpl_4_2x2,
            new SlotDef(0f,0f,0.5f,0.5f), new SlotDef(0.5f,0f,0.5f,0.5f),
            new SlotDef(0f,0.5f,0.5f,0.5f), new SlotDef(0.5f,0.5f,0.5f,0.5f)),

        new TemplateConfig("T5",  "5 (2+3)",
            R.string.tmpl_5_2mas3,
            new SlotDef(0f,0f,0.5f,0.5f), new SlotDef(0.5f,0f,0.5f,0.5f),
            new SlotDef(0f,0.5f,1f/3,0.5f), new SlotDef(1f/3,0.5f,1f/3,0.5f),
            new SlotDef(2f/3,0.5f,1f/3,0.5f)),

        new TemplateConfig("T6",  "6 (3×2)",
            R.string.tmpl_6_3x2,
            new SlotDef(0f,0f,1f/3,0.5f), new SlotDef(1f/3,0f,1f/3,0.5f),
            new SlotDef(2f/3,0f,1f/3,0.5f), new SlotDef(0f,0.5f,1f/3,0.5f),
            new SlotDef(1f/3,0.5f,1f/3,0.5f), new SlotDef(2f/3,0.5f,1f/3,0.5f)),
    };

    // ── Datos ──────────────────────────────────────────────────────────────
    private final List<CollagePage> pages = new ArrayList<>();
    // currentPage: -1 = portada, >=0 = índice de pages
    private int currentPage = -1;
    /**
     * Position in allPubImages of the image picked in the strip, or -1 when none is picked. The
     * next tap on a slot of a regular page places it there, and the field then goes back to -1.
     */
    private int selectedImgIdx = -1;

    /** Imagen de una publicación con su color y metadatos. */
    static class PubImage {
        /**
         * Image source string, passed unchanged to AppUtils.decodeImagenAlbum through
         * decodeThumbnail.
         */
        final String base64;
        final String pubTitle;
        final String pubDesc;      // descripción de la publicación sin hashtags
        final String pubUbicacion; // ubicación completa (se abrevia al mostrarse)
        /**
         * Color parsed from the publication's emotion hex, with a fixed fallback when parsing
         * throws. It tints slot backgrounds, accent bars, strip bars and picker badges.
         */
        final int    pubColor;
        /**
         * Every image of the same publication shares this number, which feeds the "P" labels in
         * the strip and the picker.
         */
        final int    pubIndex; // número de la publicación (1-based)
        PubImage(String b64, String title, String desc, String ubicacion, int color, int idx) {
            this.base64 = b64; this.pubTitle = title;
            this.pubDesc = desc; this.pubUbicacion = ubicacion;
            this.pubColor = color; this.pubIndex = idx;
        }
    }
    /**
     * Flat list of every image across all publications, in load order. Pages, the strip and
     * selectedImgIdx all refer to images by position here. Entries are only appended, inside
     * cargarImagenes, so those positions stay stable.
     */
    private final List<PubImage> allPubImages = new ArrayList<>();

    // ── Vistas ─────────────────────────────────────────────────────────────
    private FrameLayout  flPageContainer;
    private LinearLayout llTemplatePicker;
    private TextView     tvPageNum;
    private TextView     btnPrev, btnNext;
    /**
     * Strip of images not yet placed on any page. Its contents are recomputed from pages by
     * refresh().
     */
    private ImgStripAdapter imgAdapter;

    // ──────────────────────────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_collage_editor);

        String correo = getIntent().getStringExtra(EXTRA_CORREO);
        long[] pubIds = getIntent().getLongArrayExtra(EXTRA_PUB_IDS);

        // bindViews has to run before cargarImagenes, which ends by calling refresh() on the
        // adapter that bindViews creates.
        bindViews();
        cargarImagenes(correo, pubIds);

        // Empezar con portada (-1); el usuario navega a las páginas con Sig/Ant
        agregarPagina("T1");
        // agregarPagina makes the new page current, so currentPage is set back to -1 afterwards.
        // The editor therefore opens on the cover while one full-page T1 page already exists
        // behind it.
        currentPage = -1; // portada al inicio
        // Renderizar tras calcular dimensiones
        flPageContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // The listener removes itself so the first render happens exactly once, at
                        // the first layout pass, when the container has a real size. Both view
                        // builders return early while width or height is still 0.
                        flPageContainer.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        refrescarVistaPagina();
                    }
                });
    }

    // ── Vistas ─────────────────────────────────────────────────────────────
    private void bindViews() {
        flPageContainer   = findViewById(R.id.fl_collage_page);
        llTemplatePicker  = findViewById(R.id.ll_template_picker);
        tvPageNum         = findViewById(R.id.tv_collage_page_num);
        btnPrev           = findViewById(R.id.btn_collage_prev);
        btnNext           = findViewById(R.id.btn_collage_next);

        // The back icon just closes the activity, and the collage is not kept.
        findViewById(R.id.iv_collage_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_collage_download).setOnClickListener(v -> generarPdf());
        findViewById(R.id.btn_collage_add_page).setOnClickListener(v -> pedirNuevaPagina());

        // Prev moves down one page. From page 0 it returns to the cover (-1), and on the cover it
        // does nothing.
        btnPrev.setOnClickListener(v -> {
            if (currentPage > 0)        { currentPage--; refrescarVistaPagina(); }
            else if (currentPage == 0)  { currentPage = -1; refrescarVistaPagina(); }
        });
        // Next leaves the cover for page 0 only when at least one page exists, and otherwise
        // advances until the last page.
        btnNext.setOnClickListener(v -> {
            if (currentPage == -1 && !pages.isEmpty()) {
                currentPage = 0; refrescarVistaPagina();
            } else if (currentPage >= 0 && currentPage < pages.size() - 1) {
                currentPage++; refrescarVistaPagina();
            }
        });

        // Template chips are built once here. Later only their highlight changes, through
        // actualizarSeleccionPlantilla, which matches each chip's tag.
        construirSelectorPlantilla();

        // A horizontal list of unplaced images, which is where a selection for the next slot tap
        // is made.
        RecyclerView rvImages = findViewById(R.id.rv_collage_images);
        imgAdapter = new ImgStripAdapter();
        rvImages.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvImages.setAdapter(imgAdapter);
    }

    // ── Carga de imágenes ──────────────────────────────────────────────────
    private void cargarImagenes(String correo, long[] pubIds) {
        // Intentar desde EXTRA_PUB_DATA (modo template, sin DB)
        List<GestorBaseDatos.Publicacion> pubs = pubsDesdeJson(
                getIntent().getStringExtra(EXTRA_PUB_DATA));

        // A null result means the JSON extra was absent, empty or unparseable. In that case
        // publications are read by id from the database, skipping ids for which the lookup returns
        // null. If either the ids or correo is missing, the list stays empty and the strip shows
        // nothing.
        if (pubs == null) {
            pubs = new ArrayList<>();
            if (pubIds != null && correo != null) {
                GestorBaseDatos db = new GestorBaseDatos(this);
                for (long id : pubIds) {
                    GestorBaseDatos.Publicacion p = db.obtenerPublicacionPorId(id);
                    if (p != null) pubs.add(p);
                }
            }
        }

        // pubIndex counts publications, not images, starting at 1. A publication with three images
        // yields three PubImage entries that all carry the same number.
        int pubIndex = 1;
        for (GestorBaseDatos.Publicacion pub : pubs) {
            String desc = "";
            // Hashtags are stripped before the description is stored, so both the overlays and the
            // title fallback use the cleaned text.
            if (pub.descripcion != null && !pub.descripcion.isEmpty())
                desc = AppUtils.stripHashtags(pub.descripcion);
            // The title falls back in order: the publication's title, then the first five words of
            // the cleaned description, then "Recuerdo N". A seven-word description gives its first
            // five words plus an ellipsis.
            String title = (pub.titulo != null && !pub.titulo.isEmpty())
                    ? pub.titulo
                    : (!desc.isEmpty() ? primerasPalabras(desc, 5) : "Recuerdo " + pubIndex);
            String hex = AppUtils.obtenerHexDeEmocion(pub.emocion);
            int color;
            // Color.parseColor throws on a malformed or null string, so any failure falls back to
            // a fixed color instead of aborting the load.
            try { color = Color.parseColor(hex); } catch (Exception e) { color = Color.parseColor("#018FB8"); }
            String ubic = pub.ubicacion != null ? pub.ubicacion : "";
            // Each image source returned for the publication becomes its own entry. All of them
            // share the title, description, location, color and number computed above.
            for (String src : AppUtils.getAllImages(pub)) {
                allPubImages.add(new PubImage(src, title, desc, ubic, color, pubIndex));
            }
            pubIndex++;
        }
        // The strip was created empty in bindViews and is filled now that allPubImages is loaded.
        imgAdapter.refresh();
    }

    /** Parsea el JSON de datos de publicaciones y lo convierte en objetos Publicacion. */
    private List<GestorBaseDatos.Publicacion> pubsDesdeJson(String json) {
        // Returning null, not an empty list, tells cargarImagenes to fall back to the database.
        if (json == null || json.isEmpty()) return null;
        try {
            List<GestorBaseDatos.Publicacion> lista = new ArrayList<>();
            // Expects a JSON array of objects. Only the keys desc, img, emocion, fecha and extra
            // are read, missing keys become empty strings, and the remaining constructor arguments
            // get placeholders (id 0 and empty strings).
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // An element that is not an object throws, and the catch below then makes the
                // whole parse return null, so every JSON entry is discarded.
                JSONObject o = arr.getJSONObject(i);
                String img = o.optString("img", "");
                String extra = o.optString("extra", "");
                // An empty extra value is passed as null rather than as an empty string.
                lista.add(new GestorBaseDatos.Publicacion(
                        0L, "", "",
                        o.optString("desc",   ""),
                        img,
                        "",
                        o.optString("emocion",""),
                        o.optString("fecha",  ""),
                        "", "", "",
                        extra.isEmpty() ? null : extra
                ));
            }
            return lista;
        } catch (Exception e) { return null; }
    }

    /**
     * Trims, then splits on runs of whitespace. With n = 5, "uno dos tres cuatro cinco seis"
     * returns "uno dos tres cuatro cinco…". Five or fewer words return the trimmed input
     * unchanged.
     */
    private static String primerasPalabras(String s, int n) {
        String[] w = s.trim().split("\\s+");
        if (w.length <= n) return s.trim();
        StringBuilder sb = new StringBuilder();
        // The first n words are joined back with single spaces, so the original spacing is not
        // kept.
        for (int i = 0; i < n; i++) { if (i > 0) sb.append(' '); sb.append(w[i]); }
        return sb.append('…').toString();
    }

    // ── Selector de plantilla ──────────────────────────────────────────────
    private void construirSelectorPlantilla() {
        // Clearing first keeps the chips from being duplicated if this runs again.
        llTemplatePicker.removeAllViews();
        for (TemplateConfig tmpl : TEMPLATES)
            llTemplatePicker.addView(crearChipPlantilla(tmpl));
    }

    /**
     * Each chip is a vertical box holding a drawn thumbnail and the localized template name. Its
     * tag holds the template id so actualizarSeleccionPlantilla can match it, and a tap reshapes
     * the current page to that template.
     */
    private View crearChipPlantilla(TemplateConfig tmpl) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(dpToPx(7), dpToPx(4), dpToPx(7), dpToPx(4));
        ll.setTag(tmpl.id);

        // A 36 × 50 dp thumbnail, close to the A4 portrait ratio used for the pages.
        final int TW = dpToPx(36), TH = dpToPx(50);

        // An anonymous View that redraws the template's slot layout at its actual size each time
        // onDraw runs.
        View thumb = new View(this) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                dibujarMiniPlantilla(canvas, tmpl, getWidth(), getHeight());
            }
        };
        thumb.setLayoutParams(new LinearLayout.LayoutParams(TW, TH));
        // Makes sure the framework calls onDraw for this view so the thumbnail gets drawn.
        thumb.setWillNotDraw(false);
        ll.addView(thumb);

        TextView tvName = new TextView(this);
        tvName.setText(getString(tmpl.nameResId));
        tvName.setTextSize(8.5f);
        tvName.setTextColor(Color.parseColor("#9090AA"));
        tvName.setGravity(Gravity.CENTER);
        tvName.setPadding(0, dpToPx(2), 0, 0);
        ll.addView(tvName);

        ll.setOnClickListener(v -> aplicarPlantilla(tmpl.id));
        return ll;
    }

    /**
     * Fills the background, then insets each slot rectangle by 2 px on every side, so neighbouring
     * slots show a 4 px gap. For T2H at W = 36, the left slot spans x 2..16 and the right one
     * 20..34.
     */
    private void dibujarMiniPlantilla(Canvas c, TemplateConfig tmpl, int W, int H) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.parseColor("#252540"));
        c.drawRect(0, 0, W, H, p);
        p.setColor(Color.parseColor("#5050A0"));
        for (SlotDef s : tmpl.slots)
            c.drawRect(s.cx*W+2, s.cy*H+2, (s.cx+s.cw)*W-2, (s.cy+s.ch)*H-2, p);
    }

    /**
     * On the cover, or when there are no pages, activeId is the empty string, which matches no
     * chip tag, so no chip is highlighted.
     */
    private void actualizarSeleccionPlantilla() {
        String activeId = (!pages.isEmpty() && currentPage >= 0)
                ? pages.get(currentPage).templateId : "";
        for (int i = 0; i < llTemplatePicker.getChildCount(); i++) {
            View chip = llTemplatePicker.getChildAt(i);
            // Comparing against the tag Object works because every chip's tag was set to its
            // template id String.
            boolean on = activeId.equals(chip.getTag());
            chip.setBackgroundColor(on ? Color.parseColor("#0D2847") : Color.TRANSPARENT);
        }
    }

    // ── Páginas ────────────────────────────────────────────────────────────
    private void agregarPagina(String templateId) {
        // An unknown id falls back to the first template's slot count, while the page keeps the id
        // it was given.
        TemplateConfig tmpl = obtenerPlantilla(templateId);
        // A new page starts with every slot empty (-1).
        pages.add(new CollagePage(templateId, tmpl.slots.length));
        // Side effect: the new page becomes the current one. Callers have to refresh the view
        // themselves, and onCreate overrides this choice.
        currentPage = pages.size() - 1;
    }

    /**
     * The dialog lists names in TEMPLATES order, so the tapped position indexes the array
     * directly.
     */
    private void pedirNuevaPagina() {
        String[] nombres = new String[TEMPLATES.length];
        for (int i = 0; i < TEMPLATES.length; i++) nombres[i] = getString(TEMPLATES[i].nameResId);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.collage_elegir_plantilla)
                .setItems(nombres, (d, which) -> {
                    agregarPagina(TEMPLATES[which].id);
                    refrescarVistaPagina();
                })
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }

    /**
     * Keeps images by slot position when switching templates. A T4 page holding [3, 7, -1, 5]
     * switched to T2H keeps [3, 7] and drops 5, which then returns to the strip. Switching back
     * gives [3, 7, -1, -1].
     */
    private void aplicarPlantilla(String templateId) {
        if (pages.isEmpty()) return;
        // Tapping a chip while on the cover edits page 0 and moves the view there.
        if (currentPage < 0) currentPage = 0; // si estábamos en portada, ir a la primera página
        if (currentPage >= pages.size()) return;
        CollagePage page  = pages.get(currentPage);
        TemplateConfig newTmpl = obtenerPlantilla(templateId);
        // The old indices are copied before clearing, because the same list object is rebuilt in
        // place.
        List<Integer> viejos  = new ArrayList<>(page.imageIndices);
        page.templateId = templateId;
        page.imageIndices.clear();
        for (int i = 0; i < newTmpl.slots.length; i++)
            page.imageIndices.add(i < viejos.size() ? viejos.get(i) : -1);
        refrescarVistaPagina();
        // Refreshing the strip brings back images dropped from surplus slots.
        imgAdapter.refresh();
    }

    /**
     * Linear search over the template table. An unknown id yields the first, full-page template
     * rather than null.
     */
    private TemplateConfig obtenerPlantilla(String id) {
        for (TemplateConfig t : TEMPLATES) if (t.id.equals(id)) return t;
        return TEMPLATES[0];
    }

    // ── Vista de página / portada ──────────────────────────────────────────
    private void refrescarVistaPagina() {
        actualizarSeleccionPlantilla();
        int total = pages.size();
        // -1 = portada, 0..total-1 = páginas
        if (currentPage < 0) {
            // On the cover, Prev is dimmed and disabled, and Next is active only when at least one
            // page exists.
            tvPageNum.setText(R.string.collage_portada_label);
            btnPrev.setAlpha(0.3f); btnPrev.setEnabled(false);
            btnNext.setAlpha(total > 0 ? 1f : 0.3f);
            btnNext.setEnabled(total > 0);
            construirVistaPortada();
        } else {
            // The label receives the 1-based page number and the total: currentPage 1 of three
            // pages passes 2 and 3.
            tvPageNum.setText(getString(R.string.collage_pagina_label,
                    currentPage + 1, total));
            btnPrev.setAlpha(1f); btnPrev.setEnabled(true);
            // Next is dimmed and disabled on the last page. Prev stays enabled on every regular
            // page because it can always go back, to the cover at worst.
            btnNext.setAlpha(currentPage < total - 1 ? 1f : 0.3f);
            btnNext.setEnabled(currentPage < total - 1);
            construirVistaPagina();
        }
    }

    /** Portada diseñada en Canvas y mostrada como ImageView centrado. */
    private void construirVistaPortada() {
        // Old content is removed first. If the container is not measured yet, it stays empty until
        // a later refresh.
        flPageContainer.removeAllViews();
        int cW = flPageContainer.getWidth(), cH = flPageContainer.getHeight();
        if (cW == 0 || cH == 0) return;

        // The cover is drawn into a bitmap the size of the A4 preview and shown centered. It uses
        // the same drawing routine that the PDF uses for its first page.
        int[] dim = calcularDimPagina(cW, cH);
        int pw = dim[0], ph = dim[1];

        Bitmap bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
        dibujarPortadaCanvas(new Canvas(bmp), pw, ph);

        ImageView iv = new ImageView(this);
        iv.setImageBitmap(bmp);
        iv.setElevation(dpToPx(8));
        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(pw, ph);
        ivLp.gravity = Gravity.CENTER;
        flPageContainer.addView(iv, ivLp);

        TextView tvHint = new TextView(this);
        tvHint.setText(R.string.collage_portada_hint);
        tvHint.setTextColor(Color.parseColor("#9090AA"));
        tvHint.setTextSize(9.5f);
        tvHint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        hLp.bottomMargin = dpToPx(4);
        flPageContainer.addView(tvHint, hLp);
    }

    /**
     * Every position and text size is a fraction of W and H, so one routine serves both the
     * on-screen bitmap and the 595 × 842 PDF page. For example, the heading text size is 0.065·W,
     * about 38.7 units on the PDF page.
     */
    private void dibujarPortadaCanvas(Canvas cv, int W, int H) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // ── Fondo degradado oscuro ─────────────────────────────────────────
        p.setShader(new LinearGradient(0f, 0f, 0f, H,
                Color.parseColor("#0A1E28"), Color.parseColor("#001428"), Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, W, H, p);
        // The shader has to be cleared, otherwise the later bands and text would keep painting the
        // gradient instead of their own colors.
        p.setShader(null);

        // ── Franjas decorativas brand ──────────────────────────────────────
        int brand = Color.parseColor("#018FB8");
        p.setColor(brand);
        // Thin bands of 1.2% of the height across the very top and the very bottom.
        cv.drawRect(0, 0, W, H * 0.012f, p);
        cv.drawRect(0, H * 0.988f, W, H, p);

        // ── Panel de título ────────────────────────────────────────────────
        p.setColor(Color.parseColor("#18018FB8"));
        // Translucent panel behind the texts, from 7% to 93% of the width and 34% to 70% of the
        // height.
        cv.drawRect(W * 0.07f, H * 0.34f, W * 0.93f, H * 0.70f, p);

        // ── "MemFeel" en cyan brillante ────────────────────────────────────
        p.setColor(Color.parseColor("#3DBDFB"));
        p.setTextSize(W * 0.065f);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Center alignment makes W / 2 the horizontal center of every string drawn below with this
        // Paint.
        p.setTextAlign(Paint.Align.CENTER);
        cv.drawText("MemFeel", W / 2f, H * 0.435f, p);

        // ── Línea decorativa ───────────────────────────────────────────────
        p.setColor(Color.parseColor("#50018FB8"));
        p.setStrokeWidth(1.5f);
        // Divider under the heading, spanning 12% to 88% of the width.
        cv.drawLine(W * 0.12f, H * 0.468f, W * 0.88f, H * 0.468f, p);

        // ── Título del collage ────────────────────────────────────────────
        p.setColor(Color.WHITE);
        p.setTextSize(W * 0.045f);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        // The collage title comes from a string resource, so it follows the app's language.
        cv.drawText(getString(R.string.collage_titulo), W / 2f, H * 0.530f, p);

        // ── Fecha actual ──────────────────────────────────────────────────
        p.setColor(Color.parseColor("#80FFFFFF"));
        p.setTextSize(W * 0.028f);
        String fecha = new java.text.SimpleDateFormat("MMMM yyyy",
                java.util.Locale.getDefault()).format(new java.util.Date());
        // Capitalizar primera letra
        if (!fecha.isEmpty()) fecha = Character.toUpperCase(fecha.charAt(0)) + fecha.substring(1);
        // The month name comes from the default locale. Its first character is uppercased because
        // some locales write month names in lowercase.
        cv.drawText(fecha, W / 2f, H * 0.600f, p);

        // ── "MemFeel © Anio" en pie de página ────────────────────────────
        p.setColor(Color.parseColor("#50FFFFFF"));
        p.setTextSize(W * 0.022f);
        String anio = new java.text.SimpleDateFormat("yyyy",
                java.util.Locale.getDefault()).format(new java.util.Date());
        // The footer year is formatted separately from the date line, with the same default
        // locale.
        cv.drawText("MemFeel © " + anio, W / 2f, H * 0.975f, p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /** Construye la vista de una página completa. */
    private void construirVistaPagina() {
        // Rebuilds the whole page view from scratch on each call. Assignment, the × button and
        // page navigation all rely on this instead of updating single slots.
        flPageContainer.removeAllViews();
        int cW = flPageContainer.getWidth(), cH = flPageContainer.getHeight();
        // Nothing is drawn before layout or when currentPage is the cover or out of range.
        if (cW == 0 || cH == 0 || currentPage < 0 || currentPage >= pages.size()) return;

        // The white page is sized to A4 portrait inside the container and centered, and slot
        // coordinates below are relative to it.
        int[] dim = calcularDimPagina(cW, cH);
        int pw = dim[0], ph = dim[1];

        FrameLayout pageView = new FrameLayout(this);
        pageView.setBackgroundColor(Color.WHITE);
        pageView.setElevation(dpToPx(8));
        FrameLayout.LayoutParams pageLp = new FrameLayout.LayoutParams(pw, ph);
        pageLp.gravity = Gravity.CENTER;
        flPageContainer.addView(pageView, pageLp);

        CollagePage page = pages.get(currentPage);
        TemplateConfig tmpl = obtenerPlantilla(page.templateId);
        // Each slot is inset by 3 dp on every side. That leaves a 6 dp gap between adjacent slots
        // and 3 dp at the page edge.
        final int GAP_PX = dpToPx(3);

        for (int i = 0; i < tmpl.slots.length; i++) {
            SlotDef slot = tmpl.slots[i];
            final int slotIdx = i;

            // Example: T2H on a 300 px wide page with GAP_PX = 6 gives the left slot x 6..144 and
            // the right slot 156..294.
            int sl = (int)(slot.cx * pw) + GAP_PX;
            int st = (int)(slot.cy * ph) + GAP_PX;
            int sr = (int)((slot.cx + slot.cw) * pw) - GAP_PX;
            int sb = (int)((slot.cy + slot.ch) * ph) - GAP_PX;
            int sw = sr - sl, sh = sb - st;
            // A slot with no area left after the inset is skipped, so no view or click target is
            // created for it.
            if (sw <= 0 || sh <= 0) continue;

            // A slot beyond the end of imageIndices, or holding an out-of-range index, is treated
            // as empty.
            int imgIdx = i < page.imageIndices.size() ? page.imageIndices.get(i) : -1;
            final String imgB64  = (imgIdx >= 0 && imgIdx < allPubImages.size())
                    ? allPubImages.get(imgIdx).base64 : null;
            final PubImage piImg = (imgIdx >= 0 && imgIdx < allPubImages.size())
                    ? allPubImages.get(imgIdx) : null;

            FrameLayout slotView = new FrameLayout(this);
            // Background: pub color when image exists; subtle gray for empty +
            slotView.setBackgroundColor(piImg != null ? piImg.pubColor : Color.parseColor("#252540"));
            FrameLayout.LayoutParams slotLp = new FrameLayout.LayoutParams(sw, sh);
            slotLp.leftMargin = sl; slotLp.topMargin = st;
            pageView.addView(slotView, slotLp);

            // Filled slots get the photo, overlays and a remove button. Empty ones get a plus
            // sign.
            if (imgB64 != null) {
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Decoding runs off the UI thread, with the slot's longer side as the target size.
                // A null result leaves only the colored background showing.
                new Thread(() -> {
                    Bitmap bmp = decodeThumbnail(imgB64, Math.max(sw, sh));
                    runOnUiThread(() -> { if (bmp != null) iv.setImageBitmap(bmp); });
                }).start();
                slotView.addView(iv);

                if (piImg != null) {
                    // Barra de color en el borde superior del slot
                    View accent = new View(this);
                    accent.setBackgroundColor(piImg.pubColor);
                    FrameLayout.LayoutParams accentLp =
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(3));
                    accentLp.gravity = Gravity.TOP;
                    slotView.addView(accent, accentLp);

                    // Banda superior — título
                    if (!piImg.pubTitle.isEmpty()) {
                        LinearLayout topBanner = new LinearLayout(this);
                        topBanner.setOrientation(LinearLayout.VERTICAL);
                        topBanner.setBackgroundColor(Color.argb(160, 0, 0, 0));
                        topBanner.setGravity(Gravity.CENTER_VERTICAL);
                        topBanner.setPadding(dpToPx(3), dpToPx(2), dpToPx(3), dpToPx(2));
                        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        topLp.gravity = Gravity.TOP;
                        topLp.topMargin = dpToPx(2);
                        TextView tvTit = new TextView(this);
                        // Titles longer than 28 characters are cut to 28 plus an ellipsis.
                        String tit = piImg.pubTitle.length() > 28
                                ? piImg.pubTitle.substring(0, 28) + "…" : piImg.pubTitle;
                        tvTit.setText(tit);
                        tvTit.setTextSize(6f);
                        tvTit.setTextColor(Color.WHITE);
                        tvTit.setTypeface(null, Typeface.BOLD);
                        topBanner.addView(tvTit);
                        slotView.addView(topBanner, topLp);
                    }

                    // Banda inferior — descripción + ubicación
                    boolean hasD = piImg.pubDesc != null && !piImg.pubDesc.isEmpty();
                    boolean hasU = piImg.pubUbicacion != null && !piImg.pubUbicacion.isEmpty();
                    // The bottom band appears only when there is a description or a location to
                    // show in it.
                    if (hasD || hasU) {
                        LinearLayout botBanner = new LinearLayout(this);
                        botBanner.setOrientation(LinearLayout.VERTICAL);
                        botBanner.setBackgroundColor(Color.argb(160, 0, 0, 0));
                        botBanner.setGravity(Gravity.BOTTOM);
                        botBanner.setPadding(dpToPx(3), dpToPx(2), dpToPx(3), dpToPx(2));
                        FrameLayout.LayoutParams botLp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        botLp.gravity = Gravity.BOTTOM;
                        if (hasD) {
                            TextView tvDesc = new TextView(this);
                            // Descriptions longer than 38 characters are cut to 38 plus an
                            // ellipsis.
                            String d = piImg.pubDesc.length() > 38
                                    ? piImg.pubDesc.substring(0, 38) + "…" : piImg.pubDesc;
                            tvDesc.setText(d);
                            tvDesc.setTextSize(5.5f);
                            tvDesc.setTextColor(Color.WHITE);
                            tvDesc.setTypeface(null, Typeface.ITALIC);
                            botBanner.addView(tvDesc);
                        }
                        if (hasU) {
                            TextView tvUbic = new TextView(this);
                            // Only the last two comma-separated parts of the location are shown,
                            // through abreviarUbicacion.
                            tvUbic.setText("📍 " + abreviarUbicacion(piImg.pubUbicacion));
                            tvUbic.setTextSize(5f);
                            tvUbic.setTextColor(Color.parseColor("#BBBBBB"));
                            botBanner.addView(tvUbic);
                        }
                        slotView.addView(botBanner, botLp);
                    }
                }

                // The × button clears just this slot, rebuilds the page and returns the image to
                // the strip.
                TextView tvQ = new TextView(this);
                tvQ.setText("×");
                tvQ.setTextSize(14f);
                tvQ.setTextColor(Color.WHITE);
                tvQ.setGravity(Gravity.CENTER);
                tvQ.setBackgroundColor(Color.parseColor("#AA000000"));
                FrameLayout.LayoutParams qLp = new FrameLayout.LayoutParams(dpToPx(22), dpToPx(22));
                qLp.gravity = Gravity.END | Gravity.TOP;
                tvQ.setLayoutParams(qLp);
                // This branch exists only when the slot's image index was read from imageIndices
                // at position slotIdx, so set() stays within the list.
                tvQ.setOnClickListener(v -> {
                    page.imageIndices.set(slotIdx, -1);
                    construirVistaPagina();
                    imgAdapter.refresh();
                });
                slotView.addView(tvQ);
            } else {
                // Placeholder for an empty slot. Tapping the slot places the strip selection or
                // opens the picker.
                TextView tvPlus = new TextView(this);
                tvPlus.setText("＋");
                tvPlus.setTextSize(22f);
                tvPlus.setTextColor(Color.parseColor("#6060A0"));
                tvPlus.setGravity(Gravity.CENTER);
                tvPlus.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                slotView.addView(tvPlus);
            }

            // Both filled and empty slots route taps here. The × view handles its own taps, so
            // they do not reach this listener.
            slotView.setOnClickListener(v -> asignarImagenAEspacio(slotIdx));
        }
    }

    /** Acorta "Madrid, España" de "Calle Mayor, Madrid, Madrid, España". */
    private String abreviarUbicacion(String ub) {
        // Returns the empty string for null or empty input.
        if (ub == null || ub.isEmpty()) return "";
        String[] parts = ub.split(",");
        // One or two comma-separated parts are returned trimmed, as they are.
        if (parts.length <= 2) return ub.trim();
        // With more parts, only the last two are kept, so "a, b, c, d" gives "c, d". String.split
        // drops trailing empty parts, so "a, b, c," gives "b, c".
        String provincia = parts[parts.length - 2].trim();
        String pais      = parts[parts.length - 1].trim();
        return provincia + ", " + pais;
    }

    // ── Asignación de imágenes ─────────────────────────────────────────────
    private void asignarImagenAEspacio(int slotIdx) {
        // Slot taps on the cover are ignored.
        if (currentPage < 0) return; // no se puede editar la portada
        // A strip selection takes priority. It goes into the tapped slot, even replacing an image
        // already there (that image returns to the strip), and the selection is then cleared.
        // Without a selection, the picker dialog opens.
        if (selectedImgIdx >= 0 && selectedImgIdx < allPubImages.size()) {
            asignar(slotIdx, selectedImgIdx);
            selectedImgIdx = -1;
            imgAdapter.refresh();
        } else {
            mostrarSelectorImagenes(slotIdx);
        }
    }

    private void mostrarSelectorImagenes(int slotIdx) {
        // Only images not placed on any page are offered. When all images are placed, a toast is
        // shown instead of the dialog.
        Set<Integer> used = computeUsedIndices();
        List<Integer> available = new ArrayList<>();
        for (int i = 0; i < allPubImages.size(); i++) if (!used.contains(i)) available.add(i);
        if (available.isEmpty()) {
            Toast.makeText(this, R.string.collage_sin_fotos, Toast.LENGTH_SHORT).show();
            return;
        }
        // Cell size splits the screen width, minus 48 dp of padding, into three columns. A 1080 px
        // screen at density 3 gives (1080 − 144) / 3 = 312 px.
        final int thumbSz = (getResources().getDisplayMetrics().widthPixels - dpToPx(48)) / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        grid.setBackgroundColor(Color.parseColor("#1A1A2E"));

        grid.setAdapter(new BaseAdapter() {
            @Override public int      getCount()       { return available.size(); }
            @Override public Object   getItem(int p)   { return available.get(p); }
            @Override public long     getItemId(int p) { return p; }
            @Override public View getView(int pos, View convertView, ViewGroup parent) {
                FrameLayout cell;
                // A cell is reused only when it is a FrameLayout. Its three children are created
                // once, in a fixed order (image, bar, badge) that the code below reads back by
                // position.
                if (convertView instanceof FrameLayout) {
                    cell = (FrameLayout) convertView;
                } else {
                    cell = new FrameLayout(CollageEditorActivity.this);
                }
                // Layout params are reapplied on every bind so recycled cells stay square at
                // thumbSz.
                cell.setLayoutParams(new ViewGroup.LayoutParams(thumbSz, thumbSz));
                if (cell.getChildCount() == 0) {
                    // Primera creación: crear vistas hijas una sola vez
                    ImageView iv = new ImageView(CollageEditorActivity.this);
                    iv.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(iv);

                    View bar = new View(CollageEditorActivity.this);
                    FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(4));
                    barLp.gravity = Gravity.BOTTOM;
                    cell.addView(bar, barLp);

                    TextView badge = new TextView(CollageEditorActivity.this);
                    badge.setTextSize(8f);
                    badge.setTextColor(Color.WHITE);
                    badge.setTypeface(null, Typeface.BOLD);
                    badge.setPadding(dpToPx(3), dpToPx(1), dpToPx(3), dpToPx(1));
                    FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    bLp.gravity = Gravity.START | Gravity.BOTTOM;
                    bLp.bottomMargin = dpToPx(5);
                    cell.addView(badge, bLp);
                }
                // Actualizar contenido (vista nueva o reciclada)
                int gIdx = available.get(pos);
                final PubImage piImg = allPubImages.get(gIdx);
                ImageView iv = (ImageView) cell.getChildAt(0);
                View bar = cell.getChildAt(1);
                TextView badge = (TextView) cell.getChildAt(2);
                // Clearing the previous bitmap stops a recycled cell from briefly showing the
                // image it held before.
                iv.setImageBitmap(null);
                bar.setBackgroundColor(piImg.pubColor);
                badge.setText("P" + piImg.pubIndex);
                // blendColor keeps the publication's RGB and sets alpha to (int)(255 · 0.82) =
                // 209.
                badge.setBackgroundColor(blendColor(piImg.pubColor, 0.82f));
                // The tag names the image the cell shows now, so a late decode for the image it
                // showed before being recycled is dropped.
                iv.setTag(piImg);
                // Each bind starts its own decode thread. A null bitmap simply leaves the cell's
                // image empty.
                new Thread(() -> {
                    Bitmap bmp = decodeThumbnail(piImg.base64, thumbSz);
                    runOnUiThread(() -> { if (iv.getTag() == piImg) iv.setImageBitmap(bmp); });
                }).start();
                return cell;
            }
        });

        // The dialog is created before the grid's click listener is set, so the listener can
        // dismiss it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.collage_sel_foto)
                .setView(grid)
                .setNegativeButton(R.string.cancelar, null)
                .create();
        // The grid position maps back through available to the image's position in allPubImages.
        grid.setOnItemClickListener((p, v, pos, id) -> {
            asignar(slotIdx, available.get(pos));
            dialog.dismiss();
        });
        dialog.show();
    }

    private void asignar(int slotIdx, int imgIdx) {
        // Uses currentPage directly. It is reached only from a slot tap on a regular page, because
        // asignarImagenAEspacio returns on the cover.
        CollagePage page = pages.get(currentPage);
        while (page.imageIndices.size() <= slotIdx) page.imageIndices.add(-1);
        // The list is first padded with -1, so set() cannot go out of range when slotIdx lies past
        // its end.
        page.imageIndices.set(slotIdx, imgIdx);
        // Rebuilding the page and refreshing the strip removes the newly placed image from the
        // strip and returns any image it replaced.
        construirVistaPagina();
        imgAdapter.refresh();
    }

    // ── Generación de PDF ──────────────────────────────────────────────────
    private void generarPdf() {
        // Refuses to export when no slot on any page holds an image. The labeled break stops both
        // loops at the first hit.
        boolean hayAlguna = false;
        outer: for (CollagePage p : pages)
            for (int idx : p.imageIndices) if (idx >= 0) { hayAlguna = true; break outer; }
        if (!hayAlguna) {
            Toast.makeText(this, R.string.collage_error_sin_foto, Toast.LENGTH_SHORT).show();
            return;
        }

        // The progress maximum is one step for the cover plus one per page.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle(R.string.collage_generando_pdf);
        pd.setMessage(getString(R.string.collage_procesando));
        pd.setMax(pages.size() + 1);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by the user. Only the completion callback at the end of
        // the worker thread closes it.
        pd.setCancelable(false);
        pd.show();

        // All PDF drawing and decoding runs on a worker thread, which reads pages and allPubImages
        // directly while the dialog is up. Progress updates and the final toast are posted back to
        // the UI thread.
        new Thread(() -> {
            PdfDocument pdf = new PdfDocument();
            // 595 × 842 points is A4 portrait, the same ratio calcularDimPagina uses for the
            // preview. PAD insets each slot by 6 points.
            final int PAGE_W = 595, PAGE_H = 842, PAD = 6;

            // ── Página portada ────────────────────────────────────────────
            PdfDocument.PageInfo coverInfo = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create();
            PdfDocument.Page coverPage = pdf.startPage(coverInfo);
            // The cover reuses the preview's drawing routine at PDF size, so the screen and the
            // file look the same.
            dibujarPortadaCanvas(coverPage.getCanvas(), PAGE_W, PAGE_H);
            pdf.finishPage(coverPage);
            runOnUiThread(() -> pd.setProgress(1));

            for (int pi = 0; pi < pages.size(); pi++) {
                CollagePage cp = pages.get(pi);
                TemplateConfig tmpl = obtenerPlantilla(cp.templateId);

                // PDF page numbers are 1-based with the cover as page 1, so collage page pi
                // becomes page pi + 2.
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pi+2).create();
                PdfDocument.Page pdfPage = pdf.startPage(info);
                Canvas cv = pdfPage.getCanvas();
                // FILTER_BITMAP_FLAG smooths the scaled photos when they are drawn.
                Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                pt.setColor(Color.WHITE);
                // Each page starts as a white sheet, and the slots are drawn on top of it.
                cv.drawRect(0, 0, PAGE_W, PAGE_H, pt);

                for (int si = 0; si < tmpl.slots.length; si++) {
                    SlotDef s = tmpl.slots[si];
                    // Same fractional slot math as construirVistaPagina, with PAD instead of
                    // GAP_PX. On a T4 page, the bottom-right slot becomes l 303, t 427, r 589, b
                    // 836.
                    int l = (int)(s.cx*PAGE_W)+PAD;
                    int t = (int)(s.cy*PAGE_H)+PAD;
                    int r = (int)((s.cx+s.cw)*PAGE_W)-PAD;
                    int b = (int)((s.cy+s.ch)*PAGE_H)-PAD;

                    int imgIdx = si < cp.imageIndices.size() ? cp.imageIndices.get(si) : -1;
                    String imgB64 = (imgIdx>=0 && imgIdx<allPubImages.size())
                            ? allPubImages.get(imgIdx).base64 : null;
                    PubImage piImg = (imgIdx>=0 && imgIdx<allPubImages.size())
                            ? allPubImages.get(imgIdx) : null;

                    // Filled slots get the publication color behind the image, and empty slots a
                    // fixed color, so the letterbox margins of a fitted photo take the publication
                    // color.
                    pt.setColor(piImg != null ? piImg.pubColor : Color.parseColor("#D8D8D8"));
                    cv.drawRect(l, t, r, b, pt);

                    if (imgB64 != null) {
                        // The image is decoded at the slot's longer side and fitted without
                        // cropping. The overlay is drawn after it, so the texts sit on top.
                        Bitmap bmp = decodeThumbnail(imgB64, Math.max(r-l, b-t));
                        if (bmp != null) {
                            dibujarImagenFitCenter(cv, pt, bmp, l, t, r, b);
                            if (piImg != null)
                                dibujarOverlaySlot(cv, l, t, r, b,
                                        piImg.pubTitle, piImg.pubDesc, piImg.pubUbicacion, piImg.pubColor);
                            // The decoded bitmap is recycled right after use, so only one full
                            // decode is held at a time while the pages are drawn.
                            bmp.recycle();
                        }
                    }
                }

                pdf.finishPage(pdfPage);
                // Progress after page pi is pi + 2 because the cover counted as 1. The value is
                // copied into a final local for the lambda.
                final int prog = pi+2;
                runOnUiThread(() -> pd.setProgress(prog));
            }

            // The document is written before close() releases it, and the result decides which
            // toast is shown.
            boolean ok = guardarPdfEnDescargas(pdf);
            pdf.close();
            runOnUiThread(() -> {
                pd.dismiss();
                Toast.makeText(this,
                        ok ? getString(R.string.collage_guardado_ok) : getString(R.string.collage_guardado_error),
                        ok ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /**
     * Scales by the smaller ratio so the whole image fits, then centers it. A 400 × 300 bitmap in
     * a 200 × 400 area uses scale 0.5, draws 200 × 150 and sits 125 below the area's top.
     */
    private void dibujarImagenFitCenter(Canvas c, Paint p, Bitmap bmp, int l, int t, int r, int b) {
        float areaW = r - l, areaH = b - t;
        float scale = Math.min(areaW / bmp.getWidth(), areaH / bmp.getHeight());
        // Each dimension is at least 1 px, since createScaledBitmap rejects zero sizes.
        int sw = Math.max(1, (int)(bmp.getWidth() * scale));
        int sh = Math.max(1, (int)(bmp.getHeight() * scale));
        float sx = l + (areaW - sw) / 2f;
        float sy = t + (areaH - sh) / 2f;
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, sw, sh, true);
        c.drawBitmap(scaled, sx, sy, p);
        // The scaled copy is recycled at once. The caller recycles the source bitmap.
        scaled.recycle();
    }

    /**
     * Scales by the larger ratio so the area is fully covered, centers the image and clips to the
     * slot, cropping the overflow. The same 400 × 300 bitmap in 200 × 400 uses scale 4/3 and draws
     * 533 × 400, about 166 px past each side.
     */
    private void dibujarImagenRecortada(Canvas c, Paint p, Bitmap bmp, int l, int t, int r, int b) {
        float areaW = r-l, areaH = b-t;
        float scale = Math.max(areaW/bmp.getWidth(), areaH/bmp.getHeight());
        int sw = Math.max(1, (int)(bmp.getWidth()*scale));
        int sh = Math.max(1, (int)(bmp.getHeight()*scale));
        float sx = l + (areaW-sw)/2f;
        float sy = t + (areaH-sh)/2f;
        // save/restore keeps the clip from restricting later drawing on the same canvas.
        c.save();
        c.clipRect(l, t, r, b);
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, sw, sh, true);
        c.drawBitmap(scaled, sx, sy, p);
        scaled.recycle();
        c.restore();
    }

    /**
     * Dibuja overlay con título (banda superior) y descripción + ubicación (banda inferior)
     * sobre una celda del PDF. Las bandas aparecen solo si hay contenido.
     */
    private void dibujarOverlaySlot(Canvas c, int l, int t, int r, int b,
                                    String titulo, String desc, String ubicacion, int pubColor) {
        int aW = r - l, aH = b - t;
        // Degenerate slots get no overlay.
        if (aW <= 0 || aH <= 0) return;
        Paint bg  = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setTextAlign(Paint.Align.LEFT);

        // ── Banda de título (superior) ─────────────────────────────────────
        if (titulo != null && !titulo.isEmpty()) {
            // The title band is 14% of the slot height, with a minimum of 14. For a 409-tall slot
            // it is 57.
            int bH = Math.max(14, aH * 14 / 100);
            bg.setColor(Color.argb(160, 0, 0, 0));
            c.drawRect(l, t, r, t + bH, bg);
            // Barra de color
            bg.setColor(pubColor | 0xFF000000);
            c.drawRect(l, t, r, t + 2, bg);
            // Text size follows slot height with a floor of 5. A 409-tall slot gives about 14.7.
            float ts = Math.max(5f, aH * 0.036f);
            txt.setColor(Color.WHITE);
            txt.setTextSize(ts);
            txt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // The PDF allows longer titles than the screen: up to 34 characters before the
            // ellipsis.
            String tit = titulo.length() > 34 ? titulo.substring(0, 34) + "…" : titulo;
            // The baseline sits (bH + ts) / 2 below the band top, minus the descent, which roughly
            // centers the line vertically in the band.
            float textY = t + (bH + ts) / 2f - txt.descent();
            c.drawText(tit, l + 5, textY, txt);
        }

        // ── Banda de descripción + ubicación (inferior) ────────────────────
        boolean hasD = desc != null && !desc.isEmpty();
        boolean hasU = ubicacion != null && !ubicacion.isEmpty();
        if (hasD || hasU) {
            // Text size follows slot height with a floor of 5, slightly larger than the title's
            // factor.
            float ts = Math.max(5f, aH * 0.038f);
            int   lines = (hasD?1:0) + (hasU?1:0);
            // Band height grows with the number of lines. Two lines at ts ≈ 15.5 give (int)(2 ·
            // 19.5 + 5) = 44, and the minimum is 14.
            int   bH = Math.max(14, (int)(lines * (ts + 4f) + 5f));
            int   bt = b - bH;
            bg.setColor(Color.argb(170, 0, 0, 0));
            c.drawRect(l, bt, r, b, bg);

            // The baseline cursor starts 5 units above the slot's bottom edge and moves up after
            // each line is drawn.
            float ty = b - 5f;
            // Ubicación primero (línea inferior para que quede abajo del bloque)
            if (hasU) {
                txt.setColor(Color.parseColor("#BBBBBB"));
                txt.setTextSize(ts * 0.85f);
                txt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                String ub = abreviarUbicacion(ubicacion);
                if (ub.length() > 38) ub = ub.substring(0, 38) + "…";
                // Subtracting the descent lifts the glyph tails above the cursor so they stay
                // inside the band.
                ty -= txt.descent();
                c.drawText("📍 " + ub, l + 6, ty, txt);
                // Moves the cursor up by the location's smaller text size plus 3 before the
                // description is drawn.
                ty -= txt.getTextSize() + 3f;
            }
            // Descripción encima de la ubicación
            if (hasD) {
                txt.setColor(Color.WHITE);
                txt.setTextSize(ts);
                txt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                // Descriptions are cut at 50 characters in the PDF, versus 38 on screen.
                String d = desc.length() > 50 ? desc.substring(0, 50) + "…" : desc;
                ty -= txt.descent();
                c.drawText(d, l + 6, ty, txt);
            }
        }
    }

    private boolean guardarPdfEnDescargas(PdfDocument pdf) {
        // The millisecond timestamp makes the file name differ between exports.
        String nombre = "memfeel_historia_" + System.currentTimeMillis() + ".pdf";
        try {
            // On API 29 and later, the file goes through MediaStore into Downloads and is marked
            // pending while it is written. Older versions write straight into the public Downloads
            // folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
                cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                cv.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A failed insert returns no Uri, and that counts as a failed save.
                if (uri == null) return false;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    pdf.writeTo(os);
                }
                // Clearing the pending flag publishes the finished file to other apps.
                cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(uri, cv, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The folder is created if it is missing, before the file stream is opened.
                if (!dir.exists()) dir.mkdirs();
                try (OutputStream os = new FileOutputStream(new File(dir, nombre))) {
                    pdf.writeTo(os);
                }
            }
            // Reached only when every write above finished without an IOException.
            return true;
        } catch (IOException e) { e.printStackTrace(); return false; }
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    /** Calcula el tamaño de la página A4 que cabe en el contenedor. */
    private int[] calcularDimPagina(int cW, int cH) {
        // The margin is kept on every side of the container, so 24 dp in total per axis.
        final int MARGIN = dpToPx(12);
        int pageW, pageH;
        // Fits A4 portrait (595:842) inside the container minus the margins. The page is
        // width-limited if the full-width height fits, otherwise height-limited, and the long cast
        // keeps the product from overflowing int. For 1000 × 1000 with a 36 px margin, 928 · 842 /
        // 595 = 1313 > 928, so the height is 928 and the width 655.
        if ((long)(cW-MARGIN*2) * 842L / 595L <= cH-MARGIN*2) {
            pageW = cW-MARGIN*2; pageH = pageW * 842 / 595;
        } else {
            pageH = cH-MARGIN*2; pageW = pageH * 595 / 842;
        }
        return new int[]{pageW, pageH};
    }

    /**
     * Collects every image position placed on any page. The strip's refresh and the picker dialog
     * use it to hide placed images.
     */
    private Set<Integer> computeUsedIndices() {
        Set<Integer> used = new HashSet<>();
        for (CollagePage p : pages)
            for (Integer idx : p.imageIndices) if (idx >= 0) used.add(idx);
        return used;
    }

    /**
     * Replaces the color's alpha with the given fraction of 255 and keeps its RGB.
     */
    private int blendColor(int color, float alpha) {
        return Color.argb((int)(255*alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Every thumbnail decode, on screen and in the PDF, goes through here with a target size in
     * pixels.
     */
    private Bitmap decodeThumbnail(String src, int maxPx) {
        return AppUtils.decodeImagenAlbum(src, maxPx);
    }

    /**
     * Converts dp to px with the display density, rounded. 12 dp at density 2.75 gives 33.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ── Modelos ────────────────────────────────────────────────────────────
    static class SlotDef {
        /**
         * Fractions of the page: cx and cy are the top-left corner, cw and ch the width and
         * height. T4's bottom-right slot (0.5, 0.5, 0.5, 0.5) covers the lower-right quarter of
         * any page size.
         */
        final float cx, cy, cw, ch;
        SlotDef(float cx, float cy, float cw, float ch) { this.cx=cx; this.cy=cy; this.cw=cw; this.ch=ch; }
    }

    static class TemplateConfig {
        /**
         * name is a fixed label. The chips and the dialog display the string behind nameResId.
         */
        final String id, name;
        final int nameResId;
        /**
         * The order of the slots defines the slot indices used by CollagePage.imageIndices and by
         * slot taps.
         */
        final SlotDef[] slots;
        TemplateConfig(String id, String name, int nameResId, SlotDef... slots) {
            this.id=id; this.name=name; this.nameResId=nameResId; this.slots=slots;
        }
    }

    static class CollagePage {
        /**
         * Changed in place by aplicarPlantilla, together with imageIndices.
         */
        String templateId;
        /**
         * One entry per slot, in slot order. -1 marks an empty slot, and any other value is a
         * position in allPubImages.
         */
        List<Integer> imageIndices = new ArrayList<>();
        CollagePage(String templateId, int slotCount) {
            this.templateId = templateId;
            for (int i=0; i<slotCount; i++) imageIndices.add(-1);
        }
        /**
         * Same lookup and first-template fallback as obtenerPlantilla.
         */
        TemplateConfig getTemplate() {
            for (TemplateConfig t : TEMPLATES) if (t.id.equals(templateId)) return t;
            return TEMPLATES[0];
        }
    }

    // ── Adapter de tira de imágenes ────────────────────────────────────────
    class ImgStripAdapter extends RecyclerView.Adapter<ImgStripAdapter.VH> {
        /**
         * Maps strip positions to allPubImages positions of unplaced images, in load order.
         */
        private final List<Integer> visibleIndices = new ArrayList<>();
        /**
         * Rebuilds the list from scratch and redraws every item. It is called after each change to
         * page contents.
         */
        void refresh() {
            Set<Integer> used = computeUsedIndices();
            visibleIndices.clear();
            for (int i = 0; i < allPubImages.size(); i++) if (!used.contains(i)) visibleIndices.add(i);
            notifyDataSetChanged();
        }
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each item is a 78 dp square photo in a cell 6 dp wider and 18 dp taller, leaving
            // room for the label below.
            final int sz = dpToPx(78);
            FrameLayout root = new FrameLayout(CollageEditorActivity.this);
            root.setLayoutParams(new RecyclerView.LayoutParams(sz + dpToPx(6), sz + dpToPx(18)));

            ImageView iv = new ImageView(CollageEditorActivity.this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(sz, sz);
            ivLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            root.addView(iv, ivLp);

            // Overlay covering the photo, shown only for the currently selected image.
            View border = new View(CollageEditorActivity.this);
            border.setBackgroundColor(Color.parseColor("#88018FB8"));
            border.setVisibility(View.GONE);
            FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(sz, sz);
            bLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            root.addView(border, bLp);

            // Barra de color de la publicación (al pie de la foto)
            View colorBar = new View(CollageEditorActivity.this);
            FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                    sz, dpToPx(4));
            barLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // A top margin of sz − 4 dp lays the 4 dp bar along the photo's bottom edge.
            barLp.topMargin = sz - dpToPx(4);
            root.addView(colorBar, barLp);

            // Etiqueta de publicación P1, P2, etc.
            TextView tvPub = new TextView(CollageEditorActivity.this);
            tvPub.setTextSize(7.5f);
            tvPub.setTextColor(Color.parseColor("#AAAACC"));
            tvPub.setGravity(Gravity.CENTER);
            tvPub.setMaxLines(1);
            FrameLayout.LayoutParams lblLp = new FrameLayout.LayoutParams(
                    sz + dpToPx(6), FrameLayout.LayoutParams.WRAP_CONTENT);
            lblLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            root.addView(tvPub, lblLp);

            return new VH(root, iv, border, colorBar, tvPub);
        }
        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            int globalIdx = visibleIndices.get(position);
            final PubImage pi = allPubImages.get(globalIdx);
            // Clearing the old bitmap stops a recycled holder from showing another image until the
            // new decode arrives.
            holder.iv.setImageBitmap(null);
            // The border is compared against the position in allPubImages, not the strip position,
            // so it follows the image wherever it appears.
            holder.selBorder.setVisibility(globalIdx == selectedImgIdx ? View.VISIBLE : View.GONE);
            holder.colorBar.setBackgroundColor(pi.pubColor);
            // The label is "P", the publication number, and the title cut at 10 characters:
            // "Vacaciones en la playa" becomes "P2 · Vacaciones…".
            String label = "P" + pi.pubIndex + " · "
                    + (pi.pubTitle.length() > 10 ? pi.pubTitle.substring(0, 10) + "…" : pi.pubTitle);
            holder.tvPub.setText(label);
            // The decoded bitmap is applied only if the holder still sits at the same adapter
            // position, so a holder rebound elsewhere drops the late result.
            new Thread(() -> {
                Bitmap bmp = decodeThumbnail(pi.base64, dpToPx(78));
                runOnUiThread(() -> { if (holder.getAdapterPosition() == position) holder.iv.setImageBitmap(bmp); });
            }).start();
            // A tap toggles the selection of this image. The whole list rebinds so both the old
            // and the new borders update.
            holder.itemView.setOnClickListener(v -> {
                selectedImgIdx = (selectedImgIdx == globalIdx) ? -1 : globalIdx;
                notifyDataSetChanged();
                if (selectedImgIdx >= 0)
                    Toast.makeText(CollageEditorActivity.this, R.string.collage_foto_sel_hint,
                            Toast.LENGTH_SHORT).show();
            });
        }
        /**
         * Counts only unplaced images, as computed by the last refresh().
         */
        @Override public int getItemCount() { return visibleIndices.size(); }
        /**
         * Holds direct references to the four child views built in onCreateViewHolder, so binding
         * needs no lookups.
         */
        class VH extends RecyclerView.ViewHolder {
            final ImageView iv; final View selBorder; final View colorBar; final TextView tvPub;
            VH(@NonNull FrameLayout root, ImageView iv, View border, View colorBar, TextView tvPub) {
                super(root); this.iv = iv; this.selBorder = border;
                this.colorBar = colorBar; this.tvPub = tvPub;
            }
        }
    }
}
