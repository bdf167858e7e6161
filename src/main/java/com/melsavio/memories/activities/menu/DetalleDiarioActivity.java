package com.melsavio.memories.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;

public class DetalleDiarioActivity extends BaseActivity {

    /**
     * Full comment list for the entry, replaced in place on every reload; the paging methods
     * always read their totals from here.
     */
    private List<GestorBaseDatos.Comentario> todosLosComentarios = new ArrayList<>();
    /**
     * The adapter holds this exact list object, so it must only be cleared and refilled, never
     * reassigned, or the RecyclerView would keep showing the old list.
     */
    private List<GestorBaseDatos.Comentario> comentariosPaginados = new ArrayList<>();

    private GestorBaseDatos db;
    private AdaptadorComentarios adaptadorComentarios;
    /**
     * Stays -1 when the Intent carries no id; -1 blocks both loading and sending comments.
     */
    private long diarioId = -1;

    // Paginación
    private int paginaActual = 0;
    /**
     * Page size for the comment list; with 12 comments there are ceil(12 / 5) = 3 pages.
     */
    private final int COMENTARIOS_POR_PAGINA = 5;
    private LinearLayout llPaginacion;
    private ImageView btnPagAnterior, btnPagSiguiente;
    private TextView tvPagInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_diario_detalle);

        db = new GestorBaseDatos(this);

        MaterialCardView cvContenido = findViewById(R.id.cv_contenido_diario);
        ImageView ivEmoji = findViewById(R.id.iv_emoji_detalle);
        TextView tvBadgeEmocion = findViewById(R.id.tv_detalle_emocion_badge);
        TextView tvFecha = findViewById(R.id.tv_detalle_fecha);
        TextView tvTitulo = findViewById(R.id.tv_detalle_titulo);
        TextView tvTexto = findViewById(R.id.tv_detalle_texto);
        CardView cvImagen = findViewById(R.id.cv_imagen_diario);
        ImageView ivImagen = findViewById(R.id.iv_detalle_imagen);

        RecyclerView rvComentarios = findViewById(R.id.rv_comentarios);
        EditText etComentario = findViewById(R.id.et_nuevo_comentario);
        ImageButton btnEnviar = findViewById(R.id.btn_enviar_comentario);
        ImageView btnBack = findViewById(R.id.btn_back);

        ImageView ivConfig = findViewById(R.id.iv_configuracion);

        llPaginacion = findViewById(R.id.ll_paginacion);
        btnPagAnterior = findViewById(R.id.btn_pag_anterior);
        btnPagSiguiente = findViewById(R.id.btn_pag_siguiente);
        tvPagInfo = findViewById(R.id.tv_pag_info);

        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        if (ivConfig != null) {
            ivConfig.setOnClickListener(v -> startActivity(new Intent(this, AjustesActivity.class)));
        }

        // The adapter is built around comentariosPaginados, so it only ever sees the current page.
        adaptadorComentarios = new AdaptadorComentarios(comentariosPaginados, this);
        rvComentarios.setLayoutManager(new LinearLayoutManager(this));
        rvComentarios.setAdapter(adaptadorComentarios);

        btnPagAnterior.setOnClickListener(v -> {
            if (paginaActual > 0) {
                paginaActual--;
                actualizarPaginacion();
            }
        });

        btnPagSiguiente.setOnClickListener(v -> {
            // Page count is recomputed on each click from the current list size, so it stays
            // correct after comments are added.
            int totalPaginas = (int) Math.ceil((double) todosLosComentarios.size() / COMENTARIOS_POR_PAGINA);
            if (paginaActual < totalPaginas - 1) {
                paginaActual++;
                actualizarPaginacion();
            }
        });

        Bundle extras = getIntent().getExtras();
        // Listeners are already attached, but without extras nothing is loaded and the screen
        // closes immediately.
        if (extras == null) { finish(); return; }

        diarioId = extras.getLong("id", -1);
        String titulo = extras.getString("titulo", "");
        String texto = extras.getString("texto", "");
        String emocion = extras.getString("emocion", "");
        String fecha = extras.getString("fecha", "");
        String imagenBase64 = extras.getString("imagen_base64", "");

        String colorHex = obtenerColorDeEmocion(emocion);
        // parseColor cannot fail here because obtenerColorDeEmocion only returns fixed hex
        // literals.
        int color = Color.parseColor(colorHex);

        cvContenido.setStrokeColor(color);
        cvContenido.setStrokeWidth(dpToPx(4));

        tvBadgeEmocion.setText(emocion);
        // If the badge has no background drawable, setTint throws and the text keeps its default
        // colour instead of crashing the screen.
        try {
            tvBadgeEmocion.getBackground().setTint(color);
            tvBadgeEmocion.setTextColor(esColorOscuro(colorHex) ? Color.WHITE : Color.BLACK);
        } catch (Exception ignored) {}

        tvFecha.setText(fecha);
        tvTitulo.setText(titulo);
        tvTexto.setText(texto);

        if (ivEmoji != null) {
            ivEmoji.setImageResource(obtenerIconoEmocion(emocion));
        }

        // Imagen del diario codificada en Base64
        if (imagenBase64 != null && !imagenBase64.isEmpty()) {
            try {
                // A malformed Base64 string makes decode throw, which lands in the catch and hides
                // the image card.
                byte[] decodedBytes = Base64.decode(imagenBase64, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                ivImagen.setImageBitmap(bmp);
                cvImagen.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                cvImagen.setVisibility(View.GONE);
            }
        } else {
            cvImagen.setVisibility(View.GONE);
        }

        cargarComentarios();

        btnEnviar.setOnClickListener(v -> {
            String msg = etComentario.getText().toString().trim();
            if (!msg.isEmpty() && diarioId != -1) {
                // The comment author is the stored account email, falling back to "Anónimo" when
                // none is saved.
                String correo = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE).getString("correo_usuario", "Anónimo");
                db.insertarComentario(diarioId, correo, msg);
                etComentario.setText("");
                // cargarComentarios already repaginates on the old page; the lines below then move
                // to the page holding the new comment, e.g. 11 comments give 3 pages and
                // paginaActual becomes 2.
                cargarComentarios();
                // Ir a la última página tras añadir
                int totalPaginas = (int) Math.ceil((double) todosLosComentarios.size() / COMENTARIOS_POR_PAGINA);
                paginaActual = totalPaginas > 0 ? totalPaginas - 1 : 0;
                actualizarPaginacion();
            } else {
                Toast.makeText(this, "Escribe un comentario primero", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reloads from the database rather than appending locally, so the list always matches what is
     * stored; does nothing while diarioId is -1.
     */
    private void cargarComentarios() {
        if (diarioId != -1) {
            todosLosComentarios.clear();
            todosLosComentarios.addAll(db.obtenerComentarios(diarioId));
            actualizarPaginacion();
        }
    }

    private void actualizarPaginacion() {
        int total = todosLosComentarios.size();
        // With no comments the pager is hidden and the visible list emptied; the page-count maths
        // below would otherwise give zero pages and a page index of -1.
        if (total == 0) {
            llPaginacion.setVisibility(View.GONE);
            comentariosPaginados.clear();
            adaptadorComentarios.notifyDataSetChanged();
            return;
        }

        // Calcular páginas
        llPaginacion.setVisibility(total > COMENTARIOS_POR_PAGINA ? View.VISIBLE : View.GONE);
        int totalPaginas = (int) Math.ceil((double) total / COMENTARIOS_POR_PAGINA);
        // Clamps the page index after the list shrinks or a caller overshoots, keeping subList
        // within bounds.
        if (paginaActual >= totalPaginas) paginaActual = totalPaginas - 1;
        if (paginaActual < 0) paginaActual = 0;

        // Example: 12 comments on page index 2 give start 10 and end min(15, 12) = 12, showing the
        // last two.
        int start = paginaActual * COMENTARIOS_POR_PAGINA;
        int end = Math.min(start + COMENTARIOS_POR_PAGINA, total);

        comentariosPaginados.clear();
        comentariosPaginados.addAll(todosLosComentarios.subList(start, end));
        adaptadorComentarios.notifyDataSetChanged();

        // Shown one-based, so the first page reads "1 / 3".
        tvPagInfo.setText((paginaActual + 1) + " / " + totalPaginas);

        // Habilitar/deshabilitar flechas
        btnPagAnterior.setEnabled(paginaActual > 0);
        btnPagAnterior.setAlpha(paginaActual > 0 ? 1.0f : 0.3f);
        btnPagSiguiente.setEnabled(paginaActual < totalPaginas - 1);
        btnPagSiguiente.setAlpha(paginaActual < totalPaginas - 1 ? 1.0f : 0.3f);
    }

    /**
     * Rounds dp times screen density, e.g. 4 dp at density 2.75 gives 11 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private String obtenerColorDeEmocion(String emocion) {
        if (emocion == null) return "#ffde59";

        // Uppercasing makes the match case-insensitive; accented and unaccented spellings both map
        // to the same colour, and any unknown emotion falls back to the same colour as null.
        switch (emocion.toUpperCase()) {
            case "ALEGRÍA":
            case "ALEGRIA":
                return "#ffde59";

            case "CONFIANZA":
                return "#7ed957";

            case "PASIÓN":
            case "PASION":
                return "#ff66c4";

            case "RABIA":
                return "#ff3131";

            case "MIEDO":
                return "#8c52ff";

            case "TRISTEZA":
                return "#004aad";

            default:
                return "#ffde59";
        }
    }

    // Devuelve TRUE si el color es oscuro (necesita letras blancas)
    private boolean esColorOscuro(String hexColor) {
        try {
            // Example: "#ffde59" gives (0.299·255 + 0.587·222 + 0.114·89) / 255 ≈ 0.85, so it is
            // light and gets black text; "#004aad" gives ≈ 0.25 and gets white text.
            int color = Color.parseColor(hexColor);
            // Fórmula de percepción humana de luminosidad
            double luminancia = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
            return luminancia < 0.5;
        } catch (Exception e) {
            // An unparsable colour counts as light, so the badge text falls back to black.
            return false;
        }
    }

    private int obtenerIconoEmocion(String emocion) {
        // Null or unrecognised emotions share the joy icon, matching the colour fallback.
        if (emocion == null) return R.drawable.alegria;

        switch (emocion.toUpperCase()) {
            case "ALEGRÍA":
            case "ALEGRIA":
                return R.drawable.alegria; // Alegría

            case "CONFIANZA":
                return R.drawable.alegria_x2; // Alegría duplicada

            case "PASIÓN":
            case "PASION":
                return R.drawable.pasion; // Pasión

            case "TRISTEZA":
                return R.drawable.tristeza; // Tristeza

            case "MIEDO":
                return R.drawable.miedo; // Miedo

            case "RABIA":
                return R.drawable.enfado; // Rabia/Enfado

            default:
                return R.drawable.alegria; // Icono por defecto si no reconoce la emoción
        }
    }

    /**
     * Binds each comment of the current page to an item_comentario row; the list it holds is the
     * activity's comentariosPaginados.
     */
    private static class AdaptadorComentarios extends RecyclerView.Adapter<AdaptadorComentarios.ViewHolder> {
        private final List<GestorBaseDatos.Comentario> lista;
        private final Context context;
        AdaptadorComentarios(List<GestorBaseDatos.Comentario> lista, Context context) { this.lista = lista; this.context = context; }
        @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comentario, parent, false);
            return new ViewHolder(v);
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            GestorBaseDatos.Comentario c = lista.get(position);
            GestorBaseDatos db = new GestorBaseDatos(context);

            // The name shown is looked up by AppUtils from the stored user value rather than taken
            // directly from the comment.
            String nombreActual = AppUtils.obtenerNombreActual(c.usuario, db);
            holder.tvUser.setText(nombreActual);
            holder.tvText.setText(c.texto);

            // The photo view is optional in the row layout, so the lookup is skipped when it is
            // absent.
            if (holder.ivFoto != null) {
                AppUtils.cargarFotoPerfil(context, holder.ivFoto, c.usuario, db);
            }
        }
        @Override public int getItemCount() { return lista.size(); }
        /**
         * Holds the row's views so they are looked up once per row rather than on every bind.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            ShapeableImageView ivFoto;
            TextView tvUser, tvText;
            ViewHolder(View v) {
                super(v);
                ivFoto = v.findViewById(R.id.iv_comentario_foto);
                tvUser = v.findViewById(R.id.tv_comentario_usuario);
                tvText = v.findViewById(R.id.tv_comentario_texto);
            }
        }
    }
}
