package com.melsavio.memories.activities.menu;

import android.app.Activity;
import android.view.ViewGroup;

// SKELETON (compile only): to be replaced by the real implementation (issue 7).
public class FechasDestacadasSeccion {

    public FechasDestacadasSeccion(Activity activity, ViewGroup contenedor, String correo) {
    }

    public void render() {
    }
}
