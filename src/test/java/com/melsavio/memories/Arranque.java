package com.melsavio.memories;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melsavio.memories.activities.credenciales.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Arranque de la app como lo hace su anfitrión (start.sh): abre la actividad lanzadora bajo
 * Robolectric contra el backend que indique memories.api.url y guarda una captura PNG de la
 * pantalla en la ruta de la propiedad "captura". No es una prueba: surefire solo la ejecuta
 * cuando se la nombra (-Dtest=Arranque).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        LoginActivity actividad = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View raiz = actividad.getWindow().getDecorView();
        Bitmap captura = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(captura));
        File destino = new File(System.getProperty("captura", "target/pantalla-inicio.png")).getAbsoluteFile();
        try (FileOutputStream salida = new FileOutputStream(destino)) {
            captura.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Captura de la pantalla de inicio: " + destino);
    }
}
