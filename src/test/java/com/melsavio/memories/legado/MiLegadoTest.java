/*
 * Tests MiLegadoActivity's cards and heirs dialog. Each of four cards must start
 * AlbumesGuardadosActivity with the matching "modo_guardados" value, and the capsule card must
 * start CapsulaDelTiempoActivity. The heirs card opens a dialog whose two fields are saved in the
 * "MemoryAppPrefs" preferences under keys ending in the logged-in user's email. buscarEditText and
 * recoger collect the dialog's EditTexts in view-tree order.
 */
package com.melsavio.memories.legado;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.AlbumesGuardadosActivity;
import com.melsavio.memories.activities.menu.CapsulaDelTiempoActivity;
import com.melsavio.memories.activities.menu.MiLegadoActivity;
import com.melsavio.memories.data.remote.model.LoginResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MiLegadoTest extends PruebaBase {

    @Test
    public void lasTarjetasAbrenSusModosYLosHerederosSeGuardanPorUsuario() {
        LoginResponse r = iniciarSesion("Legado");
        MiLegadoActivity a = Robolectric.buildActivity(MiLegadoActivity.class).setup().get();

        // The two arrays are index-aligned: card i must open mode i, so card_recuerdos maps to
        // "PERIODO".
        String[] modos = {"ANO_NATURAL", "CUMPLEANOS", "PERIODO", "BIOGRAFIA"};
        int[] tarjetas = {R.id.card_ano_natural, R.id.card_cumpleanos, R.id.card_recuerdos, R.id.card_biografia};
        for (int i = 0; i < tarjetas.length; i++) {
            a.findViewById(tarjetas[i]).performClick();
            // getNextStartedActivity consumes the intent, so each loop iteration sees only the
            // start caused by its own click.
            Intent abierto = shadowOf(a).getNextStartedActivity();
            assertEquals(AlbumesGuardadosActivity.class.getName(), abierto.getComponent().getClassName());
            assertEquals(modos[i], abierto.getStringExtra("modo_guardados"));
        }
        a.findViewById(R.id.card_capsula).performClick();
        assertEquals(CapsulaDelTiempoActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.card_herederos).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 0 and 1 follow depth-first order, so the first field found is taken as the first
        // heir.
        EditText et1 = buscarEditText(d, 0), et2 = buscarEditText(d, 1);
        et1.setText("hija@prueba.es");
        et2.setText("hijo@prueba.es");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work posted by the positive button before the preferences are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        String correo = r.user.email;
        android.content.SharedPreferences prefs = contexto.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE);
        // Keys combine a fixed prefix with the email from the login response, so heirs are stored
        // per user.
        assertEquals("hija@prueba.es", prefs.getString("legado_heredero1_" + correo, null));
        assertEquals("hijo@prueba.es", prefs.getString("legado_heredero2_" + correo, null));
    }

    /** n-ésimo EditText del diálogo. */
    static EditText buscarEditText(AlertDialog d, int n) {
        // The list is rebuilt on every call; an n past the last field throws
        // IndexOutOfBoundsException.
        java.util.List<EditText> lista = new java.util.ArrayList<>();
        recoger(d.getWindow().getDecorView(), lista);
        return lista.get(n);
    }

    /**
     * Preorder walk: a view is added before its children are visited, which fixes the order
     * buscarEditText indexes.
     */
    private static void recoger(android.view.View v, java.util.List<EditText> lista) {
        if (v instanceof EditText) lista.add((EditText) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) recoger(g.getChildAt(i), lista);
        }
    }
}
