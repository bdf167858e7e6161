/*
 * Tests DetallePublicacionActivity and EditarPublicacionActivity against the wall backend from
 * PruebaMuro. The detail tests take texts from intent extras, or from the local GestorBaseDatos
 * row when only the id is given. They translate emotion keys into labels and post a comment that
 * the server then returns. The edit tests wait for the form to load, change the title or photos,
 * save, and read the publication back with detalle. comentarios fetches a post's comments
 * synchronously from the API.
 */
package com.melsavio.memories.muro;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.DetallePublicacionActivity;
import com.melsavio.memories.activities.menu.EditarPublicacionActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.ComentarioRemoto;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.database.GestorBaseDatos;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Detalle de una publicación (trabajo 9) y su edición (trabajo 10). */
public class DetalleYEdicionTest extends PruebaMuro {

    /**
     * Synchronous API call; an IOException becomes an AssertionError so the test fails.
     */
    private List<ComentarioRemoto> comentarios(int pubId) {
        try {
            return ApiClient.getApi(contexto).comentariosDePublicacion(pubId).execute().body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void elDetalleMuestraLaPublicacionYAnadeUnComentario() {
        iniciarSesion("Detalle");
        Publicacion p = publicar("Concierto", "pasion", "amigos");
        // Texts travel as extras, and the id must be a long.
        Intent i = new Intent(contexto, DetallePublicacionActivity.class)
                .putExtra("id", (long) p.id).putExtra("titulo", "Concierto")
                .putExtra("descripcion", "Texto de Concierto #musica").putExtra("emocion", "pasion")
                .putExtra("tema", "amigos").putExtra("autor", p.user.nombreCompleto());
        DetallePublicacionActivity a = Robolectric.buildActivity(DetallePublicacionActivity.class, i).setup().get();

        assertEquals("Concierto", ((TextView) a.findViewById(R.id.tv_detalle_titulo)).getText().toString());
        // The emotion key "pasion" is shown as the label "Pasión".
        assertEquals("Pasión", ((TextView) a.findViewById(R.id.tv_detalle_emocion_badge)).getText().toString());
        assertEquals(p.user.nombreCompleto(), ((TextView) a.findViewById(R.id.tv_autor_nombre)).getText().toString());

        ((EditText) a.findViewById(R.id.et_nuevo_comentario)).setText("¡Qué noche!");
        a.findViewById(R.id.btn_enviar_comentario).performClick();
        RecyclerView rv = a.findViewById(R.id.rv_comentarios);
        // Once the list holds the comment, the server copy and the cleared input field are
        // checked.
        esperar(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("¡Qué noche!", comentarios(p.id).get(0).contenido);
        assertEquals("", ((EditText) a.findViewById(R.id.et_nuevo_comentario)).getText().toString());
    }

    @Test
    public void sinTextosEnElIntentElDetalleLosTomaDeLaFilaLocalSinImagen() {
        iniciarSesion("Local");
        GestorBaseDatos db = new GestorBaseDatos(contexto);
        // A local row with an empty image field; the intent below carries only its id, so texts
        // come from this row.
        db.insertarPublicacion("local@prueba.es", "Pueblo", "Verano en el pueblo", "", "familia", "alegria", "2024-05-01", "Soria");
        long id = db.obtenerTodasPublicaciones().get(0).id;
        Intent i = new Intent(contexto, DetallePublicacionActivity.class).putExtra("id", id);
        DetallePublicacionActivity a = Robolectric.buildActivity(DetallePublicacionActivity.class, i).setup().get();

        assertEquals("Pueblo", ((TextView) a.findViewById(R.id.tv_detalle_titulo)).getText().toString());
        assertEquals("Verano en el pueblo", ((TextView) a.findViewById(R.id.tv_detalle_descripcion)).getText().toString());
        // The key "alegria" is shown as "Alegría".
        assertEquals("Alegría", ((TextView) a.findViewById(R.id.tv_detalle_emocion_badge)).getText().toString());
        assertEquals("Soria", ((TextView) a.findViewById(R.id.tv_detalle_ubicacion)).getText().toString());
    }

    @Test
    public void editarGuardaElTituloYConservaEmocionYCategoria() {
        iniciarSesion("Editar");
        Publicacion p = publicar("Viaje", "tristeza", "pareja");
        // The edit screen is opened with the publication's id as a long under "publicacion_id".
        Intent i = new Intent(contexto, EditarPublicacionActivity.class).putExtra("publicacion_id", (long) p.id);
        EditarPublicacionActivity a = Robolectric.buildActivity(EditarPublicacionActivity.class, i).setup().get();
        EditText titulo = a.findViewById(R.id.etTitulo);
        // The form loads asynchronously; waiting for the title ensures the spinners are set too.
        esperar(() -> titulo.getText().toString().equals("Viaje"));
        // Positions 6 and 2 are the same ones CamaraTest.rellenar chooses for "tristeza" and
        // "pareja".
        assertEquals(6, ((Spinner) a.findViewById(R.id.spinnerEmocion)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinnerTema)).getSelectedItemPosition());

        titulo.setText("Viaje a Lisboa");
        a.findViewById(R.id.btnGuardar).performClick();
        esperar(a::isFinishing);
        Publicacion guardada = detalle(p.id);
        // Only the start is checked because the stored content begins with the title.
        assertTrue(guardada.contenido.startsWith("Viaje a Lisboa"));
        assertEquals("tristeza", guardada.emocion);
        assertEquals("pareja", guardada.categoria);
        // Editing the title must also leave the date at "2024-05-01".
        assertEquals("2024-05-01", guardada.fecha);
    }

    @Test
    public void editarConservaLasFotosQueQuedanYAnadeTodasLasNuevas() {
        iniciarSesion("EditarFotos");
        // Publishes two images, so the editor starts with two items.
        Publicacion p = publicar("Playa", "tristeza", "pareja", png(ROJO), png(Color.BLUE));
        Intent i = new Intent(contexto, EditarPublicacionActivity.class).putExtra("publicacion_id", (long) p.id);
        EditarPublicacionActivity a = Robolectric.buildActivity(EditarPublicacionActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvMultimedia);
        esperar(() -> rv.getAdapter().getItemCount() == 2);
        rv.measure(0, 0);
        // Layout creates the view holders so the delete icon on row 0 can be clicked.
        rv.layout(0, 0, 1080, 400);
        // Removes the first image, leaving the one at index 1.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_media_eliminar).performClick();

        a.findViewById(R.id.cardAnadirMedia).performClick();
        ShadowActivity sa = shadowOf(a);
        Intent selector = sa.getNextStartedActivityForResult().intent;
        ClipData clip = null;
        // Two new content URIs, each served with a PNG of a different colour value.
        for (int n = 0; n < 2; n++) {
            Uri uri = Uri.parse("content://fotos/nueva" + n);
            byte[] bytes = png(Color.GREEN + n);
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            if (clip == null) clip = ClipData.newRawUri("fotos", uri); else clip.addItem(new ClipData.Item(uri));
        }
        Intent datos = new Intent();
        datos.setClipData(clip);
        sa.receiveResult(selector, Activity.RESULT_OK, datos);
        // One kept image plus two new ones gives 3 items.
        esperar(() -> rv.getAdapter().getItemCount() == 3);

        a.findViewById(R.id.btnGuardar).performClick();
        esperar(a::isFinishing);
        Publicacion guardada = detalle(p.id);
        assertEquals(3, guardada.images.size());
        // The kept image, originally second, becomes first, so new photos are appended after the
        // kept ones.
        assertEquals(p.images.get(1).url, guardada.images.get(0).url);
    }
}
