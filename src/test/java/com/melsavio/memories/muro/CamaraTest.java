/*
 * Tests creating a publication in CamaraActivity against the wall backend that PruebaMuro
 * provides. rellenar fills title, description, emotion and theme. It then optionally answers the
 * system picker with n content URIs whose PNG bytes are served by the content resolver, waiting
 * until the media list shows them all. The tests check the stored publication's photos, emotion,
 * category and preset date, that an empty title blocks publishing, and the daily character
 * counter. The last test sets up two accepted friends over the API and drives the friends dialog
 * through dialogoAmigos.
 */
package com.melsavio.memories.muro;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.menu.CamaraActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.data.remote.model.PeticionRequest;
import com.melsavio.memories.data.remote.model.Publicacion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crear una publicación (trabajo 8). */
public class CamaraTest extends PruebaMuro {

    /**
     * setup() runs the activity through create, start and resume with the given intent.
     */
    private CamaraActivity abrir(Intent intent) {
        return Robolectric.buildActivity(CamaraActivity.class, intent).setup().get();
    }

    /** Rellena el formulario y elige n fotos con el selector del sistema. */
    private void rellenar(CamaraActivity a, String titulo, int fotos) {
        ((EditText) a.findViewById(R.id.etTitulo)).setText(titulo);
        ((EditText) a.findViewById(R.id.etDescripcion)).setText("Un día de sol");
        ((Spinner) a.findViewById(R.id.spinnerEmocion)).setSelection(6);   // Tristeza
        ((Spinner) a.findViewById(R.id.spinnerTema)).setSelection(2);      // Pareja
        // With zero photos the form is filled but the picker is never opened.
        if (fotos == 0) return;
        a.findViewById(R.id.cardAnadirMedia).performClick();
        ShadowActivity sa = shadowOf(a);
        // The picker's request is needed so receiveResult can route the result back to the
        // activity's pending request.
        Intent selector = sa.getNextStartedActivityForResult().intent;
        ClipData clip = null;
        for (int i = 0; i < fotos; i++) {
            // Each URI's supplier returns a fresh stream per read, so the image can be read more
            // than once.
            Uri uri = Uri.parse("content://fotos/" + i);
            // ROJO + i gives each photo a different colour, so the images are distinct.
            byte[] bytes = png(ROJO + i);
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            // The first URI creates the ClipData and later ones are added, like a multiple
            // selection.
            if (clip == null) clip = ClipData.newRawUri("fotos", uri); else clip.addItem(new ClipData.Item(uri));
        }
        Intent datos = new Intent();
        datos.setClipData(clip);
        sa.receiveResult(selector, Activity.RESULT_OK, datos);
        // Waits until the media list holds exactly the number of chosen photos, so publishing sees
        // them all.
        esperar(() -> ((RecyclerView) a.findViewById(R.id.rvMultimedia)).getAdapter().getItemCount() == fotos);
    }

    @Test
    public void publicaConDosFotosYApareceEnElMuro() {
        iniciarSesion("Fotos");
        CamaraActivity a = abrir(new Intent(contexto, CamaraActivity.class));
        rellenar(a, "Excursión", 2);

        a.findViewById(R.id.btnPublicar).performClick();
        // The activity finishes only after the publication is sent, so the wall is read
        // afterwards.
        esperar(a::isFinishing);
        Publicacion p = muro().get(0);
        assertEquals(2, p.images.size());
        // Spinner positions 6 and 2 must be stored as the lowercase keys "tristeza" and "pareja".
        assertEquals("tristeza", p.emocion);
        assertEquals("pareja", p.categoria);
        // The picker intent has no component, so intents are skipped until the first explicit one,
        // which must be MainActivity.
        Intent siguiente = shadowOf(a).getNextStartedActivity();
        while (siguiente.getComponent() == null) siguiente = shadowOf(a).getNextStartedActivity(); // el selector
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = m.findViewById(R.id.rvPublicaciones);
        esperar(() -> rv.getAdapter().getItemCount() == 1);
        // Measuring and laying out creates the view holders; before that
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        TextView contador = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_contador_imagenes_post);
        // With two images the card's counter starts at the first one.
        assertEquals("1 / 2", contador.getText().toString());
    }

    @Test
    public void desdeUnDiaDelCalendarioLlevaEsaFecha() {
        iniciarSesion("Calendario");
        // "fecha_preset" carries a calendar day, which must become the publication's fecha.
        Intent i = new Intent(contexto, CamaraActivity.class).putExtra("fecha_preset", "2023-03-14");
        CamaraActivity a = abrir(i);
        rellenar(a, "Aniversario", 1);

        a.findViewById(R.id.btnPublicar).performClick();
        esperar(() -> !muro().isEmpty());
        assertEquals("2023-03-14", muro().get(0).fecha);
    }

    @Test
    public void sinTituloNoSePublica() {
        iniciarSesion("SinTitulo");
        CamaraActivity a = abrir(new Intent(contexto, CamaraActivity.class));
        // Empty title with one photo, so the title is the only missing field.
        rellenar(a, "", 1);

        a.findViewById(R.id.btnPublicar).performClick();
        EditText titulo = a.findViewById(R.id.etTitulo);
        // Rejection shows an error on the field, stores nothing and keeps the activity open.
        assertNotNull(titulo.getError());
        List<Publicacion> muro = muro();
        assertTrue(muro.isEmpty());
        assertTrue(!a.isFinishing());
    }

    @Test
    public void publicarSumaLaDescripcionALosCaracteresDeHoy() {
        iniciarSesion("Caracteres");
        CamaraActivity a = abrir(new Intent(contexto, CamaraActivity.class));
        rellenar(a, "Playa", 1);
        a.findViewById(R.id.btnPublicar).performClick();
        esperar(a::isFinishing);

        CamaraActivity otra = abrir(new Intent(contexto, CamaraActivity.class));
        TextView contador = otra.findViewById(R.id.tv_contador_caracteres);
        // 13 is the length of "Un día de sol" (í counts as one char), read by a new activity after
        // publishing.
        assertEquals("13 / 25000 caracteres hoy", contador.getText().toString());   // "Un día de sol"
    }

    /** Abre el diálogo de amigos, marca o desmarca esas filas y lo cierra con ese botón. */
    private void dialogoAmigos(CamaraActivity a, int boton, int... filas) {
        // Remembers the current dialog so the wait below only ends once a new one has been shown.
        Object antes = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.btnSeleccionarAmigos).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != antes);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        // Each click toggles that row's check; getChildAt(f) needs the row to exist in the list.
        for (int f : filas) lv.performItemClick(lv.getChildAt(f), f, f);
        d.getButton(boton).performClick();
        // Idling one second lets the screen redraw after the dialog closes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // dibuja la pantalla
    }

    @Test
    public void cancelarElDialogoDeAmigosRefrescaLaListaYQuitarElUltimoNoFalla() throws Exception {
        // Bea and Cris each send Ana a request, and Ana, acting as herself again, accepts the
        // first entry in her received list, making two friends.
        LoginResponse yo = registrar("Ana");
        for (String nombre : new String[]{"Bea", "Cris"}) {
            comoUsuario(registrar(nombre));
            ApiClient.getApi(contexto).peticionEnviar(new PeticionRequest(yo.user.id)).execute();
            comoUsuario(yo);
            int id = ApiClient.getApi(contexto).peticionList("recibidas").execute().body().get(0).id;
            ApiClient.getApi(contexto).peticionAceptar(id).execute();
        }
        CamaraActivity a = abrir(new Intent(contexto, CamaraActivity.class));
        // The friends section is shown directly instead of picking the privacy option that reveals
        // it.
        a.findViewById(R.id.llSeccionAmigos).setVisibility(View.VISIBLE);   // privacidad "Amigos elegidos"
        // Checks rows 0 and 1 (Bea and Cris) and confirms, selecting both.
        dialogoAmigos(a, DialogInterface.BUTTON_POSITIVE, 0, 1);
        dialogoAmigos(a, DialogInterface.BUTTON_NEGATIVE, 1);   // desmarca a Cris y cancela

        RecyclerView rv = a.findViewById(R.id.rvAmigosSeleccionados);
        rv.getChildAt(rv.getChildCount() - 1).findViewById(R.id.iv_eliminar_amigo_seleccionado).performClick();
        // Zero after one removal means the list held one friend after the cancelled dialog, so the
        // unchecked row is already dropped.
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
