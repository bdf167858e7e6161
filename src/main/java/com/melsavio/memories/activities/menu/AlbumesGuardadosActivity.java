/*
 * Shows the user's saved stories from the server's legacy list, keeping only those whose type
 * matches the screen's mode, and offers preview, rename and delete actions on each. onCreate reads
 * the mode, fills the header texts and calls cargarAlbumes, which onResume calls again so changes
 * made on other screens appear on return. cargarAlbumes builds one card per matching story through
 * crearTarjetaAlbum, whose buttons lead to abrirVistaPrevia, mostrarDialogoEditar and
 * confirmarEliminar. Rename and delete send an API request and then reload the whole list through
 * cargarAlbumes. The modo field is the shared state behind the type filter, the labels and the
 * extras sent to other screens.
 */
package com.melsavio.memories.activities.menu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.LegacyListResponse;
import com.melsavio.memories.data.remote.model.RemoteLegacy;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// ─────────────────────────────────────────────────────────────
//  AlbumesGuardadosActivity — Lista los "álbumes" (Historias) que el
//  usuario tiene guardados en "Mi Legado" del servidor, filtrados por el
//  tipo que corresponde al "modo" recibido.
// ─────────────────────────────────────────────────────────────
public class AlbumesGuardadosActivity extends BaseActivity {

    /**
     * Intent extra key under which callers pass the mode string; when it is absent, onCreate falls
     * back to PERIODO.
     */
    public static final String EXTRA_MODO = "modo_guardados";

    /**
     * Null only until onCreate reaches its assignment; onResume relies on that null to skip
     * reloading when setup failed before this point.
     */
    private String modo;
    /**
     * Container that cargarAlbumes clears and then refills with one card per matching story.
     */
    private LinearLayout llLista;
    /**
     * Empty-state view, made visible when no story of the current type arrives or when the request
     * fails outright.
     */
    private View llVacio;
    private TextView tvModo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The try covers layout inflation and every view lookup, so any Throwable here ends the
        // screen with a toast instead of crashing the app.
        try {
            setContentView(R.layout.act_albumes_guardados);

            // Evita que la cabecera (con el botón atrás) quede bajo la barra de estado.
            aplicarInsetTop(R.id.cl_cabecera_guardados);

            // The mode decides both the backend type used to filter the list and the header title
            // and description.
            modo = getIntent().getStringExtra(EXTRA_MODO);
            // Modo por defecto si no se indica ninguno.
            if (modo == null) modo = "PERIODO";

            llLista = findViewById(R.id.ll_lista_albumes);
            llVacio  = findViewById(R.id.ll_vacio_guardados);
            tvModo   = findViewById(R.id.tv_modo_guardados);

            TextView tvTitulo = findViewById(R.id.tv_titulo_guardados);
            // The title and mode label are null-checked, but the back and new-album views below
            // are not, so a missing one throws and ends up in the catch.
            if (tvTitulo != null) {
                tvTitulo.setText(etiquetaModo(modo));
            }
            if (tvModo != null) {
                // toUpperCase uses the device's default locale.
                tvModo.setText(descripcionModo(modo).toUpperCase());
            }

            findViewById(R.id.iv_back_guardados).setOnClickListener(v -> finish());
            findViewById(R.id.btn_nuevo_album).setOnClickListener(v -> abrirNuevoAlbum());

            // On first open onResume runs right after onCreate, so two list requests are sent;
            // each response clears the list before adding cards, so the cards are not duplicated.
            cargarAlbumes();
        } catch (Throwable e) {
            // Robustez: que un fallo al montar la pantalla no fuerce el cierre
            // de la app. Vuelve a la pantalla anterior con un aviso.
            android.util.Log.e("MiLegado", "Error abriendo álbumes guardados", e);
            android.widget.Toast.makeText(this,
                    "No se pudo abrir esta sección.", android.widget.Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recargar por si se acaba de guardar/borrar un álbum.
        if (modo != null) cargarAlbumes();
    }

    // ════════════════════════════════════════════════════════
    //  Mapeo modo → tipo que conoce el backend
    // ════════════════════════════════════════════════════════

    public static String modoALegacyType(String modo) {
        // PERIODO and any unrecognised mode both map to "custom", so an unknown mode lists custom
        // stories.
        switch (modo) {
            case "PERIODO":    return "custom";
            case "CUMPLEANOS": return "birthday";
            case "ANO_NATURAL":return "end_of_year";
            case "BIOGRAFIA":  return "full_life";
            default:           return "custom";
        }
    }

    // ════════════════════════════════════════════════════════
    //  Carga de "Mi Legado" y filtrado por tipo
    // ════════════════════════════════════════════════════════

    private void cargarAlbumes() {
        // Computed once before the request, so the callback filters with the mode that was current
        // when the load started.
        String tipo = modoALegacyType(modo);
        ApiClient.getApi(this).legacyList().enqueue(new Callback<LegacyListResponse>() {
            @Override
            public void onResponse(Call<LegacyListResponse> c, Response<LegacyListResponse> r) {
                // Clearing first means old cards disappear even when the response turns out to be
                // an error.
                llLista.removeAllViews();
                List<RemoteLegacy> delTipo = new ArrayList<>();
                // A non-success HTTP status or a missing body is treated as an empty result,
                // showing the empty view without the toast that onFailure shows.
                if (r.isSuccessful() && r.body() != null && r.body().legacies != null) {
                    for (RemoteLegacy l : r.body().legacies) {
                        // Calling equals on tipo means a story with a null type is skipped rather
                        // than throwing; for example, in CUMPLEANOS mode, types custom, birthday,
                        // birthday produce two cards.
                        if (tipo.equals(l.type)) {
                            delTipo.add(l);
                        }
                    }
                }
                if (delTipo.isEmpty()) {
                    llVacio.setVisibility(View.VISIBLE);
                    return;
                }
                llVacio.setVisibility(View.GONE);
                for (RemoteLegacy l : delTipo) {
                    llLista.addView(crearTarjetaAlbum(l));
                }
            }

            @Override
            public void onFailure(Call<LegacyListResponse> c, Throwable t) {
                // On network failure the list is cleared and the empty state shown together with a
                // connection toast.
                llLista.removeAllViews();
                llVacio.setVisibility(View.VISIBLE);
                Toast.makeText(AlbumesGuardadosActivity.this,
                        "Sin conexión con el servidor.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ════════════════════════════════════════════════════════
    //  Tarjeta de álbum guardado
    // ════════════════════════════════════════════════════════

    private CardView crearTarjetaAlbum(RemoteLegacy album) {
        // Pixel sizes are computed once per card; at density 2.0, dp12 becomes 24 px.
        int dp4  = dpToPx(4);
        int dp12 = dpToPx(12);
        int dp16 = dpToPx(16);

        CardView card = new CardView(this);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin is what spaces consecutive cards vertically.
        cardLp.setMargins(0, 0, 0, dp12);
        card.setLayoutParams(cardLp);
        card.setCardBackgroundColor(Color.parseColor("#0A1E28"));
        card.setRadius(dpToPx(14));
        card.setCardElevation(dpToPx(2));

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER_VERTICAL);
        inner.setPadding(dp16, dp12, dp12, dp12);
        card.addView(inner);

        // Thin coloured bar, 3 dp by 40 dp, on the card's left edge.
        View accent = new View(this);
        LinearLayout.LayoutParams accentLp = new LinearLayout.LayoutParams(
                dpToPx(3), dpToPx(40));
        accentLp.setMargins(0, 0, dp12, 0);
        accent.setLayoutParams(accentLp);
        accent.setBackgroundColor(Color.parseColor("#018FB8"));
        inner.addView(accent);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all remaining width, pushing the
        // buttons to the right end.
        info.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        inner.addView(info);

        TextView tvNombre = new TextView(this);
        // Falls back to the mode's label when the story has no title.
        tvNombre.setText(album.title != null ? album.title : etiquetaModo(modo));
        tvNombre.setTextSize(15);
        tvNombre.setTypeface(null, Typeface.BOLD);
        tvNombre.setTextColor(Color.WHITE);
        info.addView(tvNombre);

        TextView tvFecha = new TextView(this);
        // fechaCorta yields just the date part, or an empty string when updated_at is null.
        tvFecha.setText(getString(R.string.albumes_guardado_el, fechaCorta(album.updated_at)));
        tvFecha.setTextSize(10);
        tvFecha.setTextColor(Color.parseColor("#99FFFFFF"));
        tvFecha.setPadding(0, dpToPx(2), 0, 0);
        info.addView(tvFecha);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.CENTER_VERTICAL);
        inner.addView(btns);

        // One LayoutParams object is shared by all three buttons, so changing it would resize all
        // of them.
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                dpToPx(32), dpToPx(32));
        btnLp.setMargins(dp4, 0, dp4, 0);

        ImageView ivDescargar = new ImageView(this);
        ivDescargar.setLayoutParams(btnLp);
        ivDescargar.setImageResource(android.R.drawable.ic_menu_save);
        ivDescargar.setColorFilter(Color.parseColor("#3DBDFB"));
        ivDescargar.setBackground(obtenerRippleBackground());
        ivDescargar.setPadding(dp4, dp4, dp4, dp4);
        // The save icon opens the preview, the same action as tapping the card itself.
        ivDescargar.setOnClickListener(v -> abrirVistaPrevia(album));
        btns.addView(ivDescargar);

        ImageView ivEditar = new ImageView(this);
        ivEditar.setLayoutParams(btnLp);
        ivEditar.setImageResource(android.R.drawable.ic_menu_edit);
        ivEditar.setColorFilter(Color.parseColor("#3DBDFB"));
        ivEditar.setBackground(obtenerRippleBackground());
        ivEditar.setPadding(dp4, dp4, dp4, dp4);
        ivEditar.setOnClickListener(v -> mostrarDialogoEditar(album));
        btns.addView(ivEditar);

        ImageView ivEliminar = new ImageView(this);
        ivEliminar.setLayoutParams(btnLp);
        ivEliminar.setImageResource(android.R.drawable.ic_menu_delete);
        ivEliminar.setColorFilter(Color.parseColor("#EF5350"));
        ivEliminar.setBackground(obtenerRippleBackground());
        ivEliminar.setPadding(dp4, dp4, dp4, dp4);
        ivEliminar.setOnClickListener(v -> confirmarEliminar(album));
        btns.addView(ivEliminar);

        card.setOnClickListener(v -> abrirVistaPrevia(album));
        // A separate ripple drawable is used for the card foreground, not one shared with the
        // buttons.
        card.setForeground(obtenerRippleBackground());

        return card;
    }

    // ════════════════════════════════════════════════════════
    //  Acciones
    // ════════════════════════════════════════════════════════

    private void abrirNuevoAlbum() {
        Intent i = new Intent(this, AlbumRecuerdosActivity.class);
        // The mode travels under a different key here than EXTRA_MODO.
        i.putExtra("modo_album", modo);
        startActivity(i);
    }

    /**
     * Abre la vista previa del álbum con su rango de fechas (o su año, en
     * el modo de año natural).
     */
    private void abrirVistaPrevia(RemoteLegacy album) {
        Intent i = new Intent(this, AlbumPreviewActivity.class);
        i.putExtra("preview_modo", modo);
        i.putExtra("preview_album_id", album.id);
        i.putExtra("preview_album_nombre", album.title);
        // In ANO_NATURAL mode only the year is sent, taken from the first four characters of
        // date_from, so "2025-01-01" gives 2025; a non-numeric prefix sends no year at all.
        if ("ANO_NATURAL".equals(modo)
                && album.date_from != null && album.date_from.length() >= 4) {
            try {
                i.putExtra("preview_anio", Integer.parseInt(album.date_from.substring(0, 4)));
            } catch (NumberFormatException ignored) { }
        } else {
            // Other modes send the range as local-midnight milliseconds.
            long ini = fechaAMs(album.date_from);
            long fin = fechaAMs(album.date_to);
            // fechaAMs returns 0 for a missing or unparsable date, so the > 0 checks leave those
            // extras out; a date before 1970 gives a negative value and is left out too.
            if (ini > 0) i.putExtra("preview_inicio", ini);
            if (fin > 0) i.putExtra("preview_fin", fin);
        }
        startActivity(i);
    }

    private void mostrarDialogoEditar(RemoteLegacy album) {
        // Item index 0 renames; any other index opens the preview, where images can be edited.
        String[] opciones = {"✏️  Renombrar historia", "🖼️  Editar imágenes seleccionadas"};

        new MaterialAlertDialogBuilder(this)
                .setTitle(album.title != null ? album.title : etiquetaModo(modo))
                .setItems(opciones, (d, which) -> {
                    if (which == 0) mostrarDialogoRenombrar(album);
                    else            abrirVistaPrevia(album);
                })
                .show();
    }

    /**
     * Renombrar = volver a guardar la historia con el mismo tipo y rango de
     * fechas, con el título nuevo.
     */
    private void mostrarDialogoRenombrar(RemoteLegacy album) {
        android.widget.EditText et = new android.widget.EditText(this);
        et.setText(album.title);
        et.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        // Places the cursor at the end of the current title.
        et.setSelection(et.getText().length());
        new MaterialAlertDialogBuilder(this)
                .setTitle("Renombrar historia")
                .setView(et)
                .setPositiveButton("Guardar", (d, w) -> {
                    String nuevo = et.getText().toString().trim();
                    // A blank or whitespace-only name closes the dialog without sending a request.
                    if (nuevo.isEmpty()) return;
                    // The story id is not sent; only its type, the new title and the original date
                    // range go in the request.
                    ApiClient.getApi(this)
                            .legacySave(new com.melsavio.memories.data.remote.model.LegacyRequest(
                                    album.type, nuevo, album.date_from, album.date_to))
                            .enqueue(new Callback<okhttp3.ResponseBody>() {
                                @Override public void onResponse(Call<okhttp3.ResponseBody> c, Response<okhttp3.ResponseBody> r) {
                                    Toast.makeText(AlbumesGuardadosActivity.this,
                                            r.isSuccessful() ? "Historia renombrada ✓" : getString(R.string.error_generico),
                                            Toast.LENGTH_SHORT).show();
                                    // The list reloads after any HTTP response, success or error,
                                    // but not after a network failure.
                                    cargarAlbumes();
                                }
                                @Override public void onFailure(Call<okhttp3.ResponseBody> c, Throwable t) {
                                    Toast.makeText(AlbumesGuardadosActivity.this,
                                            "Sin conexión.", Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void confirmarEliminar(RemoteLegacy album) {
        // A null title is shown as empty quotes in the confirmation message.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Eliminar historia")
                .setMessage("¿Eliminar \"" + (album.title != null ? album.title : "") + "\" de Mi Legado?\n\n"
                        + "No se eliminarán tus fotos ni entradas, solo el guardado.")
                .setPositiveButton("Eliminar", (d, w) ->
                        ApiClient.getApi(this).legacyDelete(album.id).enqueue(new Callback<okhttp3.ResponseBody>() {
                            // Reloads after any HTTP response so the list reflects whatever the
                            // server now holds.
                            @Override public void onResponse(Call<okhttp3.ResponseBody> c, Response<okhttp3.ResponseBody> r) {
                                Toast.makeText(AlbumesGuardadosActivity.this, r.isSuccessful() ? "Historia eliminada"
                                        : getString(R.string.error_generico), Toast.LENGTH_SHORT).show();
                                cargarAlbumes();
                            }
                            @Override public void onFailure(Call<okhttp3.ResponseBody> c, Throwable t) {
                                Toast.makeText(AlbumesGuardadosActivity.this, "Sin conexión.", Toast.LENGTH_SHORT).show();
                            }
                        }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ════════════════════════════════════════════════════════
    //  Helpers
    // ════════════════════════════════════════════════════════

    /** Convierte "yyyy-MM-dd" → millis de medianoche locales, o 0. */
    private static long fechaAMs(String yyyyMMdd) {
        // Input shorter than 10 characters gives 0; only the first 10 characters are parsed, so
        // "2024-03-05 10:00:00" is read as 2024-03-05 at local midnight.
        if (yyyyMMdd == null || yyyyMMdd.length() < 10) return 0L;
        try {
            // A new formatter is built on each call rather than shared, since SimpleDateFormat is
            // not thread-safe; the default time zone sets which midnight is returned.
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .parse(yyyyMMdd.substring(0, 10));
            return d != null ? d.getTime() : 0L;
        } catch (ParseException e) {
            return 0L;
        }
    }

    private static String fechaCorta(String iso) {
        // Null gives an empty string; input shorter than 10 characters is returned unchanged.
        if (iso == null) return "";
        // "2026-03-21 12:00:00" → "2026-03-21"
        return iso.length() >= 10 ? iso.substring(0, 10) : iso;
    }

    /** Etiqueta legible de un modo. */
    private String etiquetaModo(String modo) {
        // Unrecognised modes get the same label as PERIODO, matching the fallback in
        // modoALegacyType.
        switch (modo) {
            case "PERIODO":    return getString(R.string.albumes_titulo_recuerdos);
            case "CUMPLEANOS": return getString(R.string.albumes_titulo_cumple);
            case "ANO_NATURAL":return getString(R.string.albumes_titulo_ano);
            case "BIOGRAFIA":  return getString(R.string.albumes_titulo_biografia);
            default:           return getString(R.string.albumes_titulo_recuerdos);
        }
    }

    private String descripcionModo(String modo) {
        // Unrecognised modes get the PERIODO description.
        switch (modo) {
            case "PERIODO":    return getString(R.string.albumes_desc_recuerdos);
            case "CUMPLEANOS": return getString(R.string.albumes_desc_cumple);
            case "ANO_NATURAL":return getString(R.string.albumes_desc_ano);
            case "BIOGRAFIA":  return getString(R.string.albumes_desc_biografia);
            default:           return getString(R.string.albumes_desc_recuerdos);
        }
    }

    private Drawable obtenerRippleBackground() {
        // Called once per view, so each card and button gets its own Drawable object and its own
        // pressed state.
        return getResources().getDrawable(android.R.drawable.list_selector_background, getTheme());
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which becomes 39 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
