package com.melsavio.memories.legado;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = PdfPrueba.class)
public class CollageEditorTest extends PruebaBase {

    @Test
    public void unaPaginaRecibeUnaFotoYSeExportaEnPdf() throws Exception {
        Robolectric.setupContentProvider(DescargasPrueba.class, "media");
        JSONArray pubs = new JSONArray().put(new JSONObject()
                .put("img", AlbumPreviewTest.png(0xFF2288CC)).put("desc", "Playa").put("emocion", "alegria"));
        CollageEditorActivity a = Robolectric.buildActivity(CollageEditorActivity.class,
                new Intent(contexto, CollageEditorActivity.class).putExtra("collage_pub_data", pubs.toString()))
                .setup().get();
        FrameLayout pagina = a.findViewById(R.id.fl_collage_page);
        esperar(() -> pagina.getChildCount() > 0);

        // Sin fotos colocadas no hay PDF
        a.findViewById(R.id.btn_collage_download).performClick();
        assertEquals(a.getString(R.string.collage_error_sin_foto), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btn_collage_next).performClick();
        ViewGroup hoja = (ViewGroup) pagina.getChildAt(0);
        hoja.getChildAt(0).performClick();
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = buscar(selector.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, 0, 0);

        hoja = (ViewGroup) pagina.getChildAt(0);
        assertTrue(buscar(hoja.getChildAt(0), ImageView.class) != null);

        a.findViewById(R.id.btn_collage_download).performClick();
        esperar(() -> a.getString(R.string.collage_guardado_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("application/pdf", DescargasPrueba.tipos.get(0));
        String pdf = new String(Files.readAllBytes(DescargasPrueba.archivos.get(0).toPath()), "ISO-8859-1");
        assertEquals(2, pdf.split("/Type /Page ", -1).length - 1); // portada + página
    }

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
