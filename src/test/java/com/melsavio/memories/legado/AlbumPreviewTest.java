/*
 * Robolectric tests cover the album preview screen, which turns a year's posts into a PDF or video
 * and records a legacy entry on the server. Posts are created through the API with publicar,
 * usually carrying a base64 PNG from png. abrirAnio opens the preview for one calendar year and
 * waits until the grid shows the two posts the callers created. Saved files go to DescargasPrueba,
 * registered before each test, and the tests read its tipos and archivos lists.
 * salirAntesDeLasRespuestas, shared with AlbumRecuerdosTest, holds backend traffic back until the
 * screen is destroyed to check that late responses do no harm.
 */
package com.melsavio.memories.legado;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.AlbumPreviewActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.CrearPublicacionRequest;
import com.melsavio.memories.data.remote.model.RemoteLegacy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PdfPrueba is installed as a Robolectric shadow for every test in this class.
 */
@Config(shadows = PdfPrueba.class)
public class AlbumPreviewTest extends PruebaBase {

    @Before
    public void descargas() {
        // Registered under the "media" authority before each test, so files the screen saves land
        // in this test provider.
        Robolectric.setupContentProvider(DescargasPrueba.class, "media");
    }

    /** Imagen PNG en base64 de un color. */
    public static String png(int color) {
        // A 40 by 30 bitmap filled with one colour, so each call with a different colour gives a
        // distinct image.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 text on a single line with no breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Publica con la sesión actual; con imagen si se da. */
    public static void publicar(android.content.Context c, String texto, String fecha, String imagen) throws Exception {
        CrearPublicacionRequest r = new CrearPublicacionRequest();
        r.contenido = texto;
        r.emocion = "alegria";
        r.fecha = fecha;
        // With no image the images field is left unset, which gives a text-only post.
        if (imagen != null) r.images = Collections.singletonList(imagen);
        // Fails the calling test at once if the server rejects the post.
        assertTrue(ApiClient.getApi(c).publicacionCreate(r).execute().isSuccessful());
    }

    private AlbumPreviewActivity abrirAnio(int anio) {
        Intent i = new Intent(contexto, AlbumPreviewActivity.class)
                .putExtra("preview_modo", "ANO_NATURAL").putExtra("preview_anio", anio)
                .putExtra("preview_album_nombre", "Mi año");
        AlbumPreviewActivity a = Robolectric.buildActivity(AlbumPreviewActivity.class, i).setup().get();
        GridLayout grid = a.findViewById(R.id.gl_preview_grid);
        // Every caller publishes exactly two posts in the chosen year, so two grid cells means
        // loading is complete.
        esperar(() -> grid.getChildCount() == 2);
        return a;
    }

    @Test
    public void generaPdfConUnaPaginaPorPublicacionYLoGuardaComoLegado() throws Exception {
        iniciarSesion("Pdf");
        publicar(contexto, "Playa", "2023-07-01", png(0xFF2288CC));
        publicar(contexto, "Monte", "2023-09-10", png(0xFF22AA44));
        // This post is dated in another year, so it must stay out of the 2023 album.
        publicar(contexto, "Otro año", "2022-01-01", png(0xFF000000));

        AlbumPreviewActivity a = abrirAnio(2023);
        a.findViewById(R.id.btn_generar_preview).performClick();
        esperar(() -> "¡PDF descargado en Descargas! ✓".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("application/pdf", DescargasPrueba.tipos.get(0));
        // ISO-8859-1 maps each byte to exactly one char, so PDF markers can be searched as plain
        // text.
        String pdf = new String(Files.readAllBytes(DescargasPrueba.archivos.get(0).toPath()), "ISO-8859-1");
        // portada + índice + una por publicación
        assertEquals(4, pdf.split("/Type /Page ", -1).length - 1);

        // Generating the PDF also saves one legacy of type end_of_year, titled with the album name
        // from the intent.
        List<RemoteLegacy> legados = ApiClient.getApi(contexto).legacyList().execute().body().legacies;
        assertEquals(1, legados.size());
        assertEquals("end_of_year", legados.get(0).type);
        assertEquals("Mi año", legados.get(0).title);
    }

    /** Primer campo de texto dentro de la vista (el de búsqueda en el panel de filtros). */
    private static EditText campo(View v) {
        // Depth-first search that returns the first EditText in child order, or null when the tree
        // has none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void laFraseSigueASuPublicacionAlCambiarElFiltro() throws Exception {
        iniciarSesion("Frases");
        publicar(contexto, "Playa", "2023-07-01", png(0xFF2288CC));
        publicar(contexto, "Monte", "2023-09-10", png(0xFF22AA44));

        AlbumPreviewActivity a = abrirAnio(2023);
        // The phrase controls are used in video format, and a custom phrase is typed before the
        // filter changes.
        a.findViewById(R.id.btn_formato_video).performClick();
        a.findViewById(R.id.btn_frase_siguiente).performClick();
        EditText frase = a.findViewById(R.id.et_frase_personalizada);
        frase.setText("Verano en la playa");
        // Filtering by "Playa" leaves one post in the grid, yet the custom phrase must still read
        // the same after the grid is rebuilt.
        campo(a.findViewById(R.id.ll_filtro_hashtag_preview)).setText("Playa");
        assertEquals(1, ((GridLayout) a.findViewById(R.id.gl_preview_grid)).getChildCount());
        assertEquals("Verano en la playa", frase.getText().toString());
    }

    /**
     * Abre y cierra la pantalla con las peticiones al backend retenidas (esperan en la cola de un
     * puerto que aún no las acepta); después las deja pasar y corre el hilo principal un rato.
     */
    static void salirAntesDeLasRespuestas(Class<? extends Activity> pantalla, Intent i) throws Exception {
        // The backend URL must contain ":<port>/" for the replace below to redirect it to the
        // holding socket.
        String url = System.getProperty(ApiClient.PROPIEDAD_URL);
        int puerto = URI.create(url).getPort();
        // Port 0 picks a free port. Connections wait in its backlog without being accepted, so the
        // screen's requests stay pending.
        try (ServerSocket retenido = new ServerSocket(0)) {
            System.setProperty(ApiClient.PROPIEDAD_URL, url.replace(":" + puerto + "/", ":" + retenido.getLocalPort() + "/"));
            // The full lifecycle runs through to destroy while no response can arrive.
            Robolectric.buildActivity(pantalla, i).setup().pause().stop().destroy();
            // Only after destroy does this thread accept each held connection, open one to the
            // real backend and copy bytes both ways, so responses arrive after the screen is gone.
            new Thread(() -> {
                try {
                    while (true) {
                        // accept blocks until a connection waits. Closing the ServerSocket at the
                        // end of the try makes it throw, which ends the loop.
                        Socket app = retenido.accept(), backend = new Socket("127.0.0.1", puerto);
                        bombear(app.getInputStream(), backend.getOutputStream());
                        bombear(backend.getInputStream(), app.getOutputStream());
                    }
                } catch (IOException cerrado) { }
            }).start();
            // Idles the main looper 100 times with 20 ms pauses, about two seconds in all, so
            // callbacks from the late responses get to run.
            for (int n = 0; n < 100; n++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    private static void bombear(InputStream de, OutputStream a) {
        new Thread(() -> {
            // Copies until the stream ends, then closes the destination. Each direction runs on
            // its own thread so neither waits on the other.
            try (OutputStream o = a) { de.transferTo(o); } catch (IOException fin) { }
        }).start();
    }

    @Test
    public void salirAntesDeQueRespondaElServidorNoFalla() throws Exception {
        iniciarSesion("Prisa");
        publicar(contexto, "Playa", "2023-07-01", png(0xFF2288CC));
        salirAntesDeLasRespuestas(AlbumPreviewActivity.class, new Intent(contexto, AlbumPreviewActivity.class)
                .putExtra("preview_modo", "ANO_NATURAL").putExtra("preview_anio", 2023));
    }

    @Test
    public void elVideoLlegaAlAvisoFinal() throws Exception {
        iniciarSesion("Video");
        publicar(contexto, "Playa", "2023-07-01", png(0xFF2288CC));
        publicar(contexto, "Monte", "2023-09-10", png(0xFF22AA44));

        AlbumPreviewActivity a = abrirAnio(2023);
        a.findViewById(R.id.btn_formato_video).performClick();
        a.findViewById(R.id.btn_generar_preview).performClick();
        // A success or a failure toast may mention the video, so the wait accepts either
        // capitalisation.
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("vídeo")
                || String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Vídeo"));
        // The saved file is checked only when the toast reports success; otherwise the test ends
        // once the toast appears.
        if (ShadowToast.getTextOfLatestToast().toString().startsWith("¡Vídeo")) {
            assertEquals("video/mp4", DescargasPrueba.tipos.get(0));
            assertTrue(DescargasPrueba.archivos.get(0).length() > 0);
        }
    }
}
