/*
 * Tests the profile screen against data created through the API client under different signed-in
 * users. The first test has one user publish. It then switches to a second user, who publishes and
 * also comments on and favourites the first user's post. It waits until the header and all three
 * lists have loaded, then checks tab switching and row texts. The second test writes a diary page
 * through the screen's form and verifies it via diaryList and the detail intent. It then reopens
 * the profile with abrir_editar_diario_id, edits that page and confirms no second page was
 * created.
 */
package com.melsavio.memories.perfil;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.DetalleDiarioActivity;
import com.melsavio.memories.activities.menu.PerfilActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.ApiService;
import com.melsavio.memories.data.remote.model.ComentarioRequest;
import com.melsavio.memories.data.remote.model.CrearPublicacionRequest;
import com.melsavio.memories.data.remote.model.Diary;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.ReaccionRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PerfilTest extends PruebaBase {

    /**
     * Posts as whichever user was signed in last; the first line of the content is what list rows
     * show as the title, as the tvTitulo checks rely on. The body is returned as is and may be
     * null.
     */
    private Publicacion publicar(String contenido) throws Exception {
        CrearPublicacionRequest req = new CrearPublicacionRequest();
        req.contenido = contenido;
        req.emocion = "alegria";
        req.fecha = "2024-05-01";
        req.visibility = "public";
        return ApiClient.getApi(contexto).publicacionCreate(req).execute().body();
    }

    /**
     * Returns zero while the list has no adapter, so the wait below can poll before loading has
     * finished.
     */
    private static int filas(PerfilActivity a, int rv) {
        RecyclerView.Adapter<?> ad = ((RecyclerView) a.findViewById(rv)).getAdapter();
        return ad == null ? 0 : ad.getItemCount();
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /** Cabecera de miperfil; mis publicaciones (solo las mías), mis comentarios y mis favoritos. */
    @Test
    public void muestraUsuarioPublicacionesComentariosYFavoritos() throws Exception {
        iniciarSesion("Beto");
        // Created first and kept, so the second user can comment on this post and mark it as a
        // favourite.
        Publicacion ajena = publicar("Paseo de Beto\nPor el río");
        iniciarSesion("Ana");
        publicar("Mi cumpleaños\nCon la familia");
        ApiService api = ApiClient.getApi(contexto);
        // Both the comment and the favourite target the other user's post, so those tabs are
        // expected to show that post's title.
        api.comentarioCreate(new ComentarioRequest("Qué bonito", ajena.id)).execute();
        api.favoritoMarcar(new ReaccionRequest(ajena.id, "alegria")).execute();

        PerfilActivity a = Robolectric.buildActivity(PerfilActivity.class).setup().visible().get();
        TextView nombre = a.findViewById(R.id.tv_nombre_completo_cabecera);
        // Waits for all four conditions together because the header and each list load separately;
        // exactly one own post shows the other user's post is filtered out.
        esperar(() -> nombre.getText().toString().equals("Ana Prueba")
                && filas(a, R.id.rv_mis_publicaciones) == 1
                && filas(a, R.id.rv_mis_comentarios) == 1 && filas(a, R.id.rv_favoritos) == 1);

        RecyclerView pubs = a.findViewById(R.id.rv_mis_publicaciones);
        assertEquals("Mi cumpleaños", texto(pubs.getChildAt(0), R.id.tvTitulo));

        a.findViewById(R.id.tv_pestana_comentarios).performClick();
        RecyclerView comentarios = a.findViewById(R.id.rv_mis_comentarios);
        assertEquals(View.VISIBLE, comentarios.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_mis_publicaciones_wrapper).getVisibility());
        // The list sat in a tab that was hidden until now, so its rows may not be laid out;
        // measuring and laying it out by hand in a 1000×2000 box creates the row views that
        // getChildAt reads.
        comentarios.measure(0, 0);
        comentarios.layout(0, 0, 1000, 2000);
        assertEquals("Qué bonito", texto(comentarios.getChildAt(0), R.id.tv_comentario_texto));
        // tv_comentario_usuario holds the commented post's title here, not the commenter's name.
        assertEquals("Paseo de Beto", texto(comentarios.getChildAt(0), R.id.tv_comentario_usuario));

        a.findViewById(R.id.tv_pestana_favoritos).performClick();
        RecyclerView favs = a.findViewById(R.id.rv_favoritos);
        favs.measure(0, 0);
        favs.layout(0, 0, 1000, 2000);
        assertEquals("Paseo de Beto", texto(favs.getChildAt(0), R.id.tvTitulo));
    }

    /** Se escribe una página del diario; después "abrir_editar_diario_id" la abre y se edita la misma. */
    @Test
    public void escribeYEditaUnaPaginaDelDiario() throws Exception {
        iniciarSesion("Dora");
        ApiService api = ApiClient.getApi(contexto);
        PerfilActivity a = Robolectric.buildActivity(PerfilActivity.class).setup().visible().get();
        a.findViewById(R.id.tv_pestana_timeline).performClick();
        a.findViewById(R.id.btn_nueva_pagina_diario).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.sv_escribir_diario).getVisibility());
        ((EditText) a.findViewById(R.id.et_titulo_diario)).setText("Un martes");
        ((EditText) a.findViewById(R.id.et_texto_diario)).setText("Llovió todo el día");
        ((Spinner) a.findViewById(R.id.sp_emocion_diario)).setSelection(5);
        // The spinner was set to position 5 above; the save is expected to store that position as
        // the emotion tristeza.
        a.findViewById(R.id.btn_guardar_diario).performClick();
        // One row in the diary list marks a finished save; the hidden form is checked right after.
        esperar(() -> filas(a, R.id.rv_mi_diario) == 1);
        assertEquals(View.GONE, a.findViewById(R.id.sv_escribir_diario).getVisibility());
        // Reading through the API confirms what was stored, not just what the screen shows.
        Diary d = api.diaryList().execute().body().get(0);
        assertEquals("tristeza", d.emocion);

        // El detalle se abre con la clave de comentarios del muro y del calendario: id + 1000000
        RecyclerView diario = a.findViewById(R.id.rv_mi_diario);
        diario.measure(0, 0);
        diario.layout(0, 0, 1000, 2000);
        diario.getChildAt(0).findViewById(R.id.cv_contenedor_diario).performClick();
        Intent detalle = shadowOf(a).getNextStartedActivity();
        assertEquals(DetalleDiarioActivity.class.getName(), detalle.getComponent().getClassName());
        // For example, diary id 7 must arrive as 1000007 in the long extra; the -1 default would
        // show the extra is missing.
        assertEquals(d.id + 1000000L, detalle.getLongExtra("id", -1));

        // The id is put as a long, which is the type the screen reads this extra as; it should
        // open the editor already filled with that page.
        Intent i = new Intent(contexto, PerfilActivity.class).putExtra("abrir_editar_diario_id", (long) d.id);
        PerfilActivity b = Robolectric.buildActivity(PerfilActivity.class, i).setup().visible().get();
        EditText titulo = b.findViewById(R.id.et_titulo_diario);
        // The form is filled after loading, so the test waits for the title first, then checks
        // that the spinner came back at position 5.
        esperar(() -> titulo.getText().toString().equals("Un martes"));
        assertEquals(View.VISIBLE, b.findViewById(R.id.sv_escribir_diario).getVisibility());
        assertEquals(5, ((Spinner) b.findViewById(R.id.sp_emocion_diario)).getSelectedItemPosition());
        ((EditText) b.findViewById(R.id.et_texto_diario)).setText("Llovió, pero salió el sol");
        b.findViewById(R.id.btn_guardar_diario).performClick();
        esperar(() -> b.findViewById(R.id.sv_escribir_diario).getVisibility() == View.GONE);

        List<Diary> diarios = api.diaryList().execute().body();
        // Still one page with the same id, so the second save updated it instead of creating
        // another; the content starts with the title, showing that title and text are stored
        // together.
        assertEquals(1, diarios.size());
        assertEquals(d.id, diarios.get(0).id);
        assertTrue(diarios.get(0).content.contains("salió el sol"));
        assertTrue(diarios.get(0).content.startsWith("Un martes"));
    }
}
