/*
 * Robolectric tests cover the saved-albums list, which shows legacy records from the server
 * filtered by the intent's mode and lets the user rename, reopen and delete them. Records are
 * created straight through ApiService, and the activity is built in ANO_NATURAL mode. Views are
 * reached by child index: a card's first child holds the info group at index 1 and the button row
 * at index 2, where button 1 edits and button 2 deletes. legados reads the server's current list
 * to confirm each change.
 */
package com.melsavio.memories.legado;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.AlbumPreviewActivity;
import com.melsavio.memories.activities.menu.AlbumRecuerdosActivity;
import com.melsavio.memories.activities.menu.AlbumesGuardadosActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.ApiService;
import com.melsavio.memories.data.remote.model.LegacyRequest;
import com.melsavio.memories.data.remote.model.RemoteLegacy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumesGuardadosTest extends PruebaBase {

    /**
     * Reads the full list from the server, whatever the screen shows.
     */
    private List<RemoteLegacy> legados() throws Exception {
        return ApiClient.getApi(contexto).legacyList().execute().body().legacies;
    }

    @Test
    public void historiaListadaRenombradaReabiertaYBorrada() throws Exception {
        iniciarSesion("Historias");
        ApiService api = ApiClient.getApi(contexto);
        api.legacySave(new LegacyRequest("end_of_year", "Mi 2023", "2023-01-01", "2023-12-31")).execute();
        // A birthday record is saved too, yet in ANO_NATURAL mode the list must show only the
        // end_of_year record.
        api.legacySave(new LegacyRequest("birthday", "Cumple", "2023-05-10", "2024-05-09")).execute();

        AlbumesGuardadosActivity a = Robolectric.buildActivity(AlbumesGuardadosActivity.class,
                new Intent(contexto, AlbumesGuardadosActivity.class).putExtra("modo_guardados", "ANO_NATURAL"))
                .setup().get();
        LinearLayout lista = a.findViewById(R.id.ll_lista_albumes);
        esperar(() -> lista.getChildCount() == 1);
        ViewGroup botones = (ViewGroup) ((ViewGroup) ((ViewGroup) lista.getChildAt(0)).getChildAt(0)).getChildAt(2);

        // Renombrar: editar → primera opción → nuevo título
        botones.getChildAt(1).performClick();
        // The edit button opens a menu dialog, and item 0 opens a second dialog holding the title
        // field.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        AlertDialog renombrar = (AlertDialog) ShadowDialog.getLatestDialog();
        MiLegadoTest.buscarEditText(renombrar, 0).setText("Nuestro 2023");
        renombrar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the single card shows the new title, which means the rename response was
        // handled.
        esperar(() -> {
            View c = lista.getChildCount() == 1 ? lista.getChildAt(0) : null;
            return c != null && "Nuestro 2023".equals(texto(c));
        });
        // Renaming changes a title but keeps both records on the server.
        assertEquals(2, legados().size());

        // Reabrir: la tarjeta lleva a la vista previa de ese año; "nueva" al constructor
        lista.getChildAt(0).performClick();
        Intent abierto = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumPreviewActivity.class.getName(), abierto.getComponent().getClassName());
        // The card passes the year of its start date, 2023, to the preview.
        assertEquals(2023, abierto.getIntExtra("preview_anio", 0));
        a.findViewById(R.id.btn_nuevo_album).performClick();
        abierto = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumRecuerdosActivity.class.getName(), abierto.getComponent().getClassName());
        assertEquals("ANO_NATURAL", abierto.getStringExtra("modo_album"));

        // Borrar
        botones = (ViewGroup) ((ViewGroup) ((ViewGroup) lista.getChildAt(0)).getChildAt(0)).getChildAt(2);
        botones.getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the only ANO_NATURAL record gone the empty state shows, and the server keeps just
        // the birthday record.
        esperar(() -> a.findViewById(R.id.ll_vacio_guardados).getVisibility() == View.VISIBLE);
        List<RemoteLegacy> quedan = legados();
        assertEquals(1, quedan.size());
        assertTrue("birthday".equals(quedan.get(0).type));
    }

    @Test
    public void renombrarOBorrarRechazadoPorElServidorAvisaDelError() throws Exception {
        iniciarSesion("Rechazos");
        ApiService api = ApiClient.getApi(contexto);
        api.legacySave(new LegacyRequest("end_of_year", "Mi 2023", "2023-01-01", "2023-12-31")).execute();
        AlbumesGuardadosActivity a = Robolectric.buildActivity(AlbumesGuardadosActivity.class,
                new Intent(contexto, AlbumesGuardadosActivity.class).putExtra("modo_guardados", "ANO_NATURAL"))
                .setup().get();
        LinearLayout lista = a.findViewById(R.id.ll_lista_albumes);
        esperar(() -> lista.getChildCount() == 1);
        // Both rejected operations must show this generic error text.
        String error = a.getString(R.string.error_generico);

        // un título de más de 255 caracteres: el servidor responde 422
        ((ViewGroup) ((ViewGroup) ((ViewGroup) lista.getChildAt(0)).getChildAt(0)).getChildAt(2)).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AlertDialog renombrar = (AlertDialog) ShadowDialog.getLatestDialog();
        // new char[300] holds 300 '\0' chars, each replaced by 'a', giving a 300-letter title.
        MiLegadoTest.buscarEditText(renombrar, 0).setText(new String(new char[300]).replace('\0', 'a'));
        renombrar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // After the rejection the stored title is unchanged.
        assertEquals("Mi 2023", legados().get(0).title);

        // borrada ya en el servidor: responde 404
        ShadowToast.reset();
        api.legacyDelete(legados().get(0).id).execute();
        // The record is removed on the server only. The screen is not refreshed, so its card stays
        // and the delete below targets a missing record.
        esperar(() -> lista.getChildCount() == 1);
        ((ViewGroup) ((ViewGroup) ((ViewGroup) lista.getChildAt(0)).getChildAt(0)).getChildAt(2)).getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    /** Título de una tarjeta de historia. */
    private static String texto(View tarjeta) {
        // Same path as the button row but at index 1 of the card's first child; its first child is
        // the title TextView.
        ViewGroup info = (ViewGroup) ((ViewGroup) ((ViewGroup) tarjeta).getChildAt(0)).getChildAt(1);
        return ((TextView) info.getChildAt(0)).getText().toString();
    }
}
