package com.melsavio.memories.activities.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.MusicaVideo;

import java.util.List;

// SKELETON (compile only): to be replaced by the real implementation (issue 10).
public class VideoAlbumTask {

    public interface Listener {
        void onTerminado(boolean exito, String ruta);
    }

    public VideoAlbumTask(Activity activity, String titulo, List<GestorBaseDatos.Publicacion> pubs,
                          int segundosPorImagen, int segundosDeFrase, String correo, List<String> frases,
                          List<MusicaVideo.Seleccion> musicas, Listener listener, ProgressDialog pd) {
    }

    public void execute() {
    }

    public static Bitmap renderizarFrasePreview(GestorBaseDatos.Publicacion pub, int w, int h, String frase) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap renderizarFotoPreview(GestorBaseDatos.Publicacion pub, int w, int h, String img) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }
}
