/*
 * Robolectric tests cover the time-capsule screen: creating a capsule with a photo, listing it and
 * deleting it. They also check that deleting a capsule already gone is not reported as a success,
 * and that personal documents are stored locally per account. Capsules are made through the dialog
 * or straight through the API, and capsulas reads the server list to confirm each step. borrarDe
 * needs a laid-out row, so tests wait for RecyclerView children before using it.
 */
package com.melsavio.memories.legado;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.CapsulaDelTiempoActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.CapsulaRequest;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.data.remote.model.RemoteCapsula;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CapsulaDelTiempoTest extends PruebaBase {

    private List<RemoteCapsula> capsulas() throws Exception {
        return ApiClient.getApi(contexto).capsulaList().execute().body();
    }

    private CapsulaDelTiempoActivity abrir() {
        return Robolectric.buildActivity(CapsulaDelTiempoActivity.class).setup().get();
    }

    private static View borrarDe(RecyclerView rv) {
        // getChildAt(0) is the first laid-out row, which exists only once the RecyclerView has
        // drawn at least one item.
        return rv.getChildAt(0).findViewById(R.id.iv_borrar_capsula);
    }

    @Test
    public void capsulaConFotoCreadaListadaYBorrada() throws Exception {
        iniciarSesion("Capsula");
        CapsulaDelTiempoActivity a = abrir();
        RecyclerView rv = a.findViewById(R.id.rv_capsulas);
        // An empty list shows the empty-state text, which also shows that the first load finished.
        esperar(() -> a.findViewById(R.id.tv_vacia_capsulas).getVisibility() == View.VISIBLE);

        a.findViewById(R.id.fab_nueva_capsula).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_titulo_capsula)).setText("Para 2040");
        ((EditText) d.findViewById(R.id.et_texto_capsula)).setText("Hola desde el pasado");
        // Starts an image picker for result, which the test answers below with a file URI.
        d.findViewById(R.id.btn_agregar_foto_capsula).performClick();
        // A real temporary file, so the URI from Uri.fromFile can be opened and read.
        File foto = File.createTempFile("foto", ".png");
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFCC4422);
        b.compress(Bitmap.CompressFormat.PNG, 100, Files.newOutputStream(foto.toPath()));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        // The preview becomes visible once the picked image has been loaded into the dialog.
        assertEquals(View.VISIBLE, d.findViewById(R.id.iv_preview_capsula).getVisibility());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits for both the adapter item and its drawn row, because the row's views are read
        // next.
        esperar(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        assertEquals(a.getString(R.string.capsula_guardada), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.tv_imagenes_capsula).getVisibility());
        RemoteCapsula c = capsulas().get(0);
        assertEquals("Para 2040", c.titulo);
        // The server stores the capsule's images as text that contains an http address.
        assertTrue(c.imagenes.contains("http"));

        borrarDe(rv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(a.getString(R.string.capsula_eliminada), ShadowToast.getTextOfLatestToast());
        assertTrue(capsulas().isEmpty());
    }

    @Test
    public void borrarUnaCapsulaQueYaNoExisteNoSeDaPorBorrada() throws Exception {
        iniciarSesion("Capsula2");
        // Created without images, straight through the API.
        RemoteCapsula c = ApiClient.getApi(contexto).capsulaCreate(new CapsulaRequest("Vieja", "x", null)).execute().body();
        CapsulaDelTiempoActivity a = abrir();
        RecyclerView rv = a.findViewById(R.id.rv_capsulas);
        esperar(() -> rv.getChildCount() == 1);
        // Deleted on the server while the screen still shows its row.
        ApiClient.getApi(contexto).capsulaDelete(c.id).execute();

        borrarDe(rv).performClick();
        // Reset after the confirm dialog opens but before confirming, so any toast seen afterwards
        // comes from the delete attempt.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failed delete must show some message other than the success text.
        assertTrue(!a.getString(R.string.capsula_eliminada).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void losDocumentosPersonalesSeGuardanPorUsuario() {
        // The login response supplies the email used in the preference key.
        LoginResponse r = iniciarSesion("Docs");
        CapsulaDelTiempoActivity a = abrir();
        a.findViewById(R.id.card_documentos_capsula).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        MiLegadoTest.buscarEditText(editor, 0).setText("Mi testamento");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work before the preferences are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The key ends with the account's email, so each user on the device keeps separate
        // documents.
        assertEquals("Mi testamento", contexto.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE)
                .getString("legado_doc_testamento_" + r.user.email, null));
    }
}
