/*
 * Renders a mixed wall of publications, diary entries and native ads in one RecyclerView.
 * getItemViewType maps each ItemMuro to one of three view types, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder sends the row to bindPublicacion, bindDiario or
 * bindAnuncio. Publication rows carry a favorite toggle, an image carousel and an options menu for
 * edit, delete with undo, download and share. The adapter mutates shared state in place: deletes
 * and undo change listaMixta and listaCompleta, and favorite taps change favoritosIds. Bitmap
 * loading and gallery writes run on worker threads, and UI work is posted back to the main looper.
 */
package com.melsavio.memories.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.DetalleDiarioActivity;
import com.melsavio.memories.activities.menu.DetallePublicacionActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.ReaccionRequest;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.models.ItemMuro;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance serves every row type; the list, context and database helper are fixed at
 * construction, while the favorites set, the full list and the host RecyclerView are supplied
 * later through setters and attach callbacks.
 */
public class MuroMixtoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched again in onCreateViewHolder and
     * onBindViewHolder; their values only need to be distinct from each other.
     */
    private static final int TIPO_PUBLICACION = 1;
    private static final int TIPO_DIARIO      = 2;
    private static final int TIPO_ANUNCIO     = 3;

    /**
     * Held by reference, not copied, so removals and undo reinsertions made here are visible to
     * whoever supplied the list.
     */
    private final List<ItemMuro> listaMixta;
    private final Context context;
    /**
     * Used for author display names in publication rows and for deleting diary entries.
     */
    private final GestorBaseDatos db;
    /**
     * Null when the two-argument constructor is used; it is only forwarded as the "correo_usuario"
     * extra of the edit screen.
     */
    private final String correoUsuarioLogueado;

    /**
     * Ids of publications shown as favorites. The favorite click handler adds and removes ids in
     * this same set, so a set passed to setFavoritosIds is modified by the adapter.
     */
    private Set<Integer> favoritosIds = new HashSet<>();

    /**
     * A null argument becomes an empty set, so every later contains() call has a set to work on;
     * notifyDataSetChanged rebinds all rows so each heart is repainted from the new set.
     */
    public void setFavoritosIds(Set<Integer> ids) {
        this.favoritosIds = ids != null ? ids : new HashSet<>();
        notifyDataSetChanged();
    }
    /**
     * Set in onAttachedToRecyclerView and cleared on detach; scrollAVer reads it and does nothing
     * while it is null.
     */
    private RecyclerView rvHost;

    /** Lista completa de la que listaMixta es una página; un borrado la actualiza también. */
    private List<ItemMuro> listaCompleta;

    /**
     * Only publication delete and undo use this list; while it is null, they change listaMixta
     * alone.
     */
    public void setListaCompleta(List<ItemMuro> lista) { this.listaCompleta = lista; }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        rvHost = rv;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        rvHost = null;
    }

    /**
     * Brings a reinserted row back into view after an undo. LinearLayoutManager, which
     * GridLayoutManager extends, jumps straight to the row with offset 0, placing it at the top;
     * any other layout manager smooth-scrolls to it instead.
     */
    private void scrollAVer(int pos) {
        if (rvHost == null) return;
        RecyclerView.LayoutManager lm = rvHost.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
        } else {
            rvHost.smoothScrollToPosition(pos);
        }
    }

    /**
     * Normalizes an emotion label into one of the six values sent to the API. It lower-cases with
     * Locale.ROOT so device locale rules cannot alter letters, replaces accented vowels with plain
     * ones, then accepts only the listed names. For example, "Pasión" becomes "pasion", while
     * "Sorpresa", null and "" all become "alegria".
     */
    private static String apiEmocion(String e) {
        if (e == null || e.isEmpty()) return "alegria";
        String x = e.toLowerCase(Locale.ROOT)
                .replace('á','a').replace('é','e').replace('í','i')
                .replace('ó','o').replace('ú','u');
        switch (x) {
            case "alegria": case "tristeza": case "rabia":
            case "miedo": case "pasion":   case "confianza":
                return x;
        }
        return "alegria";
    }

    /**
     * Fire-and-forget callback for the favorite requests: both the response and any failure are
     * ignored, so the local favorite state stays as toggled whatever the server answers.
     */
    private Callback<ResponseBody> callbackVacio() {
        return new Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {}
            @Override public void onFailure(Call<ResponseBody> c, Throwable t) {}
        };
    }

    /**
     * Each constructor creates its own GestorBaseDatos from the given context; this one leaves
     * correoUsuarioLogueado null.
     */
    public MuroMixtoAdapter(List<ItemMuro> listaMixta, Context context) {
        this.listaMixta            = listaMixta;
        this.context               = context;
        this.db                    = new GestorBaseDatos(context);
        this.correoUsuarioLogueado = null;
    }

    public MuroMixtoAdapter(List<ItemMuro> listaMixta, Context context, String correoUsuario) {
        this.listaMixta            = listaMixta;
        this.context               = context;
        this.db                    = new GestorBaseDatos(context);
        this.correoUsuarioLogueado = correoUsuario;
    }

    /**
     * Ads are tested first, then publications, and everything else is a diary row. An item flagged
     * as both ad and publication is therefore shown as an ad, and any non-ad, non-publication item
     * is bound through item.diario.
     */
    @Override
    public int getItemViewType(int position) {
        ItemMuro item = listaMixta.get(position);
        if (item.esAnuncio())      return TIPO_ANUNCIO;
        if (item.esPublicacion())  return TIPO_PUBLICACION;
        return TIPO_DIARIO;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == TIPO_PUBLICACION) {
            return new PublicacionViewHolder(
                    inf.inflate(R.layout.item_publicacion, parent, false));
        } else if (viewType == TIPO_ANUNCIO) {
            return new AnuncioViewHolder(
                    inf.inflate(R.layout.item_anuncio_muro, parent, false));
        } else {
            return new DiarioViewHolder(
                    inf.inflate(R.layout.item_diario, parent, false));
        }
    }

    /**
     * holder.getItemViewType() is the type the holder was created for in onCreateViewHolder, so
     * each cast below matches the holder class.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemMuro item = listaMixta.get(position);
        if (holder.getItemViewType() == TIPO_PUBLICACION) {
            bindPublicacion((PublicacionViewHolder) holder, item.publicacion, holder);
        } else if (holder.getItemViewType() == TIPO_ANUNCIO) {
            bindAnuncio((AnuncioViewHolder) holder, item.nativeAd);
        } else {
            bindDiario((DiarioViewHolder) holder, item.diario, holder);
        }
    }

    /**
     * Derives one color from the publication's emotion and uses it for the card gradient, text
     * contrast, hashtag chips, favorite tint and carousel background. Every listener is reset on
     * each bind because holders are recycled. The holder parameter lets click handlers read the
     * row's current adapter position at click time instead of the position it had at bind time.
     */
    private void bindPublicacion(PublicacionViewHolder h, GestorBaseDatos.Publicacion pub, RecyclerView.ViewHolder holder) {
        String colorHex   = AppUtils.obtenerHexDeEmocion(pub.emocion);

        h.tvUsuario.setText(AppUtils.obtenerNombreActual(pub.usuarioId, db));
        h.tvTitulo.setText(pub.titulo);
        // The text view gets the description with hashtags stripped, while inflarHashtags receives
        // the raw description and builds the hashtag chips from it.
        h.tvDescripcion.setText(AppUtils.stripHashtags(pub.descripcion));
        h.tvFecha.setText(pub.fecha);
        h.tvEmocion.setText(pub.emocion);

        AppUtils.inflarHashtags(h.itemView.getContext(), h.llHashtagsPub,
                pub.descripcion, colorHex);

        if (h.ivEmojiFlotante != null)
            h.ivEmojiFlotante.setImageResource(AppUtils.obtenerIconoEmocion(pub.emocion));

        // The location row is hidden when the value is null or empty, so a recycled row never
        // keeps the previous publication's location.
        if (h.tvUbicacion != null) {
            if (pub.ubicacion != null && !pub.ubicacion.isEmpty()) {
                h.tvUbicacion.setVisibility(View.VISIBLE);
                h.tvUbicacion.setText("📍 " + pub.ubicacion);
            } else {
                h.tvUbicacion.setVisibility(View.GONE);
            }
        }

        if (h.cvContenedorPub != null) {
            AppUtils.aplicarDegradado(h.cvContenedorPub, colorHex);

            // A white emotion color gets a fixed slate palette. Any other color gets a single
            // contrast color for all text: white when esColorOscuro reports a dark background,
            // black otherwise.
            if (colorHex.equalsIgnoreCase("#FFFFFF")) {
                int pizarra = Color.parseColor("#263238");
                int gris    = Color.parseColor("#546E7A");
                h.tvTitulo.setTextColor(pizarra);
                h.tvDescripcion.setTextColor(pizarra);
                h.tvEmocion.setTextColor(Color.parseColor("#455A64"));
                h.tvFecha.setTextColor(gris);
                h.tvUsuario.setTextColor(pizarra);
                if (h.tvUbicacion != null) h.tvUbicacion.setTextColor(gris);
            } else {
                int ct = AppUtils.esColorOscuro(colorHex)
                        ? Color.WHITE : Color.BLACK;
                h.tvTitulo.setTextColor(ct);
                h.tvDescripcion.setTextColor(ct);
                h.tvEmocion.setTextColor(ct);
                h.tvFecha.setTextColor(ct);
                h.tvUsuario.setTextColor(ct);
                if (h.tvUbicacion != null) h.tvUbicacion.setTextColor(ct);
            }
        }

        // Non-premium users get a faded outline heart that opens an upgrade dialog. Premium users
        // get a heart whose state comes from favoritosIds and flips on each tap.
        if (h.ivFavorito != null) {
        boolean esPremiumFav = com.melsavio.memories.utils.PremiumLimits.esPremium(context);
        if (!esPremiumFav) {
            // Icono atenuado; al tocarlo se ofrece el paso a Premium
            h.ivFavorito.setImageResource(R.drawable.ic_heart_outline);
            h.ivFavorito.setAlpha(0.45f);
            h.ivFavorito.setOnClickListener(v ->
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                    .setTitle("Función Premium")
                    .setMessage("Destacar recuerdos como favoritos está disponible solo para Premium.")
                    .setPositiveButton("Hazte Premium", (d, w) ->
                        context.startActivity(new android.content.Intent(
                            context, com.melsavio.memories.activities.premium.PremiumActivity.class)))
                    .setNegativeButton("Ahora no", null)
                    .show());
        } else {
        // The one-element array lets the click lambda flip the state captured at bind time. Each
        // tap updates favoritosIds first, then sends the matching request through callbackVacio,
        // then repaints the icon.
        int pubIdFav = (int) pub.id;
        final boolean[] isFav = { favoritosIds.contains(pubIdFav) };
        AppUtils.aplicarColorFavorito(h.ivFavorito, isFav[0], colorHex);
        h.ivFavorito.setOnClickListener(v -> {
            isFav[0] = !isFav[0];
            if (isFav[0]) {
                favoritosIds.add(pubIdFav);
                // Marking sends the emotion normalized by apiEmocion. Removing needs only the id.
                ApiClient.getApi(context)
                        .favoritoMarcar(new ReaccionRequest(pubIdFav, apiEmocion(pub.emocion)))
                        .enqueue(callbackVacio());
            } else {
                favoritosIds.remove(pubIdFav);
                ApiClient.getApi(context)
                        .favoritoQuitar(pubIdFav)
                        .enqueue(callbackVacio());
            }
            AppUtils.aplicarColorFavorito(h.ivFavorito, isFav[0], colorHex);
            // Short pulse: the heart scales to 1.3 over 100 ms, then the end action scales it back
            // to 1 over another 100 ms.
            v.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100)
                    .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(100).start())
                    .start();
        });
        } // fin else esPremiumFav
        } // fin if ivFavorito
        // Collects the carousel images: the main image first, then every mediaExtra entry whose
        // "tipo" is "imagen" and whose "base64" is non-empty. For example, a main image plus a
        // JSON array with two image entries and one other entry gives three images. A JSON error
        // stops the scan but keeps the images already added.
        java.util.List<String> listaImagenes = new java.util.ArrayList<>();
        if (pub.imagen != null && !pub.imagen.isEmpty()) {
            listaImagenes.add(pub.imagen);
        }
        if (pub.mediaExtra != null && !pub.mediaExtra.isEmpty()) {
            try {
                org.json.JSONArray arr = new org.json.JSONArray(pub.mediaExtra);
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject obj = arr.getJSONObject(i);
                    if ("imagen".equals(obj.optString("tipo")) && !obj.optString("base64").isEmpty()) {
                        listaImagenes.add(obj.optString("base64"));
                    }
                }
            } catch (Exception ignored) {}
        }
        // A recycled row still has the page callback of the publication it showed before.
        if (h.callbackPaginas != null) h.vpImagenesPost.unregisterOnPageChangeCallback(h.callbackPaginas);
        // Cleared before deciding whether a new callback is needed, so rows with zero or one image
        // carry no page callback.
        h.callbackPaginas = null;
        if (!listaImagenes.isEmpty()) {
            h.clContenedorCarrusel.setVisibility(View.VISIBLE);
            h.clContenedorCarrusel.setBackgroundColor(AppUtils.obtenerColorFondoCarrusel(colorHex));
            h.vpImagenesPost.setAdapter(new CarruselMuroAdapter(listaImagenes));
            // The counter appears only for two or more images. It starts at "1 / n", and the
            // callback shows position + 1, so selecting index 2 of four images displays "3 / 4".
            if (listaImagenes.size() > 1) {
                h.tvContadorImagenesPost.setVisibility(View.VISIBLE);
                h.tvContadorImagenesPost.setText("1 / " + listaImagenes.size());
                h.callbackPaginas = new ViewPager2.OnPageChangeCallback() {
                    @Override public void onPageSelected(int position) {
                        h.tvContadorImagenesPost.setText((position + 1) + " / " + listaImagenes.size());
                    }
                };
                h.vpImagenesPost.registerOnPageChangeCallback(h.callbackPaginas);
            } else {
                h.tvContadorImagenesPost.setVisibility(View.GONE);
            }
        } else {
            h.clContenedorCarrusel.setVisibility(View.GONE);
        }

        // Ownership is decided by comparing pub.usuarioId with the stored "user_name" preference.
        // An empty stored name never matches, so edit and delete stay hidden. Download is offered
        // only when the publication has at least one image.
        if (h.ivOpciones != null) {
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE);
            String miNombre = prefs.getString("user_name", "");
            boolean esPropia = (pub.usuarioId != null && !miNombre.isEmpty()
                    && pub.usuarioId.equals(miNombre));
            h.ivOpciones.setVisibility(View.VISIBLE);
            h.ivOpciones.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(context, h.ivOpciones);
                popup.getMenuInflater().inflate(com.melsavio.memories.R.menu.menu_publicacion, popup.getMenu());
                popup.getMenu().findItem(com.melsavio.memories.R.id.menu_editar).setVisible(esPropia);
                popup.getMenu().findItem(com.melsavio.memories.R.id.menu_eliminar).setVisible(esPropia);
                popup.getMenu().findItem(com.melsavio.memories.R.id.menu_descargar).setVisible(!listaImagenes.isEmpty());
                popup.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    if (itemId == com.melsavio.memories.R.id.menu_editar) {
                        android.content.Intent intent = new android.content.Intent(context, com.melsavio.memories.activities.menu.EditarPublicacionActivity.class);
                        intent.putExtra("publicacion_id", pub.id);
                        intent.putExtra("correo_usuario", correoUsuarioLogueado);
                        context.startActivity(intent);
                        return true;

                    } else if (itemId == com.melsavio.memories.R.id.menu_eliminar) {
                        // The position is read at click time. NO_POSITION, or a position past the
                        // end of the list, ends the handling. The row is removed from listaMixta
                        // at once, and from listaCompleta by indexOf, which removes the first
                        // element equal to it. The server delete waits until the Snackbar is
                        // dismissed.
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION || pos >= listaMixta.size()) return true;
                        final int posEliminada = pos;
                        final ItemMuro itemEliminado = listaMixta.get(pos);
                        listaMixta.remove(pos);
                        notifyItemRemoved(pos);
                        final int posCompleta = listaCompleta != null ? listaCompleta.indexOf(itemEliminado) : -1;
                        if (posCompleta >= 0) listaCompleta.remove(posCompleta);
                        // The context must be an Activity here, because the Snackbar needs its
                        // content view as anchor; the cast throws for any other context.
                        View anchor = ((android.app.Activity) context).findViewById(android.R.id.content);
                        Snackbar sb = Snackbar.make(anchor, context.getString(R.string.publicacion_eliminada), Snackbar.LENGTH_LONG);
                        // Anclar el Snackbar al menú inferior
                        View navBar = ((android.app.Activity) context).findViewById(R.id.hsv_bottom_nav);
                        if (navBar != null) sb.setAnchorView(navBar);
                        sb.setAction(context.getString(R.string.deshacer), v2 -> {
                            // Undo reinserts at the old index clamped to the current size. For
                            // example, an item removed at 7 from a list that now holds 5 goes back
                            // at 5, the end. listaCompleta is clamped the same way.
                            int p = Math.min(posEliminada, listaMixta.size());
                            listaMixta.add(p, itemEliminado);
                            if (posCompleta >= 0) listaCompleta.add(Math.min(posCompleta, listaCompleta.size()), itemEliminado);
                            notifyItemInserted(p);
                            scrollAVer(p);
                        });
                        sb.addCallback(new Snackbar.Callback() {
                            @Override public void onDismissed(Snackbar s, int event) {
                                // DISMISS_EVENT_ACTION means undo was pressed, so nothing is sent.
                                // Any other dismissal, such as timeout, swipe or replacement by
                                // another Snackbar, sends the server delete. A failed delete only
                                // shows a toast; the row stays removed locally.
                                if (event == DISMISS_EVENT_ACTION) return;
                                ApiClient.getApi(MuroMixtoAdapter.this.context)
                                        .publicacionEliminar((int) pub.id)
                                        .enqueue(new Callback<okhttp3.ResponseBody>() {
                                            @Override public void onResponse(Call<okhttp3.ResponseBody> c, Response<okhttp3.ResponseBody> r) {
                                                if (!r.isSuccessful()) {
                                                    Toast.makeText(MuroMixtoAdapter.this.context,
                                                            "No se pudo eliminar en el servidor",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            @Override public void onFailure(Call<okhttp3.ResponseBody> c, Throwable t) {
                                                Toast.makeText(MuroMixtoAdapter.this.context,
                                                        "Sin conexión: no se eliminó",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        });
                        sb.show();
                        return true;

                    } else if (itemId == com.melsavio.memories.R.id.menu_descargar) {
                        // Passes the same image list the carousel shows, so the download dialog
                        // offers the main image and the extra images.
                        mostrarDialogoDescargar(listaImagenes);
                        return true;
                    } else if (itemId == com.melsavio.memories.R.id.menu_compartir) {
                        // Sharing is premium-only; other users see a dialog whose positive button
                        // opens the premium screen.
                        if (PremiumLimits.esPremium(context)) {
                            compartirPublicacion(pub, listaImagenes);
                        } else {
                            new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                                    .setTitle(context.getString(R.string.premium_tag))
                                    .setMessage(context.getString(R.string.premium_compartir_msg))
                                    .setPositiveButton(context.getString(R.string.btn_ver_planes), (d, w) ->
                                            context.startActivity(new android.content.Intent(
                                                    context, com.melsavio.memories.activities.premium.PremiumActivity.class)))
                                    .setNegativeButton(context.getString(R.string.cancelar), null)
                                    .show();
                        }
                        return true;
                    }
                    // False tells PopupMenu that this menu item was not handled.
                    return false;
                });
                popup.show();
            });
        }

        // Abrir detalle al pulsar la vista completa
        h.itemView.setOnClickListener(v -> {
            // Null text fields are sent as empty strings. Only the main image is passed, so the
            // detail screen receives none of the extra mediaExtra images.
            Intent intent = new Intent(context, DetallePublicacionActivity.class);
            intent.putExtra("id", pub.id);
            intent.putExtra("titulo", pub.titulo != null ? pub.titulo : "");
            intent.putExtra("descripcion", pub.descripcion != null ? pub.descripcion : "");
            intent.putExtra("autor", pub.usuarioId != null ? pub.usuarioId : "");
            intent.putExtra("tema", pub.tema != null ? pub.tema : "");
            intent.putExtra("emocion", pub.emocion != null ? pub.emocion : "");
            intent.putExtra("imagen_base64", pub.imagen != null ? pub.imagen : "");
            intent.putExtra("ubicacion", pub.ubicacion != null ? pub.ubicacion : "");
            context.startActivity(intent);
        });
    }

    /**
     * Blocking load: "http" strings go through Glide's submit().get(), which waits for the
     * download, and any other string is decoded as Base64. It must run off the main thread, and
     * both of its callers here call it from worker threads. Any exception returns null, and bytes
     * that do not form an image also give null from decodeByteArray.
     */
    private android.graphics.Bitmap obtenerBitmapSync(String img) {
        if (img == null || img.isEmpty()) return null;
        try {
            if (img.startsWith("http")) {
                return com.bumptech.glide.Glide.with(context)
                    .asBitmap().load(img).submit().get();
            } else {
                byte[] bytes = android.util.Base64.decode(img, android.util.Base64.DEFAULT);
                return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Plain-text share through the system chooser; compartirPublicacion uses it when there is no
     * image and falls back to the same text-only intent when the image cannot be written.
     */
    private void compartirSoloTexto(String texto) {
        android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, texto);
        context.startActivity(android.content.Intent.createChooser(share, "Compartir publicación"));
    }

    /**
     * Builds the shared text from the non-empty title and description, each followed by a blank
     * line, then a fixed trailer. For example, title "Playa" with an empty description gives
     * "Playa", a blank line and the trailer. A worker thread loads the first image and writes it
     * as a JPEG at quality 90 into MediaStore, then posts the share intent to the main thread.
     */
    private void compartirPublicacion(GestorBaseDatos.Publicacion pub,
                                       java.util.List<String> imagenes) {
        StringBuilder texto = new StringBuilder();
        if (pub.titulo != null && !pub.titulo.isEmpty())
            texto.append(pub.titulo).append("\n\n");
        if (pub.descripcion != null && !pub.descripcion.isEmpty())
            texto.append(pub.descripcion).append("\n\n");
        texto.append("Compartido desde Memfeel ✨");
        String textoFinal = texto.toString();

        // Solo se comparte la primera imagen
        String img = imagenes.isEmpty() ? null : imagenes.get(0);
        if (img == null) { compartirSoloTexto(textoFinal); return; }

        Toast.makeText(context, "Preparando para compartir…", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            android.graphics.Bitmap bmp = obtenerBitmapSync(img);
            android.net.Uri uri = null;

            if (bmp != null) {
                try {
                    android.content.ContentValues vals = new android.content.ContentValues();
                    vals.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME,
                            "memfeel_share_" + System.currentTimeMillis() + ".jpg");
                    vals.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // RELATIVE_PATH exists only from Android Q on; on earlier versions the row is
                    // inserted without it, in the default Pictures location.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        vals.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                                android.os.Environment.DIRECTORY_PICTURES + "/Memfeel");
                    }
                    android.content.ContentResolver cr = context.getContentResolver();
                    uri = cr.insert(
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, vals);
                    if (uri != null) {
                        try (java.io.OutputStream out = cr.openOutputStream(uri)) {
                            if (out != null) {
                                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Any failure while writing drops the URI, so the share falls back to text
                    // only.
                    uri = null;
                }
            }

            final android.net.Uri uriFinal = uri;
            // startActivity must run on the main thread, so the intent is built and launched
            // through a main-looper Handler.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
                if (uriFinal != null) {
                    // Imagen + texto
                    share.setType("image/jpeg");
                    share.putExtra(android.content.Intent.EXTRA_STREAM, uriFinal);
                    share.putExtra(android.content.Intent.EXTRA_TEXT, textoFinal);
                    // Lets the receiving app read the MediaStore URI it is handed.
                    share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, textoFinal);
                }
                context.startActivity(
                        android.content.Intent.createChooser(share, "Compartir publicación"));
            });
        }).start();
    }

    /**
     * Shows a three-column grid of the images with checkboxes. The seleccionadas array is shared
     * between the grid adapter and this dialog and starts all false. The "select all" box rewrites
     * every entry and rebinds the grid.
     */
    private void mostrarDialogoDescargar(java.util.List<String> imagenes) {
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_descargar_imagenes, null);
        RecyclerView rv = dialogView.findViewById(R.id.rv_imagenes_descarga);
        CheckBox cbTodas = dialogView.findViewById(R.id.cb_seleccionar_todas);
        boolean[] seleccionadas = new boolean[imagenes.size()];
        ImagenDescargaAdapter imgAdapter = new ImagenDescargaAdapter(imagenes, seleccionadas);
        rv.setLayoutManager(new GridLayoutManager(context, 3));
        rv.setAdapter(imgAdapter);

        cbTodas.setOnCheckedChangeListener((btn, checked) -> {
            for (int i = 0; i < seleccionadas.length; i++) seleccionadas[i] = checked;
            imgAdapter.notifyDataSetChanged();
        });

        // One image uses the singular title. Otherwise the plural string is formatted with the
        // count, for example 3 for three images.
        String titulo = imagenes.size() == 1
                ? context.getString(R.string.descargar_imagen)
                : context.getString(R.string.descargar_imagenes, imagenes.size());

        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(titulo)
                .setView(dialogView)
                .setPositiveButton(context.getString(R.string.menu_descargar), null)
                .setNegativeButton(context.getString(R.string.cancelar), null)
                .create();

        // The positive button exists only after show(), and replacing its listener here keeps the
        // dialog open when nothing is selected, because the builder's default would dismiss it on
        // every press.
        dialog.show();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            int count = 0;
            // Each selected image is saved with its 1-based index as a suffix; selecting the
            // second and fourth images saves numbers 2 and 4. The count is of saves started, so
            // the toast appears before any of them finishes.
            for (int i = 0; i < seleccionadas.length; i++) {
                if (seleccionadas[i]) {
                    guardarImagen(imagenes.get(i), i + 1);
                    count++;
                }
            }
            if (count == 0) {
                Toast.makeText(context, "Selecciona al menos una imagen", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, count + (count == 1 ? " imagen guardada" : " imágenes guardadas") + " en Galería", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    // ── Guardar imagen en galería ──
    private void guardarImagen(String img, int numero) {
        // Runs one thread per image. The file name combines the current millis with the number, so
        // images started in the same millisecond still differ by suffix. From Android Q on, it
        // writes through a MediaStore insert with RELATIVE_PATH, and a false from compress counts
        // as failure. Earlier versions use insertImage, where null counts as failure. Every
        // failure posts a generic error toast on the main thread.
        new Thread(() -> {
            try {
                android.graphics.Bitmap bitmap = obtenerBitmapSync(img);
                if (bitmap == null) throw new java.io.IOException("imagen no disponible");
                String nombre = "Memfeel_" + System.currentTimeMillis() + "_" + numero + ".jpg";
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, nombre);
                    values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                            android.os.Environment.DIRECTORY_PICTURES + "/Memfeel");
                    android.content.ContentResolver resolver = context.getContentResolver();
                    android.net.Uri uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (java.io.OutputStream out = resolver.openOutputStream(uri)) {
                            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out))
                                throw new java.io.IOException("no se escribió " + nombre);
                        }
                    } else throw new java.io.IOException("MediaStore no creó " + nombre);
                } else if (android.provider.MediaStore.Images.Media.insertImage(
                        context.getContentResolver(), bitmap, nombre, "Memfeel") == null) {
                    throw new java.io.IOException("MediaStore no creó " + nombre);
                }
            } catch (Exception e) {
                // The dialog has already announced the save: a failed image is reported apart.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> Toast.makeText(context,
                        context.getString(R.string.error_generico), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Thumbnail grid for the download dialog; it reads and writes selection state by position in
     * the caller's boolean array, whose length must equal the image count.
     */
    private static class ImagenDescargaAdapter extends RecyclerView.Adapter<ImagenDescargaAdapter.VH> {
        private final java.util.List<String> imagenes;
        private final boolean[] seleccionadas;

        ImagenDescargaAdapter(java.util.List<String> imagenes, boolean[] seleccionadas) {
            this.imagenes = imagenes;
            this.seleccionadas = seleccionadas;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_imagen_descarga, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // Las imágenes del muro son URL (Glide); el resto se decodifica como Base64
            if (imagenes.get(position).startsWith("http")) {
                com.bumptech.glide.Glide.with(h.ivMiniatura).load(imagenes.get(position))
                        .placeholder(R.drawable.placeholder_post).centerCrop().into(h.ivMiniatura);
            } else try {
                byte[] bytes = android.util.Base64.decode(imagenes.get(position), android.util.Base64.DEFAULT);
                android.graphics.Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                h.ivMiniatura.setImageBitmap(bmp);
            } catch (Exception ignored) {}

            // The old listener is removed first; otherwise setChecked on a recycled holder would
            // fire the previous bind's listener and write this position's state into another
            // position's entry.
            h.cbImagen.setOnCheckedChangeListener(null);
            h.cbImagen.setChecked(seleccionadas[position]);
            h.cbImagen.setOnCheckedChangeListener((btn, checked) -> seleccionadas[position] = checked);
            // Tapping anywhere on the cell flips the entry and the checkbox; the checkbox listener
            // then writes the same value again.
            h.itemView.setOnClickListener(v -> {
                seleccionadas[position] = !seleccionadas[position];
                h.cbImagen.setChecked(seleccionadas[position]);
            });
        }

        @Override
        public int getItemCount() { return imagenes.size(); }

        /**
         * Holds the thumbnail and checkbox found once per inflated cell.
         */
        static class VH extends RecyclerView.ViewHolder {
            ImageView ivMiniatura;
            CheckBox cbImagen;
            VH(View v) {
                super(v);
                ivMiniatura = v.findViewById(R.id.iv_miniatura);
                cbImagen    = v.findViewById(R.id.cb_imagen);
            }
        }
    }

    /**
     * Unlike publications, colors come from the stored d.colorFondo, not from the emotion. A null
     * or white color gets the slate palette, and any other color gets white or black text by
     * esColorOscuro. Any exception from aplicarDegradado is ignored so that a bad color value does
     * not stop the bind.
     */
    private void bindDiario(DiarioViewHolder h, GestorBaseDatos.Diario d, RecyclerView.ViewHolder holder) {
        h.tvTitulo.setText(d.titulo);
        h.tvEmocion.setText(d.emocion);
        h.tvFecha.setText(d.fecha);
        h.tvTexto.setText(d.texto);

        if (h.ivEmojiFlotante != null)
            h.ivEmojiFlotante.setImageResource(AppUtils.obtenerIconoEmocion(d.emocion));

        try { AppUtils.aplicarDegradado(h.cvContenedor, d.colorFondo); }
        catch (Exception ignored) {}
        if (d.colorFondo != null && !d.colorFondo.equalsIgnoreCase("#FFFFFF")) {
            int ct = AppUtils.esColorOscuro(d.colorFondo)
                    ? Color.WHITE : Color.BLACK;
            h.tvTitulo.setTextColor(ct);
            h.tvTexto.setTextColor(ct);
            h.tvEmocion.setTextColor(ct);
            h.tvFecha.setTextColor(ct);
        } else {
            int pizarra = Color.parseColor("#263238");
            h.tvTitulo.setTextColor(pizarra);
            h.tvTexto.setTextColor(pizarra);
            h.tvEmocion.setTextColor(Color.parseColor("#455A64"));
            h.tvFecha.setTextColor(Color.parseColor("#546E7A"));
        }

        // The image is decoded from Base64 on the main thread; a decode exception hides the image
        // view, as does an absent image.
        if (d.imagen != null && !d.imagen.isEmpty()) {
            try {
                byte[] b  = android.util.Base64.decode(d.imagen, android.util.Base64.DEFAULT);
                android.graphics.Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
                h.ivImagen.setImageBitmap(bmp);
                h.ivImagen.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
                h.ivImagen.setVisibility(View.GONE);
            }
        } else {
            h.ivImagen.setVisibility(View.GONE);
        }

        // Editar entrada → abre PerfilActivity directamente con el diario seleccionado
        if (h.ivEditar != null) {
            // The edit icon is always shown for diary rows; PerfilActivity receives the diary id
            // under "abrir_editar_diario_id".
            h.ivEditar.setVisibility(View.VISIBLE);
            h.ivEditar.setOnClickListener(v -> {
                android.content.Intent intent = new android.content.Intent(context, com.melsavio.memories.activities.menu.PerfilActivity.class);
                intent.putExtra("abrir_editar_diario_id", d.id);
                context.startActivity(intent);
            });
        }

        // Borrar
        if (h.ivBorrar != null) {
            // After confirmation, the position is read at that moment; if still valid, the entry
            // is deleted from the local database and then from the list. There is no undo and no
            // server call.
            h.ivBorrar.setVisibility(View.VISIBLE);
            h.ivBorrar.setOnClickListener(v -> new MaterialAlertDialogBuilder(context)
                    .setTitle("Eliminar entrada")
                    .setMessage("¿Seguro que deseas eliminar \"" + d.titulo + "\"?")
                    .setPositiveButton("Eliminar", (dl, w) -> {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            db.borrarDiario(d.id);
                            listaMixta.remove(pos);
                            notifyItemRemoved(pos);
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .show());
        }

        // The detail id is d.id plus 1000000, so diary 42 is sent as 1000042, and the image extra
        // is always empty.
        h.cvContenedor.setOnClickListener(v -> {
            Intent intent = new Intent(context, DetalleDiarioActivity.class);
            intent.putExtra("id",     d.id + 1000000L);
            intent.putExtra("titulo", d.titulo);
            intent.putExtra("texto",  d.texto);
            intent.putExtra("emocion",d.emocion);
            intent.putExtra("fecha",  d.fecha);
            intent.putExtra("imagen_base64", "");
            context.startActivity(intent);
        });
    }

    /**
     * Each asset view is registered with the NativeAdView before the ad is attached, so the SDK
     * can record clicks and impressions on them. Optional assets (body, call to action, icon and
     * advertiser) are hidden when null, so a recycled row never shows the previous ad's values.
     * The headline is set without a null check.
     */
    private void bindAnuncio(AnuncioViewHolder h, NativeAd nativeAd) {
        NativeAdView nav = h.nativeAdView;

        // Registrar vistas para impresiones
        nav.setMediaView(h.mediaView);
        nav.setHeadlineView(h.tvHeadline);
        nav.setBodyView(h.tvBody);
        nav.setCallToActionView(h.btnCta);
        nav.setIconView(h.ivIcon);
        nav.setAdvertiserView(h.tvAdvertiser);

        h.tvHeadline.setText(nativeAd.getHeadline());

        if (nativeAd.getBody() != null) {
            h.tvBody.setVisibility(View.VISIBLE);
            h.tvBody.setText(nativeAd.getBody());
        } else {
            h.tvBody.setVisibility(View.GONE);
        }

        if (nativeAd.getCallToAction() != null) {
            h.btnCta.setVisibility(View.VISIBLE);
            h.btnCta.setText(nativeAd.getCallToAction());
        } else {
            h.btnCta.setVisibility(View.GONE);
        }

        if (nativeAd.getIcon() != null) {
            h.ivIcon.setVisibility(View.VISIBLE);
            h.ivIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
        } else {
            h.ivIcon.setVisibility(View.GONE);
        }

        if (nativeAd.getAdvertiser() != null) {
            h.tvAdvertiser.setVisibility(View.VISIBLE);
            h.tvAdvertiser.setText(nativeAd.getAdvertiser());
        } else {
            h.tvAdvertiser.setVisibility(View.GONE);
        }

        // Contenido multimedia del anuncio
        h.mediaView.setMediaContent(nativeAd.getMediaContent());

        // Called last, after every asset view is registered and filled, so the ad is bound to a
        // fully populated view.
        nav.setNativeAd(nativeAd);
    }

    /**
     * One row per list entry, ads included, so positions here match indices in listaMixta.
     */
    @Override
    public int getItemCount() { return listaMixta.size(); }

    /**
     * Views are looked up once per inflated row. bindPublicacion null-checks cvContenedorPub,
     * tvUbicacion, ivEmojiFlotante, ivFavorito and ivOpciones, so a layout may omit those.
     */
    static class PublicacionViewHolder extends RecyclerView.ViewHolder {
        CardView cvContenedorPub;
        TextView tvUsuario, tvTitulo, tvDescripcion, tvFecha, tvEmocion, tvUbicacion;
        ImageView ivEmojiFlotante, ivFavorito, ivOpciones;
        ViewPager2 vpImagenesPost;
        /**
         * The page callback registered by the last bind, kept so the next bind of this holder can
         * unregister it before registering its own.
         */
        ViewPager2.OnPageChangeCallback callbackPaginas;
        TextView tvContadorImagenesPost;
        View clContenedorCarrusel;
        LinearLayout llHashtagsPub;

        PublicacionViewHolder(@NonNull View v) {
            super(v);
            cvContenedorPub       = v.findViewById(R.id.cv_contenedor_publicacion);
            tvUsuario             = v.findViewById(R.id.tvUsuario);
            tvTitulo              = v.findViewById(R.id.tvTitulo);
            tvDescripcion         = v.findViewById(R.id.tvDescripcion);
            tvFecha               = v.findViewById(R.id.tvFecha);
            tvEmocion             = v.findViewById(R.id.tvEmocion);
            tvUbicacion           = v.findViewById(R.id.tv_detalle_ubicacion);
            ivEmojiFlotante       = v.findViewById(R.id.iv_emoji_flotante);
            ivFavorito            = v.findViewById(R.id.ivFavorito);
            ivOpciones            = v.findViewById(R.id.ivOpciones);
            vpImagenesPost        = v.findViewById(R.id.vp_imagenes_post);
            tvContadorImagenesPost= v.findViewById(R.id.tv_contador_imagenes_post);
            clContenedorCarrusel  = v.findViewById(R.id.cl_contenedor_carrusel);
            llHashtagsPub         = v.findViewById(R.id.ll_hashtags_pub);
        }
    }

    /**
     * The inflated root must itself be a NativeAdView; the cast in the constructor throws for any
     * other root.
     */
    static class AnuncioViewHolder extends RecyclerView.ViewHolder {
        NativeAdView nativeAdView;
        MediaView    mediaView;
        ImageView    ivIcon;
        TextView     tvHeadline, tvAdvertiser, tvBody;
        Button       btnCta;

        AnuncioViewHolder(@NonNull View v) {
            super(v); // El root ES el NativeAdView
            this.nativeAdView  = (NativeAdView) v;
            this.mediaView     = v.findViewById(R.id.ad_media);
            this.ivIcon        = v.findViewById(R.id.ad_app_icon);
            this.tvHeadline    = v.findViewById(R.id.ad_headline);
            this.tvAdvertiser  = v.findViewById(R.id.ad_advertiser);
            this.tvBody        = v.findViewById(R.id.ad_body);
            this.btnCta        = v.findViewById(R.id.ad_call_to_action);
        }
    }

    /**
     * bindDiario null-checks ivEmojiFlotante, ivEditar and ivBorrar, so a layout may omit them;
     * the other views are used unchecked.
     */
    static class DiarioViewHolder extends RecyclerView.ViewHolder {
        CardView  cvContenedor;
        TextView  tvTitulo, tvEmocion, tvFecha, tvTexto;
        ImageView ivImagen, ivEditar, ivBorrar, ivEmojiFlotante;

        DiarioViewHolder(@NonNull View v) {
            super(v);
            cvContenedor    = v.findViewById(R.id.cv_contenedor_diario);
            tvTitulo        = v.findViewById(R.id.tv_titulo_diario);
            tvEmocion       = v.findViewById(R.id.tv_emocion_diario);
            tvFecha         = v.findViewById(R.id.tv_fecha_diario);
            tvTexto         = v.findViewById(R.id.tv_texto_diario);
            ivImagen        = v.findViewById(R.id.iv_imagen_diario);
            ivEditar        = v.findViewById(R.id.iv_editar_diario);
            ivBorrar        = v.findViewById(R.id.iv_borrar_diario);
            ivEmojiFlotante = v.findViewById(R.id.iv_emoji_flotante);
        }
    }
}
