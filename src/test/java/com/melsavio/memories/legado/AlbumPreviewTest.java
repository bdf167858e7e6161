package com.melsavio.memories.legado;

import android.content.Intent;
import android.graphics.Bitmap;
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
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = PdfPrueba.class)
public class AlbumPreviewTest extends PruebaBase {

    @Before
    public void descargas() {
        Robolectric.setupContentProvider(DescargasPrueba.class, "media");
    }

    /** Imagen PNG en base64 de un color. */
    public static String png(int color) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Publica con la sesión actual; con imagen si se da. */
    public static void publicar(android.content.Context c, String texto, String fecha, String imagen) throws Exception {
        CrearPublicacionRequest r = new CrearPublicacionRequest();
        r.contenido = texto;
        r.emocion = "alegria";
        r.fecha = fecha;
        if (imagen != null) r.images = Collections.singletonList(imagen);
        assertTrue(ApiClient.getApi(c).publicacionCreate(r).execute().isSuccessful());
    }

    private AlbumPreviewActivity abrirAnio(int anio) {
        Intent i = new Intent(contexto, AlbumPreviewActivity.class)
                .putExtra("preview_modo", "ANO_NATURAL").putExtra("preview_anio", anio)
                .putExtra("preview_album_nombre", "Mi año");
        AlbumPreviewActivity a = Robolectric.buildActivity(AlbumPreviewActivity.class, i).setup().get();
        GridLayout grid = a.findViewById(R.id.gl_preview_grid);
        esperar(() -> grid.getChildCount() == 2);
        return a;
    }

    @Test
    public void generaPdfConUnaPaginaPorPublicacionYLoGuardaComoLegado() throws Exception {
        iniciarSesion("Pdf");
        publicar(contexto, "Playa", "2023-07-01", png(0xFF2288CC));
        publicar(contexto, "Monte", "2023-09-10", png(0xFF22AA44));
        publicar(contexto, "Otro año", "2022-01-01", png(0xFF000000));

        AlbumPreviewActivity a = abrirAnio(2023);
        a.findViewById(R.id.btn_generar_preview).performClick();
        esperar(() -> "¡PDF descargado en Descargas! ✓".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("application/pdf", DescargasPrueba.tipos.get(0));
        String pdf = new String(Files.readAllBytes(DescargasPrueba.archivos.get(0).toPath()), "ISO-8859-1");
        // portada + índice + una por publicación
        assertEquals(4, pdf.split("/Type /Page ", -1).length - 1);

        List<RemoteLegacy> legados = ApiClient.getApi(contexto).legacyList().execute().body().legacies;
        assertEquals(1, legados.size());
        assertEquals("end_of_year", legados.get(0).type);
        assertEquals("Mi año", legados.get(0).title);
    }

    /** Primer campo de texto dentro de la vista (el de búsqueda en el panel de filtros). */
    private static EditText campo(View v) {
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
        a.findViewById(R.id.btn_formato_video).performClick();
        a.findViewById(R.id.btn_frase_siguiente).performClick();
        EditText frase = a.findViewById(R.id.et_frase_personalizada);
        frase.setText("Verano en la playa");
        campo(a.findViewById(R.id.ll_filtro_hashtag_preview)).setText("Playa");
        assertEquals(1, ((GridLayout) a.findViewById(R.id.gl_preview_grid)).getChildCount());
        assertEquals("Verano en la playa", frase.getText().toString());
    }

    @Test
    public void elVideoLlegaAlAvisoFinal() throws Exception {
        iniciarSesion("Video");
        publicar(contexto, "Playa", "2023-07-01", png(0xFF2288CC));
        publicar(contexto, "Monte", "2023-09-10", png(0xFF22AA44));

        AlbumPreviewActivity a = abrirAnio(2023);
        a.findViewById(R.id.btn_formato_video).performClick();
        a.findViewById(R.id.btn_generar_preview).performClick();
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("vídeo")
                || String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Vídeo"));
        if (ShadowToast.getTextOfLatestToast().toString().startsWith("¡Vídeo")) {
            assertEquals("video/mp4", DescargasPrueba.tipos.get(0));
            assertTrue(DescargasPrueba.archivos.get(0).length() > 0);
        }
    }
}
