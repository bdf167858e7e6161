/*
 * Tests the home wall in MainActivity against the PruebaMuro backend. abrirMuro opens it and waits
 * for a given row count, and tarjeta lays out the list so any row's card can be read. The tests
 * cover pagination in pages of seven, opening a detail from a card, and the favourite heart. They
 * also check that carousel callbacks do not pile up on rebinding. The delete-from-menu flow is
 * tested with undo and without it; dejarPasar advances the main looper's clock so snackbar
 * timeouts run.
 */
package com.melsavio.memories.muro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.menu.DetallePublicacionActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.ReaccionRemota;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Muro de inicio (trabajo 7), detalle abierto desde la tarjeta (trabajo 9) y menú de la tarjeta (trabajo 11). */
public class MuroTest extends PruebaMuro {

    /**
     * Set by abrirMuro; tarjeta, eliminar and titulosDeLaPagina need it to run first.
     */
    private MainActivity muro;
    /**
     * Also set by abrirMuro; every helper that reads rows uses this list.
     */
    private RecyclerView rv;

    private void abrirMuro(int filas) {
        muro = Robolectric.buildActivity(MainActivity.class).setup().get();
        rv = muro.findViewById(R.id.rvPublicaciones);
        // onCreate y onResume piden el muro: se espera también a la segunda respuesta
        esperar(() -> rv.getAdapter().getItemCount() == filas);
        try {
            // The pause lets the second request arrive before waiting again, so a late reload
            // cannot change the rows mid-test.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        esperar(() -> rv.getAdapter().getItemCount() == filas);
    }

    /** La tarjeta de la fila pos, con todas las filas de la página colocadas. */
    private View tarjeta(int pos) {
        // Re-measuring on each call also picks up rows rebound after notifyDataSetChanged.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 40000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private List<String> titulosDeLaPagina() {
        List<String> t = new ArrayList<>();
        // tarjeta lays the list out again for each row, so all rows have view holders when read.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            t.add(((TextView) tarjeta(i).findViewById(R.id.tvTitulo)).getText().toString());
        return t;
    }

    private List<Integer> favoritos(int userId) throws IOException {
        List<Integer> ids = new ArrayList<>();
        // Favourites come back as reactions; only their publication ids are kept.
        for (ReaccionRemota r : ApiClient.getApi(contexto).favoritosDeUsuario(userId).execute().body())
            ids.add(r.publicacion_id);
        return ids;
    }

    /** Elimina la tarjeta pos desde su menú y devuelve su título. */
    private String eliminar(int pos) {
        View card = tarjeta(pos);
        String titulo = ((TextView) card.findViewById(R.id.tvTitulo)).getText().toString();
        card.findViewById(R.id.ivOpciones).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The delete option must be visible on the user's own card before it is used.
        assertTrue(menu.getMenu().findItem(R.id.menu_eliminar).isVisible());
        // The listener is called directly with the delete item, as a menu click would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_eliminar));
        return titulo;
    }

    private static void dejarPasar(int segundos) {
        // Advances the looper clock so delayed tasks, such as the snackbar's timeout, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    @Test
    public void ochoPublicacionesDanDosPaginasDeSieteYUna() {
        iniciarSesion("Pagina");
        // Eight posts with seven per page give a first page of 7 and a second page of 1.
        for (int i = 1; i <= 8; i++) publicar("Recuerdo " + i, "alegria", "familia");

        abrirMuro(7);
        TextView info = muro.findViewById(R.id.tv_pag_info_main);
        assertEquals(View.VISIBLE, muro.findViewById(R.id.ll_paginacion_main).getVisibility());
        assertEquals("1 / 2", info.getText().toString());

        muro.findViewById(R.id.btn_pag_siguiente_main).performClick();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("2 / 2", info.getText().toString());
    }

    @Test
    public void laTarjetaAbreElDetalleConTodasSusFotosYLaCategoriaTraducida() {
        iniciarSesion("Huerto");
        publicar("Mi huerto", "alegria", "amigos", png(ROJO), png(Color.GREEN));
        abrirMuro(1);
        // The click starts the detail; the captured intent is then used to build that activity.
        tarjeta(0).performClick();
        Intent i = shadowOf(muro).getNextStartedActivity();
        DetallePublicacionActivity d = Robolectric.buildActivity(DetallePublicacionActivity.class, i).setup().get();
        TextView contador = d.findViewById(R.id.tv_contador_imagenes);
        // With two photos the carousel counter starts at "1 / 2".
        esperar(() -> "1 / 2".contentEquals(contador.getText()));
        // The category key "amigos" is shown as "Amistad".
        assertEquals("Amistad", ((TextView) d.findViewById(R.id.tv_detalle_tema)).getText().toString());
    }

    @Test
    public void repintarLaTarjetaNoAcumulaAvisosDelCarrusel() throws ReflectiveOperationException {
        iniciarSesion("Carrusel");
        publicar("Excursión", "alegria", "amigos", png(ROJO), png(Color.GREEN));
        abrirMuro(1);
        // Rebinds the card three more times after the first bind.
        for (int i = 0; i < 3; i++) {
            rv.getAdapter().notifyDataSetChanged();
            tarjeta(0);
        }
        ViewPager2 vp = tarjeta(0).findViewById(R.id.vp_imagenes_post);
        // Avisos registrados en el carrusel: solo el de la publicación que muestra ahora
        Field f = ViewPager2.class.getDeclaredField("mExternalPageChangeCallbacks");
        f.setAccessible(true);
        Object avisos = f.get(vp);
        Field lista = avisos.getClass().getDeclaredField("mCallbacks");
        lista.setAccessible(true);
        // After four bindings exactly one callback remains.
        assertEquals(1, ((List<?>) lista.get(avisos)).size());
    }

    @Test
    public void elCorazonMarcaYDesmarcaLaFavorita() throws IOException {
        LoginResponse yo = iniciarSesion("Corazon");
        Publicacion p = publicar("Playa", "pasion", "pareja");
        abrirMuro(1);
        ImageView corazon = tarjeta(0).findViewById(R.id.ivFavorito);

        corazon.performClick();
        // Waits on the server's favourites; an IOException counts as not yet.
        esperar(() -> { try { return favoritos(yo.user.id).contains(p.id); } catch (IOException e) { return false; } });
        // The heart's drawable must come from the filled icon after marking and the outline icon
        // after unmarking.
        assertEquals(R.drawable.ic_heart_filled, shadowOf(corazon.getDrawable()).getCreatedFromResId());

        corazon.performClick();
        esperar(() -> { try { return favoritos(yo.user.id).isEmpty(); } catch (IOException e) { return false; } });
        assertEquals(R.drawable.ic_heart_outline, shadowOf(corazon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deshacerConservaLaPublicacion() {
        iniciarSesion("Deshacer");
        publicar("Cumple", "alegria", "familia");
        publicar("Boda", "confianza", "familia");
        abrirMuro(2);

        // The card leaves the adapter at once, while the server still keeps the post until the
        // snackbar times out.
        String titulo = eliminar(0);
        assertEquals(1, rv.getAdapter().getItemCount());
        // One second lets the snackbar appear before its action is clicked.
        dejarPasar(1);
        muro.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Five seconds covers the snackbar's timeout; undo must have cancelled the deletion.
        dejarPasar(5);

        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(titulosDeLaPagina().contains(titulo));
        // The server still holds both posts.
        assertEquals(2, muro().size());
    }

    @Test
    public void sinDeshacerSeBorraYNoVuelveAlCambiarDePagina() {
        iniciarSesion("Borrar");
        // Nine posts give pages of 7 and 2.
        for (int i = 1; i <= 9; i++) publicar("Momento " + i, "alegria", "familia");
        abrirMuro(7);

        String titulo = eliminar(0);
        // Without undo the timeout deletes the post, leaving 8 on the server.
        dejarPasar(5);
        esperar(() -> muro().size() == 8);
        assertTrue(muro().stream().noneMatch(p -> p.contenido.startsWith(titulo)));

        // Al ir y volver de página, la borrada no reaparece
        muro.findViewById(R.id.btn_pag_siguiente_main).performClick();
        // With 8 posts left the second page has 1.
        assertEquals(1, rv.getAdapter().getItemCount());
        muro.findViewById(R.id.btn_pag_anterior_main).performClick();
        assertFalse(titulosDeLaPagina().contains(titulo));
        // Page 1 is reloaded with 7 rows, none of them the deleted one.
        assertEquals(7, rv.getAdapter().getItemCount());
    }
}
