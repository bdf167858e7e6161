/*
 * Gives the calendar tests static lookups over view trees built in code. A recursive walk collects
 * the shown views that match a predicate. The helpers on top return the first match by exact text
 * or hint, or the decor view of the latest dialog while it is showing.
 */
package com.melsavio.memories.calendario;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.memories.PruebaBase;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Búsquedas de vistas para las pantallas del calendario, que construyen muchas vistas en código. */
abstract class CalendarioPrueba extends PruebaBase {

    /**
     * Walks pre-order and depth-first, so matches come back parent first and in child order.
     * Children of a hidden group are still visited but fail isShown, which checks every ancestor.
     */
    static List<View> buscar(View raiz, Predicate<View> condicion) {
        List<View> out = new ArrayList<>();
        if (raiz == null) return out;
        if (raiz.isShown() && condicion.test(raiz)) out.add(raiz);
        if (raiz instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) raiz;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(buscar(g.getChildAt(i), condicion));
        }
        return out;
    }

    /** La vista visible cuyo texto es exactamente texto, o null. */
    static TextView conTexto(View raiz, String texto) {
        List<View> l = buscar(raiz, v -> v instanceof TextView && texto.contentEquals(((TextView) v).getText()));
        return l.isEmpty() ? null : (TextView) l.get(0);
    }

    static EditText conPista(View raiz, String pista) {
        List<View> l = buscar(raiz, v -> v instanceof EditText && pista.contentEquals(((EditText) v).getHint()));
        return l.isEmpty() ? null : (EditText) l.get(0);
    }

    static View raizDialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }
}
