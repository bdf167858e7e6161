/*
 * Robolectric tests for CollageEditorActivity, which receives its publications as a JSON array in
 * the "collage_pub_data" extra. The first test checks that download is refused while no photo is
 * placed. It then places the single photo through the picker dialog and exports a PDF, which
 * DescargasPrueba captures and PdfPrueba writes. The second test serves one thumbnail late from a
 * local socket and checks that it does not overwrite a grid cell that was reused for another
 * photo. buscar is the depth-first view search both tests use.
 */
package com.melsavio.memories.legado;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.CollageEditorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PdfPrueba replaces PdfDocument so the export runs on the host JVM; it writes one "/Type /Page "
 * marker per finished page, which the count at the end of the first test relies on.
 */
@Config(shadows = PdfPrueba.class)
public class CollageEditorTest extends PruebaBase {

    @Test
    public void unaPaginaRecibeUnaFotoYSeExportaEnPdf() throws Exception {
        // Registering under the "media" authority routes the activity's MediaStore inserts into
        // DescargasPrueba; its onCreate clears the static lists, so index 0 later refers to this
        // test's export.
        Robolectric.setupContentProvider(DescargasPrueba.class, "media");
        // AlbumPreviewTest.png returns a Base64 PNG string (the second test decodes one with
        // Base64), so the image travels inline in the JSON.
        JSONArray pubs = new JSONArray().put(new JSONObject()
                .put("img", AlbumPreviewTest.png(0xFF2288CC)).put("desc", "Playa").put("emocion", "alegria"));
        CollageEditorActivity a = Robolectric.buildActivity(CollageEditorActivity.class,
                new Intent(contexto, CollageEditorActivity.class).putExtra("collage_pub_data", pubs.toString()))
                .setup().get();
        FrameLayout pagina = a.findViewById(R.id.fl_collage_page);
        // The page is filled asynchronously after setup, so the clicks below wait until it has its
        // first child.
        esperar(() -> pagina.getChildCount() > 0);

        // Sin fotos colocadas no hay PDF
        a.findViewById(R.id.btn_collage_download).performClick();
        assertEquals(a.getString(R.string.collage_error_sin_foto), ShadowToast.getTextOfLatestToast());

        // Moves from the cover to the first page; the exported PDF is later expected to hold the
        // cover plus this page.
        a.findViewById(R.id.btn_collage_next).performClick();
        ViewGroup hoja = (ViewGroup) pagina.getChildAt(0);
        // The sheet's first child is a photo slot; clicking it opens the picker dialog read back
        // on the next line.
        hoja.getChildAt(0).performClick();
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = buscar(selector.getWindow().getDecorView(), GridView.class);
        // A null view is enough here; position 0 selects the only publication in the array.
        grid.performItemClick(null, 0, 0);

        // The sheet is read again from the page, so the check sees the views present after the
        // choice rather than the earlier reference.
        hoja = (ViewGroup) pagina.getChildAt(0);
        assertTrue(buscar(hoja.getChildAt(0), ImageView.class) != null);

        a.findViewById(R.id.btn_collage_download).performClick();
        // The export finishes asynchronously; the success toast marks the point where the
        // provider's file has been written.
        esperar(() -> a.getString(R.string.collage_guardado_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("application/pdf", DescargasPrueba.tipos.get(0));
        // ISO-8859-1 maps each byte to one char, matching the charset PdfPrueba writes, so the
        // text search works on the raw bytes.
        String pdf = new String(Files.readAllBytes(DescargasPrueba.archivos.get(0).toPath()), "ISO-8859-1");
        // With limit -1 trailing empty parts are kept, so parts minus one equals the number of
        // markers, e.g. two markers give three parts, which counts as 2.
        assertEquals(2, pdf.split("/Type /Page ", -1).length - 1); // portada + página
    }

    /**
     * NATIVE graphics mode makes bitmaps decode for real, so getPixel at the end returns actual
     * pixel values.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unaMiniaturaTardiaNoPisaLaCeldaReciclada() throws Exception {
        // la primera foto viene de un puerto que no la sirve hasta el final
        try (ServerSocket lenta = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port; nothing accepts on it until the thread
            // below starts, so the first photo's request stalls.
            JSONArray pubs = new JSONArray()
                    .put(new JSONObject().put("img", "http://127.0.0.1:" + lenta.getLocalPort() + "/roja.png").put("desc", "Roja"))
                    .put(new JSONObject().put("img", AlbumPreviewTest.png(0xFF2288CC)).put("desc", "Azul"));
            CollageEditorActivity a = Robolectric.buildActivity(CollageEditorActivity.class,
                    new Intent(contexto, CollageEditorActivity.class).putExtra("collage_pub_data", pubs.toString()))
                    .setup().get();
            FrameLayout pagina = a.findViewById(R.id.fl_collage_page);
            esperar(() -> pagina.getChildCount() > 0);
            a.findViewById(R.id.btn_collage_next).performClick();
            ((ViewGroup) pagina.getChildAt(0)).getChildAt(0).performClick();
            GridView grid = buscar(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), GridView.class);

            // al desplazarse, la celda de la foto roja se recicla para la azul
            View celda = grid.getAdapter().getView(0, null, grid);
            grid.getAdapter().getView(1, celda, grid);
            ImageView iv = buscar(celda, ImageView.class);
            // The second photo is inline, so the cell gets its drawable without waiting on the
            // stalled request.
            esperar(() -> iv.getDrawable() != null);
            byte[] roja = android.util.Base64.decode(AlbumPreviewTest.png(0xFFCC2222), 0);
            // Only now are requests answered, each with a minimal HTTP/1.0 reply carrying the roja
            // PNG; closing the server socket when the try block ends makes accept throw, and the
            // loop ends.
            new Thread(() -> {
                try {
                    while (true) try (Socket s = lenta.accept()) {
                        // The request is read once into a buffer and ignored; the reply is the
                        // same for any path.
                        s.getInputStream().read(new byte[8192]);
                        s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + roja.length + "\r\n\r\n").getBytes());
                        s.getOutputStream().write(roja);
                    }
                } catch (IOException cerrado) { }
            }).start();
            // 50 rounds of idling plus 20 ms sleeps (about one second) give the late download time
            // to finish and its main-thread callback time to run.
            for (int n = 0; n < 50; n++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The recycled cell must still show the second photo's colour, 0xFF2288CC, not the
            // late roja image.
            assertEquals(0xFF2288CC, ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(0, 0));
        }
    }

    /**
     * Depth-first preorder search that checks v itself first and returns the first match, or null
     * when no view of that type exists.
     */
    static <T extends View> T buscar(View v, Class<T> tipo) {
        if (tipo.isInstance(v)) return tipo.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = buscar(((ViewGroup) v).getChildAt(i), tipo);
                if (t != null) return t;
            }
        }
        return null;
    }
}
