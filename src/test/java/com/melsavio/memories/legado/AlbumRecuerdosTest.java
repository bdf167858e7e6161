/*
 * Robolectric tests open the current-year memories album. One checks which posts and diary entries
 * the album shows and that its download button opens the preview in the same mode. The other
 * leaves the screen before the backend answers, using AlbumPreviewTest's helper. Posts come from
 * AlbumPreviewTest.publicar and the diary entry from the API.
 */
package com.melsavio.memories.legado;

import android.content.Intent;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.AlbumPreviewActivity;
import com.melsavio.memories.activities.menu.AlbumRecuerdosActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.DiaryRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AlbumRecuerdosTest extends PruebaBase {

    @Test
    public void elAlbumDelAnioMuestraSusFotosYElDiarioConFecha() throws Exception {
        iniciarSesion("Anual");
        // Uses the current year because the diary entry below carries no date and is expected
        // under today's.
        int anio = Calendar.getInstance().get(Calendar.YEAR);
        AlbumPreviewTest.publicar(contexto, "Con foto", anio + "-01-15", AlbumPreviewTest.png(0xFF2288CC));
        AlbumPreviewTest.publicar(contexto, "Otra foto", anio + "-02-20", AlbumPreviewTest.png(0xFF22AA44));
        AlbumPreviewTest.publicar(contexto, "Sin foto", anio + "-03-01", null);
        // Of the four posts, only the two with a photo in this year should fill the grid. The
        // text-only post and last year's post are left out.
        AlbumPreviewTest.publicar(contexto, "Año anterior", (anio - 1) + "-06-01", AlbumPreviewTest.png(0xFF000000));
        ApiClient.getApi(contexto).diaryCreate(new DiaryRequest("Hoy escribí en el diario", "alegria")).execute();

        AlbumRecuerdosActivity a = Robolectric.buildActivity(AlbumRecuerdosActivity.class,
                new Intent(contexto, AlbumRecuerdosActivity.class)
                        .putExtra("modo_album", "ANO_NATURAL").putExtra("album_anio", anio))
                .setup().get();
        GridLayout fotos = a.findViewById(R.id.gl_fotos_album);
        // Waits for the first cell, then requires exactly two. The diary list is checked right
        // after without waiting again.
        esperar(() -> fotos.getChildCount() > 0);
        assertEquals(2, fotos.getChildCount());

        LinearLayout diarios = a.findViewById(R.id.ll_diarios_album);
        assertEquals(1, diarios.getChildCount());
        TextView linea1 = diarios.getChildAt(0).findViewById(android.R.id.text1);
        // The diary row's first line must be today's date in dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), linea1.getText().toString());

        // The download button opens the preview and passes the ANO_NATURAL mode under the
        // preview_modo key.
        a.findViewById(R.id.fab_descargar_album).performClick();
        Intent previa = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumPreviewActivity.class.getName(), previa.getComponent().getClassName());
        assertEquals("ANO_NATURAL", previa.getStringExtra("preview_modo"));
    }

    @Test
    public void salirAntesDeQueRespondaElServidorNoFalla() throws Exception {
        iniciarSesion("Prisa");
        int anio = Calendar.getInstance().get(Calendar.YEAR);
        AlbumPreviewTest.publicar(contexto, "Con foto", anio + "-01-15", AlbumPreviewTest.png(0xFF2288CC));
        AlbumPreviewTest.salirAntesDeLasRespuestas(AlbumRecuerdosActivity.class, new Intent(contexto, AlbumRecuerdosActivity.class)
                .putExtra("modo_album", "ANO_NATURAL").putExtra("album_anio", anio));
    }
}
