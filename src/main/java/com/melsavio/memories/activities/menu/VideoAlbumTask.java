/*
 * Builds an MP4 from a list of publications on a background thread started by execute.
 * codificarVideo draws each publication's phrase card and photos with the two public render
 * methods, converts every bitmap to YUV 4:2:0 and feeds repeated frames to an H.264 encoder, which
 * drenar moves into a muxer. The codec, muxer, track index, started flag and frame counter are
 * instance fields shared by these encoding methods, and numFrame drives both timestamps and the
 * per-publication durations. Those durations then let anadirMusica choose between one track or one
 * per publication, and guardarEnDescargas copies the result before the temporary files are
 * deleted.
 */
package com.melsavio.memories.activities.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.EmotionHelper;
import com.melsavio.memories.utils.MusicaVideo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Vídeo del álbum: por cada publicación, una tarjeta con su frase durante
 * {@code segundosDeFrase} y cada una de sus fotos durante {@code segundosPorImagen}
 * (los mismos fotogramas que la vista previa). Se codifica en H.264 con MediaCodec y
 * MediaMuxer, se le añade la música con {@link MusicaVideo} y se guarda en Descargas.
 * Todo corre en un hilo propio; el resultado llega al listener, también si falla.
 */
public class VideoAlbumTask {

    /**
     * onTerminado runs on the worker thread created in execute, not on the UI thread; on success
     * ruta is a content Uri string (API 29+) or an absolute file path, on failure it is null.
     */
    public interface Listener {
        void onTerminado(boolean exito, String ruta);
    }

    private static final String TAG = "VideoAlbumTask";
    private static final String MIME_AVC = "video/avc";
    // Vertical 720×1280 (múltiplos de 16, como piden los codificadores).
    private static final int ANCHO = 720, ALTO = 1280;
    /**
     * At 15 fps each second of a still image is 15 identical frames, and timestamps advance by
     * 66,666 μs per frame.
     */
    private static final int FPS = 15;
    private static final int BITRATE = 4_000_000;
    /**
     * Each dequeueOutputBuffer call waits up to 10 ms; drenar counts these waits to bound the
     * final drain.
     */
    private static final long TIMEOUT_US = 10_000L;

    private final Activity activity;
    private final String titulo;
    private final List<GestorBaseDatos.Publicacion> pubs;
    private final int segundosPorImagen;
    private final int segundosDeFrase;
    private final List<String> frases;
    private final List<MusicaVideo.Seleccion> musicas;
    private final Listener listener;
    private final ProgressDialog pd;

    // Estado del codificador durante la generación
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format and the single video track is added.
     */
    private int pistaVideo = -1;
    /**
     * Guards both sample writes and muxer.stop, since the muxer is only started once the output
     * format is known.
     */
    private boolean muxerIniciado = false;
    /**
     * Counts every frame queued for the whole video; it is the source of presentation times and of
     * each publication's duration.
     */
    private long numFrame = 0;

    public VideoAlbumTask(Activity activity, String titulo, List<GestorBaseDatos.Publicacion> pubs,
                          int segundosPorImagen, int segundosDeFrase, String correo, List<String> frases,
                          List<MusicaVideo.Seleccion> musicas, Listener listener, ProgressDialog pd) {
        this.activity = activity;
        // An empty title keeps the replaceAll in guardarEnDescargas from failing on null.
        this.titulo = titulo != null ? titulo : "";
        this.pubs = pubs;
        // Clamped so every image lasts at least one second, that is 15 frames.
        this.segundosPorImagen = Math.max(1, segundosPorImagen);
        this.segundosDeFrase = Math.max(1, segundosDeFrase);
        this.frases = frases;
        this.musicas = musicas;
        this.listener = listener;
        this.pd = pd;
    }

    /** Genera el vídeo en segundo plano y avisa al listener al terminar. */
    public void execute() {
        new Thread(() -> {
            File mudo = new File(activity.getCacheDir(),
                    "memfeel_video_mudo_" + System.currentTimeMillis() + ".mp4");
            File conMusica = null;
            try {
                // One entry per publication, in the same order as pubs, frases and musicas.
                long[] durSegmentosUs = codificarVideo(mudo);
                long durTotalUs = 0;
                for (long d : durSegmentosUs) durTotalUs += d;

                mensaje("Añadiendo música…");
                conMusica = anadirMusica(mudo, durSegmentosUs, durTotalUs);
                // Sin música elegida, o si la mezcla falla, se guarda el vídeo sin sonido.
                File fin = conMusica != null ? conMusica : mudo;

                mensaje("Guardando en Descargas…");
                String ruta = guardarEnDescargas(fin);
                // ruta is null only when MediaStore refuses the insert, which is reported as
                // failure.
                terminar(ruta != null, ruta);
            } catch (Throwable e) {
                Log.e(TAG, "Error generando el vídeo", e);
                terminar(false, null);
            } finally {
                // Only the cache temporaries are removed; the copy already written to Downloads
                // stays.
                if (mudo.exists()) mudo.delete();
                if (conMusica != null && conMusica.exists()) conMusica.delete();
            }
        }).start();
    }

    private void terminar(boolean exito, String ruta) {
        if (listener != null) listener.onTerminado(exito, ruta);
    }

    private void mensaje(String texto) {
        // ProgressDialog must be updated on the UI thread, so the change is posted there.
        if (pd != null) activity.runOnUiThread(() -> pd.setMessage(texto));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CODIFICACIÓN H.264
    // ─────────────────────────────────────────────────────────────────────────

    /** Codifica el vídeo mudo y devuelve la duración (μs) del tramo de cada publicación. */
    private long[] codificarVideo(File salida) throws IOException {
        long[] durSegmentosUs = new long[pubs.size()];
        MediaFormat fmt = MediaFormat.createVideoFormat(MIME_AVC, ANCHO, ALTO);
        fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        fmt.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // One key frame per second.
        fmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        codec = MediaCodec.createEncoderByType(MIME_AVC);
        try {
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer is created here but only started inside drenar when the output format
            // arrives.
            muxer = new MediaMuxer(salida.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            for (int i = 0; i < pubs.size(); i++) {
                GestorBaseDatos.Publicacion pub = pubs.get(i);
                // Snapshot used to measure how many frames this publication added.
                long framesAntes = numFrame;

                // A missing or short phrase list yields "", which makes the card fall back to an
                // automatic phrase.
                String frase = frases != null && i < frases.size() ? frases.get(i) : "";
                Bitmap tarjeta = renderizarFrasePreview(pub, ANCHO, ALTO, frase);
                codificarImagen(tarjeta, segundosDeFrase);
                // Safe to recycle at once because codificarImagen has already copied the pixels
                // into YUV arrays.
                tarjeta.recycle();

                for (String img : AppUtils.getAllImages(pub)) {
                    Bitmap foto = renderizarFotoPreview(pub, ANCHO, ALTO, img);
                    codificarImagen(foto, segundosPorImagen);
                    foto.recycle();
                }
                // Example: a 3 s card plus two photos of 2 s gives 105 frames, and 105 × 1,000,000
                // / 15 = 7,000,000 μs.
                durSegmentosUs[i] = (numFrame - framesAntes) * 1_000_000L / FPS;

                final int hechas = i + 1;
                // Progress is the number of finished publications, copied into a final local for
                // the lambda.
                if (pd != null) activity.runOnUiThread(() -> pd.setProgress(hechas));
            }

            // Fin de flujo y vaciado de lo que quede en el codificador
            int idx = codec.dequeueInputBuffer(-1);
            // The end-of-stream buffer carries no data, with a timestamp one frame after the last
            // real frame.
            codec.queueInputBuffer(idx, 0, 0, ptsUs(numFrame), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Drains until the encoder flags end of stream or the wait limit runs out.
            drenar(true);
        } finally {
            // Stop errors are ignored so release always runs and frees the codec.
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            if (muxer != null) {
                // Stopping a muxer that never started would fail, hence the check.
                try { if (muxerIniciado) muxer.stop(); } catch (Exception ignored) {}
                muxer.release();
            }
        }
        // Without a format change no track exists and the file has no video, so this is treated as
        // an error.
        if (!muxerIniciado) throw new IOException("El codificador no produjo vídeo");
        return durSegmentosUs;
    }

    /** Envía la misma imagen al codificador durante {@code segundos}. */
    private void codificarImagen(Bitmap bmp, int segundos) {
        // Converted once and reused for every repeated frame of this image.
        byte[][] yuv = aYuv420(bmp);
        // For example 3 seconds gives 45 frames.
        int frames = segundos * FPS;
        for (int f = 0; f < frames; f++) {
            // A timeout of -1 blocks until an input buffer is free.
            int idx = codec.dequeueInputBuffer(-1);
            escribirEntrada(idx, yuv);
            // Frame size is the Y plane plus two quarter-size chroma planes: 720 × 1280 × 3 / 2 =
            // 1,382,400 bytes.
            codec.queueInputBuffer(idx, 0, ANCHO * ALTO * 3 / 2, ptsUs(numFrame), 0);
            numFrame++;
            // Draining after each frame frees output buffers so the encoder keeps accepting input.
            drenar(false);
        }
    }

    private static long ptsUs(long frame) {
        // Frame 1 gives 66,666 μs after integer division; frame 15 gives exactly 1,000,000 μs.
        return frame * 1_000_000L / FPS;
    }

    /** Copia los planos Y, U y V en el búfer de entrada respetando su disposición. */
    private void escribirEntrada(int idx, byte[][] yuv) {
        // When available, the Image exposes each plane's strides, matching the flexible YUV colour
        // format requested.
        Image img = codec.getInputImage(idx);
        if (img != null) {
            Image.Plane[] planos = img.getPlanes();
            for (int p = 0; p < 3; p++) {
                // Chroma planes are half size in both directions: 360 × 640 for 720 × 1280.
                int w = p == 0 ? ANCHO : ANCHO / 2;
                int h = p == 0 ? ALTO : ALTO / 2;
                ByteBuffer buf = planos[p].getBuffer();
                int paso = planos[p].getPixelStride();
                int fila = planos[p].getRowStride();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Absolute puts indexed by row and pixel stride handle both planar (stride
                        // 1) and interleaved (stride 2) chroma layouts.
                        buf.put(y * fila + x * paso, yuv[p][y * w + x]);
                    }
                }
            }
            return;
        }
        // Sin Image: NV12 (Y y luego U/V intercalados), el formato más extendido
        ByteBuffer buf = codec.getInputBuffer(idx);
        // clear resets the position to zero so the relative puts start at the buffer's beginning.
        buf.clear();
        buf.put(yuv[0]);
        for (int i = 0; i < yuv[1].length; i++) {
            buf.put(yuv[1][i]);
            buf.put(yuv[2][i]);
        }
    }

    /** Pasa los fotogramas codificados al muxer; con {@code fin} espera al final del flujo. */
    private void drenar(boolean fin) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Al final se espera como mucho ~5 s sin salida antes de dar el flujo por cerrado.
        int esperas = 0;
        while (true) {
            int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // The counter is never reset when output arrives, so it limits the total number of
                // empty polls in the final drain; during normal frames the first empty poll
                // returns.
                if (!fin || ++esperas > 500) return;
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This happens once, before any encoded data, and adds the only track.
                pistaVideo = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerIniciado = true;
            } else if (out >= 0) {
                ByteBuffer datos = codec.getOutputBuffer(out);
                // La configuración (SPS/PPS) ya va en el formato de la pista.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                // Data arriving before the muxer starts, or config-only buffers, is released
                // without being written.
                if (info.size > 0 && muxerIniciado && datos != null) {
                    // Position and limit restrict the write to the valid bytes described by info.
                    datos.position(info.offset);
                    datos.limit(info.offset + info.size);
                    muxer.writeSampleData(pistaVideo, datos, info);
                }
                // Every output buffer is returned to the codec, whether written or not.
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /** ARGB → YUV 4:2:0 (BT.601): planos Y, U y V sin intercalar. */
    private static byte[][] aYuv420(Bitmap bmp) {
        // Assumes even width and height, which holds for 720 × 1280.
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yP = new byte[w * h];
        byte[] uP = new byte[(w / 2) * (h / 2)];
        byte[] vP = new byte[(w / 2) * (h / 2)];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                // Integer BT.601 limited range: white (255,255,255) gives (220 × 255 + 128) >> 8 =
                // 219, plus 16 = 235; black gives 16.
                yP[j * w + i] = (byte) limitar(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma takes the top-left pixel of each 2×2 block, without averaging.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int k = (j / 2) * (w / 2) + i / 2;
                    // For any grey the U and V coefficients cancel, so the value is 128.
                    uP[k] = (byte) limitar(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    vP[k] = (byte) limitar(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return new byte[][]{yP, uP, vP};
    }

    private static int limitar(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MÚSICA
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Una misma selección para todo el vídeo → {@link MusicaVideo#anadirAudio}; una distinta
     * por publicación → {@link MusicaVideo#anadirAudioMulti}; todo en silencio → null.
     */
    private File anadirMusica(File mudo, long[] durSegmentosUs, long durTotalUs) {
        // With no selections the caller keeps the silent video.
        if (musicas == null || musicas.isEmpty()) return null;
        MusicaVideo.Seleccion primera = musicas.get(0);
        boolean todasIguales = true, todasSilencio = true;
        for (int i = 0; i < durSegmentosUs.length; i++) {
            // Publications beyond the end of musicas count as silence.
            MusicaVideo.Seleccion s = i < musicas.size() ? musicas.get(i) : null;
            if (s != null) todasSilencio = false;
            // Everything is compared with the first selection, so a null first entry followed by a
            // track means not all equal.
            if (!mismaSeleccion(s, primera)) todasIguales = false;
        }
        if (todasSilencio) return null;
        // One selection spans the whole duration.
        if (todasIguales) return MusicaVideo.anadirAudio(activity, mudo, primera, durTotalUs);
        // Each publication's segment duration is passed so its own selection covers its stretch.
        return MusicaVideo.anadirAudioMulti(activity, mudo, musicas, durSegmentosUs);
    }

    private static boolean mismaSeleccion(MusicaVideo.Seleccion a, MusicaVideo.Seleccion b) {
        // Two nulls match; one null against a selection does not.
        if (a == null || b == null) return a == b;
        return a.esUrl == b.esUrl && (a.valor == null ? b.valor == null : a.valor.equals(b.valor));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GUARDAR EN DESCARGAS
    // ─────────────────────────────────────────────────────────────────────────

    /** Copia el MP4 a Descargas; devuelve la Uri (API 29+) o la ruta, o null si falla. */
    private String guardarEnDescargas(File video) throws IOException {
        // Characters other than ASCII letters, digits, Spanish accented letters and underscore
        // become "_": "Mi viaje!" becomes "Mi_viaje_".
        String nombre = "memfeel_"
                + titulo.replaceAll("[^a-zA-Z0-9áéíóúÁÉÍÓÚñÑ_]", "_")
                + "_" + System.currentTimeMillis() + ".mp4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nombre);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            // IS_PENDING keeps the entry hidden from other apps until the copy finishes.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
                copiar(video, os);
            }
            cv.clear();
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing the pending flag makes the finished file visible.
            activity.getContentResolver().update(uri, cv, null, null);
            return uri.toString();
        }
        // Before API 29 the file is written straight into the public Downloads folder.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, nombre);
        try (OutputStream os = new FileOutputStream(f)) {
            copiar(video, os);
        }
        return f.getAbsolutePath();
    }

    private static void copiar(File origen, OutputStream os) throws IOException {
        // openOutputStream can return null, which would otherwise surface as a
        // NullPointerException.
        if (os == null) throw new IOException("Sin destino");
        try (InputStream in = new FileInputStream(origen)) {
            // Copies in 64 KiB chunks.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FOTOGRAMAS (también los usa la vista previa)
    // ─────────────────────────────────────────────────────────────────────────

    /** Tarjeta de la frase: fondo de la emoción, emoji, frase y fecha. Frase vacía → automática. */
    public static Bitmap renderizarFrasePreview(GestorBaseDatos.Publicacion pub, int w, int h, String frase) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        String emocion = pub != null ? pub.emocion : null;
        String tema = pub != null ? pub.tema : null;
        // A null, empty or whitespace phrase is replaced by one chosen from the emotion and topic.
        if (frase == null || frase.trim().isEmpty()) frase = EmotionHelper.getPhrase(emocion, tema);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Vertical gradient from the emotion's dark colour at the top to black at the bottom.
        p.setShader(new LinearGradient(0, 0, 0, h, EmotionHelper.getDarkBgColor(emocion),
                Color.BLACK, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
        // Bandas con el color de la emoción
        p.setColor(EmotionHelper.getColor(emocion));
        // Each band is 1.2% of the height, about 15 px at 1280.
        c.drawRect(0, 0, w, h * 0.012f, p);
        c.drawRect(0, h * 0.988f, w, h, p);

        p.setTextAlign(Paint.Align.CENTER);
        // The emoji is 9% of the height, about 115 px at 1280.
        p.setTextSize(h * 0.09f);
        c.drawText(EmotionHelper.getEmoji(emocion), w / 2f, h * 0.32f, p);

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.WHITE);
        tp.setTextSize(h * 0.034f);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        // The text block is 82% of the width, 590 px at 720, never below 1.
        int anchoTexto = Math.max(1, (int) (w * 0.82f));
        // The curly quotes add two characters, hence length + 2 as the end index.
        StaticLayout sl = StaticLayout.Builder.obtain("“" + frase.trim() + "”", 0,
                        frase.trim().length() + 2, tp, anchoTexto)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        c.save();
        // Centres the block horizontally and starts it at 42% of the height.
        c.translate((w - anchoTexto) / 2f, h * 0.42f);
        sl.draw(c);
        c.restore();

        // Only the first 10 characters of the date are drawn, and only when it has at least 10.
        if (pub != null && pub.fecha != null && pub.fecha.length() >= 10) {
            p.setColor(Color.parseColor("#99FFFFFF"));
            p.setTextSize(h * 0.022f);
            c.drawText(pub.fecha.substring(0, 10), w / 2f, h * 0.90f, p);
        }
        return bmp;
    }

    /** Foto ajustada al cuadro sobre fondo negro, con el título de la publicación abajo. */
    public static Bitmap renderizarFotoPreview(GestorBaseDatos.Publicacion pub, int w, int h, String imgSrc) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.BLACK);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // Decoded against the larger side so the fitted image is not upscaled from a tiny sample.
        Bitmap foto = AppUtils.decodeImagenAlbum(imgSrc, Math.max(w, h));
        if (foto != null) {
            // Fit-inside scaling: a 4000 × 3000 photo on 720 × 1280 uses min(0.18, 0.427) = 0.18,
            // giving 720 × 540 placed 370 px from the top.
            float escala = Math.min((float) w / foto.getWidth(), (float) h / foto.getHeight());
            float fw = foto.getWidth() * escala, fh = foto.getHeight() * escala;
            float x = (w - fw) / 2f, y = (h - fh) / 2f;
            c.drawBitmap(foto, null, new android.graphics.RectF(x, y, x + fw, y + fh), p);
            foto.recycle();
        } else {
            // Imagen ilegible: el emoji de la emoción en su lugar
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(h * 0.09f);
            c.drawText(EmotionHelper.getEmoji(pub != null ? pub.emocion : null), w / 2f, h / 2f, p);
        }

        String tit = pub != null && pub.titulo != null ? pub.titulo.trim() : "";
        if (!tit.isEmpty()) {
            // Titles over 40 characters are cut to 40 and end with an ellipsis.
            if (tit.length() > 40) tit = tit.substring(0, 40) + "…";
            // The bar is 8% of the height, about 102 px at 1280, and its text is 38% of the bar.
            float barra = h * 0.08f;
            p.setColor(Color.argb(160, 0, 0, 0));
            c.drawRect(0, h - barra, w, h, p);
            p.setColor(Color.WHITE);
            p.setTextAlign(Paint.Align.LEFT);
            p.setTextSize(barra * 0.38f);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Adding a third of the text size to the bar's middle roughly centres the baseline
            // vertically.
            c.drawText(tit, w * 0.04f, h - barra / 2f + p.getTextSize() / 3f, p);
        }
        return bmp;
    }
}
