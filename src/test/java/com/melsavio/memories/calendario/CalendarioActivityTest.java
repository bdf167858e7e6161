/*
 * Creates posts through the API for a freshly registered session, all dated on one day of the
 * current month, then opens CalendarioActivity. Because the grid and the favourites arrive from
 * network calls, the tests wait for visible effects before acting. One test checks that only the
 * day with posts is marked and that clicking it lists its title. The other narrows the day panel
 * with the text search and the favourites-only filter, then removes a favourite and checks the
 * panel and the day mark.
 */
package com.melsavio.memories.calendario;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.CalendarioActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.CrearPublicacionRequest;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.ReaccionRequest;
import com.melsavio.memories.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Trabajo 12: rejilla del mes, panel del día y filtros. */
public class CalendarioActivityTest extends CalendarioPrueba {

    /**
     * hoy is read once per test object, so every date built and every cell checked refers to the
     * same month; dia is 10, or 11 when today is the 10th.
     */
    private final Calendar hoy = Calendar.getInstance();
    /** Un día del mes visible que no es hoy (hoy lleva su propio círculo). */
    private final int dia = hoy.get(Calendar.DAY_OF_MONTH) == 10 ? 11 : 10;

    /**
     * Returns the new post id so a test can mark that post as favourite.
     */
    private int publicar(String titulo, String descripcion) throws Exception {
        CrearPublicacionRequest r = new CrearPublicacionRequest();
        // Title and description are joined with combinarContenido, the same way the app builds the
        // stored content, so the panel shows the title alone.
        r.contenido = AppUtils.combinarContenido(titulo, descripcion);
        r.emocion = "alegria";
        r.categoria = "familia";
        // Calendar months start at zero, hence the +1; Locale.US keeps ASCII digits, so month
        // index 4 becomes 05.
        r.fecha = String.format(Locale.US, "%04d-%02d-%02d", hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH) + 1, dia);
        Publicacion p = ApiClient.getApi(contexto).publicacionCreate(r).execute().body();
        assertNotNull(p);
        return p.id;
    }

    /**
     * The day cell is the clickable TextView whose text is exactly the day number; get(0) throws
     * while the grid has no such cell.
     */
    private static TextView celda(CalendarioActivity a, int dia) {
        return (TextView) buscar(a.findViewById(R.id.ll_contenedor_calendario_unico),
                v -> v instanceof TextView && v.hasOnClickListeners()
                        && String.valueOf(dia).contentEquals(((TextView) v).getText())).get(0);
    }

    private static List<View> titulosDelPanel(CalendarioActivity a) {
        return buscar(a.findViewById(R.id.ll_panel_publicaciones), v -> v.getId() == R.id.tvTitulo);
    }

    @Test
    public void laRejillaMarcaElDiaConPublicacionYAbreSuPanel() throws Exception {
        iniciarSesion("Clara");
        publicar("Paseo por el parque", "Con los abuelos");
        CalendarioActivity a = Robolectric.buildActivity(CalendarioActivity.class).setup().get();

        // The grid is filled only after the network answer, so the test waits until the cell gets
        // the background that marks a day with posts.
        esperar(() -> celda(a, dia).getBackground() != null);
        int otroDia = dia == 11 ? 12 : 11;
        // otroDia has no posts and so no background; it is skipped when it is today, since today's
        // cell has its own circle.
        if (otroDia != hoy.get(Calendar.DAY_OF_MONTH)) assertNull(celda(a, otroDia).getBackground());

        celda(a, dia).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_panel_publicaciones).getVisibility());
        List<View> titulos = titulosDelPanel(a);
        assertEquals(1, titulos.size());
        assertEquals("Paseo por el parque", ((TextView) titulos.get(0)).getText().toString());
    }

    @Test
    public void losFiltrosEstrechanElPanelYSoloFavoritosDesmarcaElDia() throws Exception {
        iniciarSesion("Bruno");
        publicar("Cena de cumpleaños", "Tarta de chocolate");
        int fav = publicar("Partido de fútbol", "Ganamos");
        ApiClient.getApi(contexto).favoritoMarcar(new ReaccionRequest(fav, "alegria")).execute();
        CalendarioActivity a = Robolectric.buildActivity(CalendarioActivity.class).setup().get();
        esperar(() -> celda(a, dia).getBackground() != null);
        celda(a, dia).performClick();
        // Los favoritos llegan en su propia petición: se espera al corazón lleno de la favorita
        esperar(() -> titulosDelPanel(a).size() == 2 && buscar(a.findViewById(R.id.ll_panel_publicaciones),
                v -> v.getId() == R.id.ivFavorito && ((ImageView) v).getColorFilter() == null).size() == 1);

        // Se abre el panel de filtros y la búsqueda por texto deja solo la que lo contiene
        ((View) conTexto(a.getWindow().getDecorView(), a.getString(R.string.filtro_label)).getParent()).performClick();
        EditText busqueda = (EditText) buscar(a.getWindow().getDecorView(), v -> v instanceof EditText
                && a.getString(R.string.filtro_hint_busqueda).contentEquals(((EditText) v).getHint())).get(0);
        // Only the description "Tarta de chocolate" contains the search text, and only with
        // different case, so the remaining card shows the search looks into descriptions and
        // ignores case.
        busqueda.setText("tarta");
        assertEquals(1, titulosDelPanel(a).size());
        assertEquals("Cena de cumpleaños", ((TextView) titulosDelPanel(a).get(0)).getText().toString());
        // Clearing the search brings both posts back, so the favourites filter is tested on its
        // own.
        busqueda.setText("");

        // Solo favoritos: queda la favorita; al quitarle el corazón el día deja de estar marcado
        buscar(a.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains("Favoritos")).get(0).performClick();
        assertEquals(1, titulosDelPanel(a).size());
        // Tapping the heart unmarks the only favourite; with the favourites-only filter still on,
        // the panel empties and the no-posts view is shown.
        buscar(a.findViewById(R.id.ll_panel_publicaciones), v -> v.getId() == R.id.ivFavorito).get(0).performClick();
        assertEquals(0, titulosDelPanel(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_sin_publicaciones).getVisibility());
        // After a click on another day, the original day has lost its mark, since under the
        // favourites filter it has no post left.
        celda(a, dia == 11 ? 12 : 11).performClick();
        assertNull(celda(a, dia).getBackground());
    }
}
