/*
 * Opens the diary detail screen with a diary's extras and walks its comment flow. An empty send is
 * refused with a toast. A sent comment is stored under the diary's comment key, clears the input
 * and appears in the list. Six comments split the list into pages that end on a short last page.
 */
package com.melsavio.memories.calendario;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.DetalleDiarioActivity;
import com.melsavio.memories.database.GestorBaseDatos;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 15: detalle de una entrada del diario con sus comentarios locales. */
public class DetalleDiarioTest extends CalendarioPrueba {

    @Test
    public void unComentarioSeGuardaBajoLaClaveDelDiarioYSeLista() {
        contexto.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE).edit()
                .putString("correo_usuario", "leo@prueba.es").commit();
        // Clave de comentarios de un diario: su id + 1000000 (igual desde el muro y el calendario)
        long clave = 7 + 1000000L;
        Intent i = new Intent(contexto, DetalleDiarioActivity.class)
                .putExtra("id", clave).putExtra("titulo", "Un buen día").putExtra("texto", "Hoy fuimos al mar")
                .putExtra("emocion", "ALEGRÍA").putExtra("fecha", "03/05/2025");
        DetalleDiarioActivity a = Robolectric.buildActivity(DetalleDiarioActivity.class, i).setup().get();
        assertEquals("Un buen día", ((TextView) a.findViewById(R.id.tv_detalle_titulo)).getText().toString());
        // No image extra is passed, so the image card is expected to be hidden.
        assertEquals(View.GONE, a.findViewById(R.id.cv_imagen_diario).getVisibility());

        a.findViewById(R.id.btn_enviar_comentario).performClick();
        assertEquals("Escribe un comentario primero", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_nuevo_comentario)).setText("¡Qué bonito!");
        a.findViewById(R.id.btn_enviar_comentario).performClick();
        assertEquals(1, new GestorBaseDatos(a).obtenerComentarios(clave).size());
        assertEquals("", ((EditText) a.findViewById(R.id.et_nuevo_comentario)).getText().toString());
        RecyclerView rv = a.findViewById(R.id.rv_comentarios);
        // Idling the main looper lets pending layout run, so the new row exists as a child view
        // before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, buscar(rv, v -> v.getId() == R.id.tv_comentario_texto
                && "¡Qué bonito!".contentEquals(((TextView) v).getText())).size());

        // Seis comentarios: la paginación aparece y muestra la última página
        for (int n = 2; n <= 6; n++) {
            ((EditText) a.findViewById(R.id.et_nuevo_comentario)).setText("Comentario " + n);
            a.findViewById(R.id.btn_enviar_comentario).performClick();
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_paginacion).getVisibility());
        assertEquals("2 / 2", ((TextView) a.findViewById(R.id.tv_pag_info)).getText().toString());
        // Two pages with one row on the last fits five comments per page (6 = 5 + 1), and the
        // screen lands on page 2.
        assertEquals(1, rv.getAdapter().getItemCount());
    }
}
