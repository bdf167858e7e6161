// Stand-in for the Memfeel companion service, which the code does not name and which can't be had
// here: each reply is built on the device from the user's message with EmotionHelper (the emotion
// the message names, its emoji and its phrase). No text leaves the device.
package com.melsavio.memories.stubs.ia;

import android.os.Handler;
import android.os.Looper;

import com.melsavio.memories.utils.EmotionHelper;

public final class CompaneroMemfeel {

    /** Recibe la respuesta y la emoción detectada ("ALEGRIA"…, o "" si el mensaje no nombra ninguna). */
    public interface Oyente {
        void alResponder(String respuesta, String emocion);
    }

    /** Raíces de palabras (ya normalizadas) que delatan cada emoción. */
    private static final String[][] RAICES = {
            {"ALEGRIA", "ALEGR", "FELIZ", "CONTENT", "HAPPY", "GLAD"},
            {"CONFIANZA", "CONFI", "SEGUR", "TRANQUIL", "CONFIDEN", "CALM"},
            {"PASION", "PASION", "AMOR", "ENAMOR", "ILUSION", "LOVE"},
            {"RABIA", "RABIA", "ENFAD", "ENOJ", "FURIA", "ANGRY", "ANGER"},
            {"MIEDO", "MIEDO", "ASUST", "ANSIED", "NERVIOS", "AFRAID", "SCARED", "FEAR"},
            {"TRISTEZA", "TRIST", "LLOR", "SOLEDAD", "SOLO", "SAD", "LONELY"},
    };

    private CompaneroMemfeel() { }

    /** Contesta al mensaje en el hilo principal, tras el turno actual (como una respuesta de red). */
    public static void responder(String mensaje, Oyente oyente) {
        String emocion = detectarEmocion(mensaje);
        String respuesta = emocion.isEmpty()
                ? "✨ Te leo. ¿Qué emoción pondrías a lo que me cuentas: alegría, confianza, pasión, rabia, miedo o tristeza?"
                : EmotionHelper.getEmoji(emocion) + " " + EmotionHelper.getPhrase(emocion, null)
                        + " ¿Quieres contarme algo más?";
        new Handler(Looper.getMainLooper()).post(() -> oyente.alResponder(respuesta, emocion));
    }

    private static String detectarEmocion(String mensaje) {
        String texto = EmotionHelper.normalize(mensaje);
        for (String[] fila : RAICES) {
            for (int i = 1; i < fila.length; i++) {
                if (texto.contains(fila[i])) return fila[0];
            }
        }
        return "";
    }
}
