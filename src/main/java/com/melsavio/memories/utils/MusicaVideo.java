/*
 * Adds a soundtrack to an already rendered silent MP4. The audio is either an ambient piece
 * synthesized from a mood id or a file downloaded from a URL and decoded. Every path converges on
 * 16-bit mono PCM held in PistaAudio. codificarAac loops and fades that PCM into a temporary AAC
 * M4A of the requested length, and combinar copies the video track and that audio track into a new
 * MP4 in the cache directory. anadirAudio uses one selection for the whole video, while
 * anadirAudioMulti first fills each segment of one 44.1 kHz track separately; failures surface as
 * null returns.
 */
package com.melsavio.memories.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Música para los vídeos exportados.
 *
 * <p>1) Sintetiza temas ambientales por moods.
 * <p>2) Permite usar un audio indicado por una URL directa, que se descarga a
 *    caché y se decodifica.
 * <br>Toda la mezcla usa APIs nativas de Android (sin librerías externas):
 * se muxa, extrae y decodifica con los códecs del propio dispositivo.
 */
public final class MusicaVideo {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private MusicaVideo() {}

    /** Identificadores de la biblioteca integrada. */
    public static final String[] IDS = {"calma", "esperanza", "nostalgia", "epica"};

    /**
     * Returns the display label for a mood id. Null means no music, and unknown ids get the calma
     * label, matching the default branch of generar.
     */
    public static String nombre(String id) {
        if (id == null) return "Sin música";
        switch (id) {
            case "esperanza": return "Esperanza ☀️";
            case "nostalgia": return "Nostalgia 🍂";
            case "epica":     return "Épica 🏔️";
            case "calma":
            default:          return "Calma 🌙";
        }
    }

    // ---- Generación de audio ------------------------------------------------

    private static final String MIME_AAC = "audio/mp4a-latm";
    /**
     * Sample rate of every synthesized track and of the concatenated multi-segment track; URL
     * audio keeps its own rate until aMono44100 converts it.
     */
    private static final int SR_BASE = 44100;
    /** Duración base (larga, se reproduce en bucle para cubrir cualquier vídeo). */
    private static final double SEG_BASE = 150.0;

    // Escalas pentatónicas para que la melodía suene agradable siempre
    private static final int[] PENT_MAY = {0, 2, 4, 7, 9};   // mayor pentatónica
    /**
     * Intervals in semitones above the root. generar draws melody degrees from these so every note
     * stays in the scale, e.g. root 57 plus 12 plus 3 gives MIDI 72.
     */
    private static final int[] PENT_MEN = {0, 3, 5, 7, 10};  // menor pentatónica

    /** PCM mono de una pista generada/descargada. */
    public static class PistaAudio {
        /**
         * Would hold interleaved samples if channels were above 1, but every PistaAudio built in
         * this class has channels set to 1.
         */
        public final short[] pcm;
        public final int sampleRate;
        public final int channels;
        public PistaAudio(short[] pcm, int sampleRate, int channels) {
            this.pcm = pcm; this.sampleRate = sampleRate; this.channels = channels;
        }
    }

    /**
     * Cómo sonorizar un segmento concreto del vídeo.
     * <p>Con {@code esUrl == false}, {@code valor} es el id de mood
     * (calma/epica/...) y se sintetiza. Con {@code esUrl == true}, {@code valor}
     * es la URL directa a un audio descargable.
     */
    public static class Seleccion {
        public final boolean esUrl;
        public final String valor;
        public Seleccion(boolean esUrl, String valor) {
            this.esUrl = esUrl; this.valor = valor;
        }
    }

    /**
     * Combina el vídeo mudo con el audio de la selección indicada
     * (mood sintetizado o URL).
     * @param durPistaUs duración máxima del audio a mezclar (en μs). El audio se
     *                   recorta en el muxado a esa duración.
     * @return MP4 resultante en caché, o null si falla.
     */
    public static File anadirAudio(Context ctx, File videoMudo, Seleccion sel,
                                   long durPistaUs) {
        // Holds the intermediate M4A so the finally block can delete it whether muxing succeeds or
        // throws; by then combinar has already copied its samples into the output.
        File m4a = null;
        try {
            // 1) Obtener el PCM de la pista elegida (mood sintetizado o URL).
            PistaAudio base = cargarPista(ctx, sel, durPistaUs);
            // A null or empty track stops here, before any encoder is allocated.
            if (base == null || base.pcm.length == 0) return null;

            // 2) Codificar a AAC acotado a la duración del vídeo (sin silencios)
            m4a = codificarAac(ctx, base, durPistaUs);
            // Null here means durPistaUs was not positive or the PCM was empty.
            if (m4a == null) return null;

            // 3) Combinar vídeo mudo + audio AAC
            return combinar(ctx, videoMudo, m4a, durPistaUs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit path, including early returns, so the temporary M4A never
            // outlives the call.
            if (m4a != null && m4a.exists()) m4a.delete();
        }
    }

    /**
     * Vídeos con MÚSICA DISTINTA POR SEGMENTO.
     * <p>Reparte la música según la duración de CADA foto: el PCM se construye
     * concatenando un tramo por foto (mood sintetizado o audio descargado a
     * caché).
     *
     * @param videoMudo vídeo ya generado sin audio.
     * @param sels      una selección por segmento (mismo orden que las fotos).
     * @param segDurUs  duración de cada segmento en μs (mismo nº que sels).
     * @return MP4 final con el audio por tramos, o null si falla.
     */
    public static File anadirAudioMulti(Context ctx, File videoMudo,
                                        List<Seleccion> sels, long[] segDurUs) {
        File m4a = null;
        try {
            long totalFrames = 0;
            for (long d : segDurUs) {
                // Total length is the sum of per-segment frame counts, each truncated with the
                // same formula used in the loop below, e.g. 2.5 s and 1 s give 110250 + 44100 =
                // 154350 frames.
                totalFrames += (long) SR_BASE * d / 1_000_000L;
            }
            // An empty or all-zero duration list yields no track.
            if (totalFrames <= 0) return null;
            // Starts as silence; segments whose selection is missing or fails to load stay at
            // zero.
            short[] pistaFinal = new short[(int) totalFrames];
            int pos = 0;

            for (int i = 0; i < segDurUs.length; i++) {
                int segFrames = (int) ((long) SR_BASE * segDurUs[i] / 1_000_000L);
                // Clamps the last segment to the space left in pistaFinal.
                if (pos + segFrames > pistaFinal.length) {
                    segFrames = pistaFinal.length - pos;
                }
                // Zero-length segments are skipped without advancing pos.
                if (segFrames <= 0) continue;

                // Segments without a matching selection are treated as null and stay silent;
                // selections past the end of segDurUs are never read.
                Seleccion sel = i < sels.size() ? sels.get(i) : null;
                short[] mono = null;
                if (sel != null) {
                    if (sel.esUrl) {
                        // URL audio is decoded to at most the segment length plus the two-second
                        // margin of cargarPista. It is then resampled to 44.1 kHz so it can be
                        // copied frame for frame into pistaFinal.
                        PistaAudio p = cargarPista(ctx, sel, segDurUs[i]);
                        if (p != null) mono = aMono44100(p);
                    } else {
                        // Mood audio is synthesized half a second longer than the segment, at
                        // least 2 s and at most 300 s. For example, a 1 s segment gets a 2 s
                        // synthesis.
                        double segSec = Math.max(2.0, segDurUs[i] / 1_000_000.0 + 0.5);
                        PistaAudio p = generar(sel.valor, Math.min(300.0, segSec));
                        if (p != null) mono = p.pcm;
                    }
                }
                if (mono != null && mono.length > 0) {
                    // Each segment gets its own fade-in and fade-out, so a change of selection
                    // between photos does not click.
                    rellenarSegmento(pistaFinal, pos, segFrames, mono);
                }
                // pos advances even when the segment stayed silent, keeping later segments aligned
                // with their photos.
                pos += segFrames;
            }

            // Codificar la pista ya COMPLETA a AAC (acotada a su duración) y muxarla.
            long durFinalUs = (long) pistaFinal.length * 1_000_000L / SR_BASE;
            // durFinalUs is derived back from the array length and rounded down, so codificarAac
            // never wraps around to the start of the track.
            PistaAudio concat = new PistaAudio(pistaFinal, SR_BASE, 1);
            m4a = codificarAac(ctx, concat, durFinalUs);
            if (m4a == null) return null;
            // Long.MAX_VALUE copies every encoded audio sample, because the track was already
            // built to the summed segment length.
            return combinar(ctx, videoMudo, m4a, Long.MAX_VALUE);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (m4a != null && m4a.exists()) m4a.delete();
        }
    }

    /** Escribe el tramo de un segmento en la pista final con un «loop» suave
     *  (fundido de entrada y salida para evitar clics en los cortes). */
    private static void rellenarSegmento(short[] destino, int pos, int segFrames,
                                         short[] mono) {
        // Fade length is a quarter of the segment, capped at 0.35 s (15435 frames). For example, a
        // 1 s segment of 44100 frames fades over 11025 frames, so frame 5512 has gain 0.5.
        int fade = Math.min(segFrames / 4, (int)(SR_BASE * 0.35));
        for (int j = 0; j < segFrames; j++) {
            // Modulo indexing loops the source when it is shorter than the segment.
            short s = mono[j % mono.length];
            float gain = 1f;
            if (fade > 0) {
                if (j < fade) gain = (float) j / fade;
                int desdeFinal = segFrames - j;
                if (desdeFinal < fade) {
                    // Taking the minimum keeps the lower gain when fade-in and fade-out overlap.
                    gain = Math.min(gain, (float) desdeFinal / fade);
                }
            }
            // Gain never exceeds 1, so the scaled sample stays within short range.
            destino[pos + j] = (short)(s * gain);
        }
    }

    /** Remuestrea a 44,1 kHz el PCM mono de un {@link PistaAudio} (uniformiza tasa). */
    private static short[] aMono44100(PistaAudio p) {
        // Audio already at 44.1 kHz, or empty, is returned as the same array.
        if (p.sampleRate == SR_BASE || p.pcm.length == 0) return p.pcm;
        int srIn = p.sampleRate;
        short[] entrada = p.pcm;
        // Output length scales by the rate ratio, e.g. 1000 samples at 22050 Hz become 2000.
        int outLen = (int) ((long) entrada.length * SR_BASE / srIn);
        // At least one output sample is kept even if the ratio rounds to zero.
        short[] salida = new short[Math.max(1, outLen)];
        for (int i = 0; i < salida.length; i++) {
            // Linear interpolation between the two nearest input samples. For example, output
            // index 3 from 22050 Hz maps to source position 1.5 and averages samples 1 and 2.
            double srcPos = (double) i * srIn / SR_BASE;
            int i0 = (int) srcPos;
            if (i0 >= entrada.length) i0 = entrada.length - 1;
            double frac = srcPos - i0;
            // Both indices are clamped to the last input sample, so the tail never reads past the
            // array.
            int i1 = Math.min(i0 + 1, entrada.length - 1);
            salida[i] = (short)(entrada[i0] * (1 - frac) + entrada[i1] * frac);
        }
        return salida;
    }

    /**
     * Resuelve la selección del usuario a PCM mono listo para codificar:
     * sintetiza el mood, o descarga el audio desde la URL y lo decodifica con
     * {@link MediaCodec}. Para URLs recorta no más de {@code durPistaUs}+margen.
     */
    public static PistaAudio cargarPista(Context ctx, Seleccion sel, long durPistaUs) {
        // A null selection means no music.
        if (sel == null) return null;
        if (sel.esUrl) {
            File f = descargarAArchivo(ctx, sel.valor);
            if (f == null) return null;
            try {
                // margen de 2 s; el muxado recorta después
                long maxUs = durPistaUs > 0 ? durPistaUs + 2_000_000L : 0;
                // maxUs of 0 tells decodificarArchivo to keep the whole file, which happens when
                // durPistaUs is not positive.
                return decodificarArchivo(f, maxUs);
            } finally {
                // The downloaded file is only needed for decoding and is removed whether decoding
                // succeeds or fails.
                if (f.exists()) f.delete();
            }
        }
        // Moods ignore durPistaUs and always produce the 150 s base track; codificarAac loops it
        // when the video is longer.
        return generar(sel.valor);
    }

    /**
     * Sintetiza {@link #SEG_BASE} s (loopable) de la pista asociada a un mood.
     */
    public static PistaAudio generar(String mood) {
        return generar(mood, SEG_BASE);
    }

    /**
     * Sintetiza la pista de un mood con una duración concreta (mínimo 2 s).
     */
    public static PistaAudio generar(String mood, double duracionSec) {
        // Durations under 2 s are raised to 2 s; n is the sample count, e.g. 150 s gives 6615000
        // samples.
        double segSec = Math.max(2.0, duracionSec);
        int n = (int)(SR_BASE * segSec);
        float[] mix = new float[n];

// A null mood falls through to the calma settings, and the empty string then seeds the random
// generator.
if (mood == null) mood = "";

        int rootMidi;
        int[] escala;
        int[] acordes;
        double bpm;
        boolean pad;

        // Unknown ids take the calma branch, but their melody still differs because the seed comes
        // from the id's own hash.
        switch (mood) {
            case "calma":
            default:
                rootMidi = 57;              // La2
                escala   = PENT_MEN;
                // Chord roots as semitone offsets from rootMidi, one per bar, repeated in order.
                acordes  = new int[]{0, 5, 7, 5};
                bpm = 70;  pad = false;
                break;
            case "esperanza":
                rootMidi = 60;              // Do3
                escala   = PENT_MAY;
                acordes  = new int[]{0, 7, 9, 5};
                bpm = 92;  pad = true;
                break;
            case "nostalgia":
                rootMidi = 57;              // La2 en menor
                escala   = PENT_MEN;
                acordes  = new int[]{0, 5, 8, 7};
                bpm = 60;  pad = false;
                break;
            case "epica":
                rootMidi = 52;              // Mi2 grave
                escala   = PENT_MEN;
                acordes  = new int[]{0, 8, 3, 10};
                bpm = 100; pad = true;
                break;
        }

        // Each chord lasts four beats. At 70 bpm that gives 0.857 s beats and 3.43 s chords, so
        // 150 s holds 44 chord blocks, the last one cut at the buffer end.
        double beat = 60.0 / bpm;
        int beatsPorAcorde = 4;
        double durAcorde = beat * beatsPorAcorde;
        // Seeding with the mood's hash makes each mood render the same melody every time it is
        // synthesized.
        Random rnd = new Random(mood.hashCode());

        int idxAcorde = 0;
        for (double pos = 0; pos < segSec; pos += durAcorde, idxAcorde++) {
            // idxAcorde wraps around the progression, so the four chords repeat for the whole
            // track.
            int raiz = rootMidi + acordes[idxAcorde % acordes.length];

            // 1) Pad: raíz + quinta + octava (sonido tipo órgano/cuerda)
            int startPad = (int)(pos * SR_BASE);
            // Pad voices use type 1, with slow attack and release; the fifth and octave are
            // quieter than the root.
            mezclar(mix, startPad, midiHz(raiz),        durAcorde, 0.10, 1);
            mezclar(mix, startPad, midiHz(raiz + 7),    durAcorde, 0.07, 1);
            mezclar(mix, startPad, midiHz(raiz + 12),   durAcorde, 0.05, 1);

            // 2) Bajo: raíz una octava abajo, percutido
            mezclar(mix, startPad, midiHz(raiz - 12), durAcorde * 0.9, 0.16, 2);

            // 3) Melodía: notas de la escala pentatónica con ritmo variable
            int notasPorAcorde = pad ? beatsPorAcorde * 2 : beatsPorAcorde;
            // durNota splits the chord evenly: 8 notes when pad is set, otherwise 4. At 92 bpm
            // that is 2.61 s divided by 8, about 0.33 s per note.
            double durNota = durAcorde / notasPorAcorde;
            for (int k = 0; k < notasPorAcorde; k++) {
                double posNota = pos + k * durNota;

                // A random scale degree is placed an octave above the root, and one draw in three
                // adds another octave, e.g. root 60 plus 12 plus 7 gives MIDI 79 or 91.
                int gradoIdx = escala[rnd.nextInt(escala.length)];
                int octava   = (rnd.nextInt(3) == 0) ? 12 : 0; // octava alta ocasional
                int nota     = rootMidi + 12 + gradoIdx + octava;

                // Per-note amplitude varies between 0.084 and 0.12.
                double envelope = (0.7 + rnd.nextDouble() * 0.3) * 0.12;
                // Notes ring for 1.6 times their spacing, so each overlaps the next.
                mezclar(mix, (int)(posNota * SR_BASE), midiHz(nota),
                        durNota * 1.6, envelope, 0);
            }
        }

        // Pasa-bajos suave para quitar asperezas
        float prev = 0;
        // One-pole low-pass: each output moves a fraction alpha toward the input. The pad moods
        // use 0.55 and filter less than the others at 0.35.
        float alpha = (float)(pad ? 0.55 : 0.35);
        for (int i = 0; i < n; i++) {
            prev = prev + alpha * (mix[i] - prev);
            mix[i] = prev;
        }

        // Normalización a -3 dB
        float pico = 1e-6f;
        // pico starts above zero so an all-silent buffer does not divide by zero.
        for (float v : mix) pico = Math.max(pico, Math.abs(v));
        // -3 dB is about 0.708 of full scale; gan maps the loudest sample to that level.
        float obj = (float) Math.pow(10.0, -3.0 / 20.0);
        float gan = obj / pico;

        short[] pcm = new short[n];
        for (int i = 0; i < n; i++) {
            float v = mix[i] * gan;
            // Clamping guards against rounding past full scale before conversion to 16-bit.
            if (v > 1f) v = 1f; if (v < -1f) v = -1f;
            pcm[i] = (short)(v * 32767);
        }
        return new PistaAudio(pcm, SR_BASE, 1);
    }

    /** Mezcla una «nota» en el buffer. tipo: 0=melodía(pluck), 1=pad, 2=bajo. */
    private static void mezclar(float[] buf, int start, double freq, double dur,
                                double amp, int tipo) {
        // Notes that start after the end of the buffer are dropped; notes that run past it are cut
        // at the last sample.
        if (start >= buf.length) return;
        int len = (int)(dur * SR_BASE);
        // segDur is the length actually rendered after truncation to whole samples, so the pad
        // envelope ends exactly at the last sample.
        double segDur = (double) len / SR_BASE;

        for (int i = 0; i < len; i++) {
            int idx = start + i;
            if (idx >= buf.length) break;
            double t = (double) i / SR_BASE;

            double env;
            double armonico;
            if (tipo == 1) {
                // Pad envelope: a linear rise over the first 30 %, a linear fall over the last 40
                // %, and flat in between.
                double ataque   = segDur * 0.30;
                double release  = segDur * 0.40;
                if (t < ataque) env = t / ataque;
                else if (t > segDur - release) env = Math.max(0, (segDur - t) / release);
                else env = 1.0;
                armonico = 0.3;
            } else {
                // Plucked and bass notes rise in 5 ms and then decay exponentially, the bass (rate
                // 2.5) more slowly than the melody (4.5).
                double ataque = 0.005;
                if (t < ataque) env = t / ataque;
                else env = Math.exp(-(t - ataque) * (tipo == 2 ? 2.5 : 4.5));
                armonico = 0.5;
            }

            // Phase is measured from the note's own start, so every note begins at zero phase.
            double w = 2.0 * Math.PI * freq / SR_BASE * i;
            double v;
            if (tipo == 0) {
                // Melody adds second and third harmonics, the pad a second harmonic at 0.3, and
                // the bass a second harmonic at 0.2; armonico is not used for the bass.
                v = Math.sin(w) + armonico * Math.sin(2 * w) + 0.25 * Math.sin(3 * w);
            } else if (tipo == 1) {
                v = Math.sin(w) + armonico * Math.sin(w * 2);
            } else {
                v = Math.sin(w) + 0.2 * Math.sin(w * 2);
            }
            // Notes are summed into the float buffer without clipping; generar normalizes
            // afterwards.
            buf[idx] += (float)(v * env * amp);
        }
    }

    private static double midiHz(int midi) {
        // Equal-tempered conversion with MIDI 69 at 440 Hz; MIDI 57 gives 220 Hz and 60 about
        // 261.6 Hz.
        return 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
    }

    // ---- Descarga y decodificación de audio (MediaCodec) --------------------

    /** Descarga la URL a un archivo en caché (con tope de tamaño y timeout). */
    private static File descargarAArchivo(Context ctx, String urlStr) {
        HttpURLConnection conn = null;
        try {
            // Each download gets a new name in the cache directory, taken from the current time in
            // milliseconds.
            File out = new File(ctx.getCacheDir(),
                    "memfeel_music_dl_" + System.currentTimeMillis());
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Allows 15 s to connect and 20 s for each blocking read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            // Any status outside 200–299 returns null without reading the body.
            if (code / 100 != 2) return null;
            try (InputStream in = conn.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                // Copying stops once more than 40 MB have been written; the file written so far is
                // still returned.
                long total = 0, maxBytes = 40L * 1024 * 1024; // tope 40 MB
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                    total += n;
                    if (total > maxBytes) break;
                }
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is released on every path, including the early null return.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Decodifica el audio de un archivo (MP3/AAC) a PCM 16-bit, mezclado a mono.
     * Usa {@link MediaExtractor} + {@link MediaCodec} nativos del dispositivo.
     *
     * @param maxDurUs duración máxima a conservar, en μs; 0 = sin límite.
     * @return PCM mono con su tasa de muestreo, o null si falla.
     */
    private static PistaAudio decodificarArchivo(File f, long maxDurUs) {
        MediaExtractor ex = null;
        MediaCodec dec = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(f.getAbsolutePath());
            // The first track whose MIME starts with audio/ is decoded; a file without one returns
            // null.
            int track = seleccionarPista(ex, "audio/");
            if (track < 0) return null;
            ex.selectTrack(track);

            MediaFormat fmt = ex.getTrackFormat(track);
            int sr = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Channel count defaults to 2 when the container omits it; the decoder's output format
            // may overwrite both values below.
            int ch = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            dec = MediaCodec.createDecoderByType(
                    fmt.getString(MediaFormat.KEY_MIME));
            // No output surface is configured, so the decoder delivers raw PCM in its own output
            // buffers.
            dec.configure(fmt, null, null, 0);
            dec.start();

            // maxFrames is computed once from the track format's rate, e.g. 44100 Hz and 12 s give
            // 529200 frames; a maxDurUs of zero means no limit.
            long maxFrames = maxDurUs > 0 ? (long) sr * maxDurUs / 1_000_000L
                                          : Long.MAX_VALUE;
            ArrayList<short[]> trozos = new ArrayList<>();
            long framesTotal = 0;

            boolean inEos = false, outEos = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while (!outEos) {
                if (!inEos) {
                    int inIdx = dec.dequeueInputBuffer(10_000);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = dec.getInputBuffer(inIdx);
                        // A missing input buffer is treated like end of input.
                        int n = (inBuf != null) ? ex.readSampleData(inBuf, 0) : -1;
                        // When the extractor runs out, an empty buffer flagged end-of-stream is
                        // queued so the decoder flushes its remaining output.
                        if (n < 0) {
                            dec.queueInputBuffer(inIdx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEos = true;
                        } else {
                            dec.queueInputBuffer(inIdx, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                // Output is polled on every pass, even while input is still being fed, with each
                // wait bounded at 10 ms.
                int outIdx = dec.dequeueOutputBuffer(info, 10_000);
                // A format change updates sr and ch, which later output buffers and the returned
                // track use.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = dec.getOutputFormat();
                    if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sr = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } else if (outIdx >= 0) {
                    ByteBuffer ob = dec.getOutputBuffer(outIdx);
                    if (ob != null && info.size > 0) {
                        // Decoded PCM is read as little-endian 16-bit samples, limited to the
                        // range given by info.
                        ob.order(ByteOrder.LITTLE_ENDIAN); // PCM 16-bit LE
                        ob.position(info.offset);
                        ob.limit(info.offset + info.size);
                        ShortBuffer sb = ob.asShortBuffer();
                        int total = sb.remaining();
                        int canales = Math.max(1, ch);
                        int frames = total / canales;
                        short[] mono = new short[frames];
                        // Interleaved channels are averaged into one sample per frame, e.g. a
                        // stereo pair of 1000 and -200 becomes 400; a trailing partial frame is
                        // dropped.
                        for (int i = 0; i < frames; i++) {
                            int acc = 0;
                            for (int c = 0; c < canales; c++) acc += sb.get();
                            mono[i] = (short)(acc / canales);
                        }
                        trozos.add(mono);
                        framesTotal += frames;
                    }
                    // Each output buffer is returned to the codec after copying, whether or not it
                    // held data.
                    dec.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outEos = true;
                    }
                    // Decoding stops once enough frames for maxFrames are collected, without
                    // waiting for end of stream.
                    if (framesTotal >= maxFrames) outEos = true;
                }
            }

            // The final length is the smaller of what was decoded and maxFrames; chunks are then
            // joined in order and the last one cut.
            int objetivo = (int) Math.min(framesTotal,
                    maxFrames == Long.MAX_VALUE ? framesTotal : maxFrames);
            // No decoded audio means failure.
            if (objetivo <= 0) return null;
            short[] pcm = new short[objetivo];
            int pos = 0;
            for (short[] t : trozos) {
                int take = Math.min(t.length, objetivo - pos);
                System.arraycopy(t, 0, pcm, pos, take);
                pos += take;
                if (pos >= objetivo) break;
            }
            // The returned rate is the last one the decoder reported, which aMono44100 relies on
            // when resampling.
            return new PistaAudio(pcm, sr, 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (dec != null) {
                // Release errors are ignored so that cleanup of the extractor still runs.
                try { dec.stop(); dec.release(); } catch (Exception ignored) {}
            }
            if (ex != null) {
                try { ex.release(); } catch (Exception ignored) {}
            }
        }
    }

    /** Codifica el PCM (sintetizado o de una pista descargada) a un M4A/AAC acotado
     *  a la duración indicada, aplicando fundidos de entrada y salida. */
    private static File codificarAac(Context ctx, PistaAudio pista, long durPistaUs)
            throws Exception {
        int sr = pista.sampleRate;
        int ch = pista.channels;
        short[] pcm = pista.pcm;
        int baseLen = pcm.length;
        if (baseLen == 0) return null;
        // Empty PCM or a non-positive duration produces no file.
        if (durPistaUs <= 0) return null;

        File m4a = new File(ctx.getCacheDir(),
                "memfeel_audio_" + System.currentTimeMillis() + ".m4a");
        MediaFormat fmt = MediaFormat.createAudioFormat(MIME_AAC, sr, ch);
        // AAC-LC at 128 kbps, with the track's own rate and channel count.
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        MediaCodec enc = MediaCodec.createEncoderByType(MIME_AAC);
        MediaMuxer muxer;
        try {
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();

            // The muxer is created now but only started once the encoder reports its output format.
            muxer = new MediaMuxer(m4a.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            // A format the encoder rejects, such as an unsupported sample rate, frees the codec.
            enc.release();
            throw e;
        }
        int audioTrack = -1;
        boolean muxAudio = false;

        // The encoded length comes from durPistaUs, not from the PCM length, so a shorter source
        // is looped and a longer one cut. Fades last an eighth of the duration, at most 1.5 s;
        // e.g. 10 s at 44100 Hz gives 441000 frames and a 55125-frame fade.
        long totalFrames = (long) sr * durPistaUs / 1_000_000L;
        long totalSamples = totalFrames * ch;
        long fadeFrames = Math.min(totalFrames / 8, (long)(sr * 1.5));
        long fed = 0, ptsFrames = 0;  // fed = muestras (todos los canales), ptsFrames = frames
        boolean inEos = false, outEos = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (!outEos) {
            if (!inEos) {
                int inIdx = enc.dequeueInputBuffer(10_000);
                if (inIdx >= 0) {
                    ByteBuffer in = enc.getInputBuffer(inIdx);
                    // Timestamps are derived from the frames already fed, so each buffer's time
                    // matches its first frame.
                    long ptsUs = ptsFrames * 1_000_000L / sr;
                    if (in == null) {
                        enc.queueInputBuffer(inIdx, 0, 0, ptsUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inEos = true;
                    } else {
                        in.clear();
                        in.order(ByteOrder.LITTLE_ENDIAN);
                        // Capacity in 16-bit samples, rounded down to whole frames so that no
                        // buffer splits a frame across channels.
                        int capShorts = in.capacity() / 2;
                        capShorts -= (capShorts % Math.max(1, ch));
                        long restante = totalSamples - fed;
                        // escribir is what remains of the requested length, up to one buffer.
                        int escribir = (int) Math.min(capShorts, restante);
                        if (escribir <= 0) {
                            enc.queueInputBuffer(inIdx, 0, 0, ptsUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEos = true;
                        } else {
                            ShortBuffer sb = in.asShortBuffer();
                            for (int i = 0; i < escribir; i++) {
                                long g = fed + i;
                                // Sample g maps into the source by modulo, looping the track when
                                // it is shorter than the requested length.
                                int idx = (int) (g % baseLen);
                                short s = pcm[idx];
                                // Fundido de entrada/salida (por frame)
                                long frame = g / ch;
                                // Gain is computed per frame, so all channels of a frame share it;
                                // where fade-in and fade-out overlap, the lower gain is used.
                                float gain = 1f;
                                if (frame < fadeFrames) {
                                    gain = (float) frame / fadeFrames;
                                }
                                long desdeFin = totalFrames - frame;
                                if (desdeFin < fadeFrames) {
                                    gain = Math.min(gain,
                                            (float) desdeFin / fadeFrames);
                                }
                                sb.put((short)(s * gain));
                            }
                            // The buffer that completes the requested samples carries the
                            // end-of-stream flag itself, so no extra empty buffer is needed.
                            boolean ultimo = (restante - escribir) <= 0;
                            // Size is in bytes, two per sample.
                            enc.queueInputBuffer(inIdx, 0, escribir * 2, ptsUs,
                                    ultimo ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            fed += escribir;
                            ptsFrames += escribir / ch;
                            if (ultimo) inEos = true;
                        }
                    }
                }
            }

            int outIdx = enc.dequeueOutputBuffer(info, 10_000);
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The encoder's output format defines the muxer track; start must come after
                // addTrack and before any writeSampleData.
                audioTrack = muxer.addTrack(enc.getOutputFormat());
                muxer.start();
                muxAudio = true;
            } else if (outIdx >= 0) {
                ByteBuffer outBuf = enc.getOutputBuffer(outIdx);
                // Codec-config buffers are not written as samples, since the muxer gets that data
                // from the track format.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                // This check discards any sample that arrives before the muxer has started.
                if (info.size > 0 && muxAudio && outBuf != null) {
                    outBuf.position(info.offset);
                    outBuf.limit(info.offset + info.size);
                    muxer.writeSampleData(audioTrack, outBuf, info);
                }
                enc.releaseOutputBuffer(outIdx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outEos = true;
                }
            }
        }

        // Stopping the muxer finalizes the M4A; errors here are ignored and the file is returned
        // anyway.
        try { enc.stop(); enc.release(); } catch (Exception ignored) {}
        try { muxer.stop(); muxer.release(); } catch (Exception ignored) {}
        return m4a;
    }

    // ---- Muxado vídeo mudo + audio AAC --------------------------------------

    private static File combinar(Context ctx, File video, File audio,
                                 long durPistaUs) throws Exception {
        // El audio se recorta a `durPistaUs` consultando el tiempo de cada
        // muestra; `Long.MAX_VALUE` lo copia entero.
        File out = new File(ctx.getCacheDir(),
                "memfeel_video_audio_" + System.currentTimeMillis() + ".mp4");
        // Writes to a new time-stamped MP4 in the cache; both tracks are added before start, as
        // MediaMuxer requires.
        MediaMuxer muxer = new MediaMuxer(out.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        MediaExtractor exV = new MediaExtractor();
        MediaExtractor exA = new MediaExtractor();
        try {
            exV.setDataSource(video.getAbsolutePath());
            int vIn = seleccionarPista(exV, "video/");
            // A missing video or audio track returns null, and the finally block still releases
            // the muxer and extractors.
            if (vIn < 0) return null;
            exV.selectTrack(vIn);
            int vOut = muxer.addTrack(exV.getTrackFormat(vIn));

            exA.setDataSource(audio.getAbsolutePath());
            int aIn = seleccionarPista(exA, "audio/");
            if (aIn < 0) return null;
            exA.selectTrack(aIn);
            int aOut = muxer.addTrack(exA.getTrackFormat(aIn));

            muxer.start();
            // A single 1 MiB buffer is reused for every sample of both tracks, so each compressed
            // sample must fit in it.
            ByteBuffer buf = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // El vídeo se copia completo; el audio se recorta a durPistaUs
            copiarPista(exV, muxer, vOut, buf, info, Long.MAX_VALUE);
            // Tracks are copied one after the other: video in full, then audio up to durPistaUs.
            copiarPista(exA, muxer, aOut, buf, info, durPistaUs);
        } finally {
            try { muxer.stop(); muxer.release(); } catch (Exception ignored) {}
            try { exV.release(); } catch (Exception ignored) {}
            try { exA.release(); } catch (Exception ignored) {}
        }
        // The file is returned after the finally block has stopped the muxer.
        return out;
    }

    /**
     * Copies compressed samples unchanged until the extractor is exhausted or a sample's time
     * exceeds maxUs; e.g. maxUs 5000000 keeps samples stamped at or before 5 s. Sync samples are
     * marked as key frames, and other extractor flags are dropped.
     */
    private static void copiarPista(MediaExtractor ex, MediaMuxer muxer, int outTrack,
                                    ByteBuffer buf, MediaCodec.BufferInfo info, long maxUs) {
        while (true) {
            int size = ex.readSampleData(buf, 0);
            if (size < 0) break;
            long t = ex.getSampleTime();
            // Stops at the first sample past maxUs; Long.MAX_VALUE never triggers this.
            if (t > maxUs) break;
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = t;
            int flags = 0;
            if ((ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            info.flags = flags;
            muxer.writeSampleData(outTrack, buf, info);
            ex.advance();
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, or -1 when none
     * does.
     */
    private static int seleccionarPista(MediaExtractor ex, String prefijoMime) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefijoMime)) return i;
        }
        return -1;
    }

}
