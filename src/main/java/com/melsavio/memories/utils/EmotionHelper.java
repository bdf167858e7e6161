/*
 * Maps an emotion name to an accent color, a dark background color and an emoji, a category name
 * to an emoji, and an emotion plus category pair to a short phrase. Every emotion lookup first
 * passes its input through normalize, so letter case, surrounding spaces and accented vowels or Ñ
 * do not change the result. Categories are only upper-cased and trimmed. Each method returns a
 * fixed fallback for null or unrecognised input instead of throwing. No state is kept, so the
 * static methods can be called in any order.
 */
package com.melsavio.memories.utils;

import android.graphics.Color;

/**
 * Helper centralizado para colores, emojis y frases por emoción.
 * Usado en toda la app para mantener coherencia visual:
 *   ALEGRIA   → #ffde59  (amarillo dorado)
 *   CONFIANZA → #7ed957  (verde lima)
 *   PASION    → #ff66c4  (rosa fucsia)
 *   RABIA     → #ff3131  (rojo brillante)
 *   MIEDO     → #8c52ff  (violeta)
 *   TRISTEZA  → #004aad  (azul oscuro)
 */
public class EmotionHelper {

    /**
     * Returns the accent color as a packed int from Color.parseColor; a six-digit hex gives an
     * opaque color. For example, " alegría" normalizes to ALEGRIA and yields #ffde59.
     */
    public static int getColor(String emocion) {
        switch (normalize(emocion)) {
            case "ALEGRIA":   return Color.parseColor("#ffde59");
            case "CONFIANZA": return Color.parseColor("#7ed957");
            case "PASION":    return Color.parseColor("#ff66c4");
            case "RABIA":     return Color.parseColor("#ff3131");
            case "MIEDO":     return Color.parseColor("#8c52ff");
            case "TRISTEZA":  return Color.parseColor("#004aad");
            // Reached for null input, because normalize turns it into "", and for any name outside
            // the six emotions.
            default:          return Color.parseColor("#018FB8");
        }
    }

    /**
     * Dark background partner of getColor, with the same six keys and the same normalization, so
     * both methods resolve the same input to the same emotion; unknown names get #0A1E28.
     */
    public static int getDarkBgColor(String emocion) {
        switch (normalize(emocion)) {
            case "ALEGRIA":   return Color.parseColor("#3D2F00");
            case "CONFIANZA": return Color.parseColor("#0D2200");
            case "PASION":    return Color.parseColor("#3D0020");
            case "RABIA":     return Color.parseColor("#3D0000");
            case "MIEDO":     return Color.parseColor("#1A0040");
            case "TRISTEZA":  return Color.parseColor("#00112E");
            default:          return Color.parseColor("#0A1E28");
        }
    }

    /**
     * Uses the same normalization as the color methods, so an emotion that gets a color also gets
     * its matching emoji; null, empty or unknown names get the sparkle.
     */
    public static String getEmoji(String emocion) {
        switch (normalize(emocion)) {
            case "ALEGRIA":   return "😊";
            case "CONFIANZA": return "💚";
            case "PASION":    return "💖";
            case "RABIA":     return "🔥";
            case "MIEDO":     return "😨";
            case "TRISTEZA":  return "💙";
            default:          return "✨";
        }
    }

    /** Emoji asociado a la categoría del recuerdo. */
    public static String getCategoryEmoji(String categoria) {
        // Checked before the switch because switching on a null String throws
        // NullPointerException; null and unknown categories both end with the pin emoji.
        if (categoria == null) return "📌";
        // Only case and surrounding spaces are ignored here, so " ocio " matches OCIO.
        switch (categoria.toUpperCase().trim()) {
            case "FAMILIA":  return "👨‍👩‍👧";
            case "AMISTAD":  return "🤝";
            case "PAREJA":   return "💑";
            case "TRABAJO":  return "💼";
            case "DEPORTE":  return "⚽";
            case "OCIO":     return "🎉";
            default:         return "📌";
        }
    }

    /** Frase específica del cuadrante emoción+categoría. */
    public static String getPhrase(String emocion, String categoria) {
        // The emotion is fully normalized, but the category is only upper-cased and trimmed, and a
        // null category becomes "" so the equals calls below never throw and fall through to the
        // per-emotion fallback.
        String e = normalize(emocion);
        String c = categoria != null ? categoria.toUpperCase().trim() : "";

        // ── ALEGRIA × 6 ───────────────────────────────────────────────────
        if ("ALEGRIA".equals(e) && "FAMILIA".equals(c))
            return "La alegría se multiplica cuando se comparte en familia.";
        // Each check needs both values to match exactly, and every emotion and category pair
        // appears once, so the first match is the only match and the order of checks does not
        // change the result.
        if ("ALEGRIA".equals(e) && "AMISTAD".equals(c))
            return "Los mejores recuerdos nacen entre risas con los amigos.";
        if ("ALEGRIA".equals(e) && "PAREJA".equals(c))
            return "Cada instante junto a ti es un regalo que atesoro.";
        if ("ALEGRIA".equals(e) && "TRABAJO".equals(c))
            return "El esfuerzo que da frutos es la mayor satisfacción.";
        if ("ALEGRIA".equals(e) && "DEPORTE".equals(c))
            return "El cuerpo celebra cada logro con energía pura.";
        if ("ALEGRIA".equals(e) && "OCIO".equals(c))
            return "Vivir el momento es el arte más valioso.";

        // ── CONFIANZA × 6 ─────────────────────────────────────────────────
        if ("CONFIANZA".equals(e) && "FAMILIA".equals(c))
            return "En familia encontramos nuestra fortaleza más auténtica.";
        if ("CONFIANZA".equals(e) && "AMISTAD".equals(c))
            return "Un verdadero amigo es aquel en quien confías sin condiciones.";
        if ("CONFIANZA".equals(e) && "PAREJA".equals(c))
            return "La confianza es el cimiento de cada gran amor.";
        if ("CONFIANZA".equals(e) && "TRABAJO".equals(c))
            return "La seguridad en uno mismo abre todas las puertas.";
        if ("CONFIANZA".equals(e) && "DEPORTE".equals(c))
            return "Creer en ti mismo es el primer paso hacia la victoria.";
        if ("CONFIANZA".equals(e) && "OCIO".equals(c))
            return "El descanso recarga el alma y renueva la confianza.";

        // ── PASION × 6 ────────────────────────────────────────────────────
        if ("PASION".equals(e) && "FAMILIA".equals(c))
            return "El amor por la familia es la pasión más pura que existe.";
        if ("PASION".equals(e) && "AMISTAD".equals(c))
            return "La amistad verdadera se vive con el corazón a pleno.";
        // For example, ("Pasión", " pareja ") becomes PASION and PAREJA and returns this phrase.
        if ("PASION".equals(e) && "PAREJA".equals(c))
            return "Contigo cada día es una aventura que no cambiaría por nada.";
        if ("PASION".equals(e) && "TRABAJO".equals(c))
            return "Cuando trabajas con pasión, el éxito llega naturalmente.";
        if ("PASION".equals(e) && "DEPORTE".equals(c))
            return "La pasión por el deporte te lleva más lejos de lo imaginado.";
        if ("PASION".equals(e) && "OCIO".equals(c))
            return "Vivir con pasión convierte cada momento en extraordinario.";

        // ── RABIA × 6 ─────────────────────────────────────────────────────
        if ("RABIA".equals(e) && "FAMILIA".equals(c))
            return "Incluso en las tormentas, la familia siempre encuentra el camino.";
        // RABIA phrases frame anger as growth; the pairing logic is the same as in the blocks
        // above.
        if ("RABIA".equals(e) && "AMISTAD".equals(c))
            return "Las diferencias nos hacen crecer cuando hay amor de fondo.";
        if ("RABIA".equals(e) && "PAREJA".equals(c))
            return "Cada obstáculo superado juntos nos hace más fuertes.";
        if ("RABIA".equals(e) && "TRABAJO".equals(c))
            return "La frustración es el combustible del cambio y la superación.";
        if ("RABIA".equals(e) && "DEPORTE".equals(c))
            return "Canaliza tu energía y conviértela en fuerza imparable.";
        if ("RABIA".equals(e) && "OCIO".equals(c))
            return "Algunos momentos nos enseñan más de lo que esperábamos.";

        // ── MIEDO × 6 ─────────────────────────────────────────────────────
        if ("MIEDO".equals(e) && "FAMILIA".equals(c))
            return "El miedo desaparece cuando tenemos a los nuestros al lado.";
        if ("MIEDO".equals(e) && "AMISTAD".equals(c))
            return "Los miedos se achican cuando los compartes con quien te quiere.";
        if ("MIEDO".equals(e) && "PAREJA".equals(c))
            return "Tu mano me da el valor que necesito para enfrentarlo todo.";
        if ("MIEDO".equals(e) && "TRABAJO".equals(c))
            return "Cada reto superado deja el miedo más pequeño.";
        if ("MIEDO".equals(e) && "DEPORTE".equals(c))
            return "El miedo al límite es lo que te impulsa a superarlo.";
        if ("MIEDO".equals(e) && "OCIO".equals(c))
            return "A veces lo desconocido es el comienzo de la mejor aventura.";

        // ── TRISTEZA × 6 ──────────────────────────────────────────────────
        if ("TRISTEZA".equals(e) && "FAMILIA".equals(c))
            return "La familia es el refugio en los momentos más difíciles.";
        // This is the last block of pairs; a known emotion with no matching category drops to the
        // switch below.
        if ("TRISTEZA".equals(e) && "AMISTAD".equals(c))
            return "Los amigos que están en la tristeza son los que de verdad importan.";
        if ("TRISTEZA".equals(e) && "PAREJA".equals(c))
            return "Incluso en los días grises, tu presencia lo ilumina todo.";
        if ("TRISTEZA".equals(e) && "TRABAJO".equals(c))
            return "Los días difíciles nos moldean para enfrentar los mejores.";
        if ("TRISTEZA".equals(e) && "DEPORTE".equals(c))
            return "El cuerpo también llora, pero siempre vuelve a levantarse.";
        if ("TRISTEZA".equals(e) && "OCIO".equals(c))
            return "Algunos silencios son necesarios para escuchar el alma.";

        // ── Fallback por emoción ──────────────────────────────────────────
        switch (e) {
            // Reached when the emotion is known but the category is null, empty or not one of the
            // six, e.g. ("MIEDO", "VIAJES") returns the courage phrase for MIEDO.
            case "ALEGRIA":   return "Cada momento feliz es un tesoro que guardamos en el corazón.";
            case "CONFIANZA": return "La confianza en uno mismo es la mayor fortaleza.";
            case "PASION":    return "Vive con pasión, recuerda con el alma.";
            case "RABIA":     return "La intensidad de los sentimientos nos define.";
            case "MIEDO":     return "El coraje no es ausencia de miedo, sino enfrentarlo.";
            case "TRISTEZA":  return "Las emociones profundas son las que más nos enseñan.";
            // An unknown emotion always ends here whatever the category, because every pair check
            // above needs one of the six emotions.
            default:          return "Cada recuerdo es una página de tu historia.";
        }
    }

    /** Normaliza a mayúsculas sin tildes ni eñe, para que "ALEGRÍA" y "ALEGRIA" den un solo valor. */
    public static String normalize(String s) {
        // Returning "" instead of null lets each caller's switch fall to its default case rather
        // than throw.
        if (s == null) return "";
        // Upper-casing runs before the replacements, so a lowercase "í" first becomes "Í" and then
        // "I". Only the five acute vowels and Ñ are mapped, so other marks such as Ü stay as they
        // are and will not match any key.
        return s.toUpperCase()
                .replace('Á', 'A').replace('É', 'E').replace('Í', 'I')
                .replace('Ó', 'O').replace('Ú', 'U').replace('Ñ', 'N')
                .trim();
    }
}
