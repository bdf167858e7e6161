package com.melsavio.memories.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.melsavio.memories.R;
import com.melsavio.memories.database.GestorBaseDatos;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilidades comunes a varias pantallas: contenido de la API, hashtags,
 * colores por emoción, fotos de perfil e imágenes en Base64.
 */
public final class AppUtils {

    /** Un hashtag: '#' seguido de letras (con tildes y eñe), cifras o '_'. */
    private static final Pattern PATRON_HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    /** Separa el título de la descripción dentro del campo "contenido" de la API. */
    private static final String SEPARADOR_CONTENIDO = "\n";

    private AppUtils() {
        // utilidad
    }

    // ==== CONTENIDO (título + descripción) ====

    /**
     * La API guarda un solo "contenido": el título en la primera línea y la descripción
     * en las siguientes. Los saltos de línea del título pasan a espacios para que
     * tituloDeContenido y cuerpoDeContenido devuelvan lo mismo que se combinó.
     */
    public static String combinarContenido(String titulo, String descripcion) {
        String t = titulo != null ? titulo.replace('\n', ' ').trim() : "";
        String d = descripcion != null ? descripcion.trim() : "";
        if (d.isEmpty()) return t;
        return t + SEPARADOR_CONTENIDO + d;
    }

    /** Primera línea del contenido; "" para null. */
    public static String tituloDeContenido(String contenido) {
        if (contenido == null) return "";
        int i = contenido.indexOf(SEPARADOR_CONTENIDO);
        return (i >= 0 ? contenido.substring(0, i) : contenido).trim();
    }

    /** Lo que sigue a la primera línea del contenido; "" si no hay descripción o es null. */
    public static String cuerpoDeContenido(String contenido) {
        if (contenido == null) return "";
        int i = contenido.indexOf(SEPARADOR_CONTENIDO);
        return i >= 0 ? contenido.substring(i + SEPARADOR_CONTENIDO.length()).trim() : "";
    }

    // ==== EMOCIONES ====

    /**
     * Color de la emoción en "#RRGGBB". Vale tanto para las claves de la API ("alegria")
     * como para las etiquetas ("ALEGRÍA"), que pasan por EmotionHelper.normalize.
     * Sin emoción o desconocida: blanco.
     */
    public static String obtenerHexDeEmocion(String emocion) {
        switch (EmotionHelper.normalize(emocion)) {
            case "ALEGRIA":   return "#FFDE59";
            case "CONFIANZA": return "#7ED957";
            case "PASION":    return "#FF66C4";
            case "RABIA":     return "#FF3131";
            case "MIEDO":     return "#8C52FF";
            case "TRISTEZA":  return "#004AAD";
            default:          return "#FFFFFF";
        }
    }

    /** Icono de la emoción, con el de alegría por defecto. */
    public static int obtenerIconoEmocion(String emocion) {
        switch (EmotionHelper.normalize(emocion)) {
            case "CONFIANZA": return R.drawable.alegria_x2;
            case "PASION":    return R.drawable.pasion;
            case "RABIA":     return R.drawable.enfado;
            case "MIEDO":     return R.drawable.miedo;
            case "TRISTEZA":  return R.drawable.tristeza;
            default:          return R.drawable.alegria;
        }
    }

    // ==== USUARIOS ====

    /** Nombre del usuario local con ese correo; si no existe, el texto recibido tal cual. */
    public static String obtenerNombreActual(String correoOAutor, GestorBaseDatos db) {
        if (correoOAutor == null || db == null) return correoOAutor;
        try {
            GestorBaseDatos.Usuario u = db.obtenerUsuarioPorCorreo(correoOAutor);
            if (u == null || u.nombre == null || u.nombre.trim().isEmpty()) return correoOAutor;
            String apellidos = u.apellidos != null ? u.apellidos.trim() : "";
            return apellidos.isEmpty() ? u.nombre.trim() : u.nombre.trim() + " " + apellidos;
        } catch (Exception e) {
            return correoOAutor;
        }
    }

    /** Foto del usuario con ese correo (URL o Base64); si no tiene, el placeholder. */
    public static void cargarFotoPerfil(Context context, ImageView iv, String correo, GestorBaseDatos db) {
        if (iv == null) return;
        String img = null;
        try {
            if (correo != null && db != null) img = db.obtenerImagenPorCorreo(correo);
        } catch (Exception ignored) { }
        if (img != null && img.startsWith("http")) {
            Glide.with(context).load(img)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .circleCrop()
                    .into(iv);
            return;
        }
        Bitmap bmp = (img != null && !img.isEmpty()) ? decodificarBase64(img) : null;
        if (bmp != null) iv.setImageBitmap(bmp);
        else iv.setImageResource(R.drawable.placeholder);
    }

    // ==== HASHTAGS ====

    /** El texto sin sus hashtags, con los espacios sobrantes recogidos. */
    public static String stripHashtags(String texto) {
        if (texto == null) return "";
        return PATRON_HASHTAG.matcher(texto).replaceAll("")
                .replaceAll("[ \\t]{2,}", " ")
                .replaceAll(" *\n *", "\n")
                .trim();
    }

    /** Los hashtags del texto en orden de aparición, cada uno con su '#'. */
    public static List<String> extractHashtags(String texto) {
        List<String> tags = new ArrayList<>();
        if (texto == null) return tags;
        Matcher m = PATRON_HASHTAG.matcher(texto);
        while (m.find()) tags.add(m.group());
        return tags;
    }

    /** Pinta una chip por hashtag del texto en el contenedor; lo oculta si no hay ninguno. */
    public static void inflarHashtags(Context context, LinearLayout contenedor, String texto, String colorHex) {
        if (context == null || contenedor == null) return;
        contenedor.removeAllViews();
        List<String> tags = extractHashtags(texto);
        contenedor.setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);
        int color = parsearColor(colorHex, Color.parseColor("#5E35B1"));
        float d = context.getResources().getDisplayMetrics().density;
        for (String tag : tags) {
            TextView chip = new TextView(context);
            chip.setText(tag);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            chip.setPadding((int) (10 * d), (int) (4 * d), (int) (10 * d), (int) (4 * d));
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(14 * d);
            gd.setColor(color);
            // Borde algo más oscuro para que la chip se vea también sobre una tarjeta blanca
            gd.setStroke(Math.max(1, (int) d), mezclar(color, Color.BLACK, 0.3f));
            chip.setBackground(gd);
            chip.setTextColor(esColorOscuro(colorHex) ? Color.WHITE : Color.parseColor("#263238"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd((int) (6 * d));
            contenedor.addView(chip, lp);
        }
    }

    /** Todos los hashtags de las descripciones, ordenados y sin repetir. */
    public static TreeSet<String> recopilarHashtags(List<GestorBaseDatos.Publicacion> pubs) {
        TreeSet<String> todos = new TreeSet<>();
        if (pubs == null) return todos;
        for (GestorBaseDatos.Publicacion p : pubs) {
            if (p != null) todos.addAll(extractHashtags(p.descripcion));
        }
        return todos;
    }

    /** True si no hay hashtags elegidos o si la descripción de la publicación lleva alguno de ellos. */
    public static boolean cumpleFiltroHashtags(GestorBaseDatos.Publicacion pub, Set<String> hashtags) {
        if (hashtags == null || hashtags.isEmpty()) return true;
        if (pub == null) return false;
        for (String tag : extractHashtags(pub.descripcion)) if (hashtags.contains(tag)) return true;
        return false;
    }

    // ==== COLORES ====

    /** Fondo en degradado del color de la emoción a un tono más claro, con las esquinas de la tarjeta. */
    public static void aplicarDegradado(CardView card, String hex) {
        if (card == null) return;
        int base = parsearColor(hex, Color.WHITE);
        int claro = mezclar(base, Color.WHITE, 0.45f);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{base, claro});
        gd.setCornerRadius(card.getRadius());
        card.setBackground(gd);
    }

    /** Luminancia ponderada por debajo de 0.5; un color que no se puede leer cuenta como claro. */
    public static boolean esColorOscuro(String hex) {
        try {
            int c = Color.parseColor(hex);
            return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255 < 0.5;
        } catch (Exception e) {
            return false;
        }
    }

    /** Tono muy suave del color de la emoción para el fondo del carrusel de imágenes. */
    public static int obtenerColorFondoCarrusel(String hex) {
        return mezclar(parsearColor(hex, Color.WHITE), Color.WHITE, 0.8f);
    }

    /** Corazón relleno o en contorno, teñido para que se lea sobre el color de la emoción. */
    public static void aplicarColorFavorito(ImageView iv, boolean favorito, String hex) {
        if (iv == null) return;
        iv.setImageResource(favorito ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        int tinte;
        if (esColorOscuro(hex)) tinte = Color.WHITE;
        else if (hex == null || hex.equalsIgnoreCase("#FFFFFF")) tinte = Color.parseColor("#E53935");
        else tinte = mezclar(parsearColor(hex, Color.GRAY), Color.BLACK, 0.45f);
        iv.setImageTintList(ColorStateList.valueOf(tinte));
        iv.setAlpha(1f);
    }

    // ==== IMÁGENES ====

    public static String bitmapToBase64Max1MB(Bitmap bitmap) {
        return bitmapToBase64MaxMB(bitmap, 1);
    }

    public static String bitmapToBase64Max5MB(Bitmap bitmap) {
        return bitmapToBase64MaxMB(bitmap, 5);
    }

    /**
     * JPEG en Base64 (sin saltos de línea) que no pasa de maxMB megas: baja la calidad
     * y, si no basta, reduce el tamaño de la imagen. Null para un bitmap null.
     */
    public static String bitmapToBase64MaxMB(Bitmap bitmap, int maxMB) {
        if (bitmap == null) return null;
        long limite = (long) maxMB * 1024 * 1024;
        Bitmap actual = bitmap;
        for (int intento = 0; intento < 12; intento++) {
            for (int calidad = 90; calidad >= 30; calidad -= 20) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                actual.compress(Bitmap.CompressFormat.JPEG, calidad, out);
                // Base64 ocupa 4 caracteres por cada 3 bytes
                if ((out.size() + 2L) / 3 * 4 <= limite) {
                    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                }
            }
            int w = Math.max(1, (int) (actual.getWidth() * 0.7f));
            int h = Math.max(1, (int) (actual.getHeight() * 0.7f));
            actual = Bitmap.createScaledBitmap(actual, w, h, true);
        }
        return "";
    }

    /**
     * Imágenes de la publicación: la principal y luego las entradas de mediaExtra de tipo
     * "imagen" con "base64" no vacío (URL o Base64). Nunca null.
     */
    public static List<String> getAllImages(GestorBaseDatos.Publicacion pub) {
        List<String> lista = new ArrayList<>();
        if (pub == null) return lista;
        if (pub.imagen != null && !pub.imagen.isEmpty()) lista.add(pub.imagen);
        if (pub.mediaExtra != null && !pub.mediaExtra.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(pub.mediaExtra);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null && "imagen".equals(obj.optString("tipo"))
                            && !obj.optString("base64").isEmpty()) {
                        lista.add(obj.optString("base64"));
                    }
                }
            } catch (Exception ignored) { }
        }
        return lista;
    }

    /**
     * Decodifica una imagen de álbum: URL http(s) (se lee en el hilo del llamador, que debe
     * ser de fondo), data URI o Base64, con el lado mayor en maxPx como mucho. Null si no se puede.
     */
    public static Bitmap decodeImagenAlbum(String src, int maxPx) {
        if (src == null || src.trim().isEmpty()) return null;
        try {
            byte[] bytes;
            String s = src.trim();
            if (s.startsWith("http://") || s.startsWith("https://")) {
                HttpURLConnection con = (HttpURLConnection) new URL(s).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(20000);
                try (InputStream in = con.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    bytes = out.toByteArray();
                } finally {
                    con.disconnect();
                }
            } else {
                if (s.startsWith("data:")) s = s.substring(s.indexOf(',') + 1);
                bytes = Base64.decode(s, Base64.DEFAULT);
            }
            return escalarBytes(bytes, maxPx);
        } catch (Throwable e) {
            return null;
        }
    }

    // ==== PRIVADOS ====

    private static Bitmap escalarBytes(byte[] bytes, int maxPx) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, op);
        int muestra = 1;
        if (maxPx > 0) {
            while (Math.max(op.outWidth, op.outHeight) / (muestra * 2) >= maxPx) muestra *= 2;
        }
        op = new BitmapFactory.Options();
        op.inSampleSize = muestra;
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, op);
        if (bmp == null || maxPx <= 0) return bmp;
        int lado = Math.max(bmp.getWidth(), bmp.getHeight());
        if (lado <= maxPx) return bmp;
        float f = (float) maxPx / lado;
        return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * f)),
                Math.max(1, Math.round(bmp.getHeight() * f)), true);
    }

    private static Bitmap decodificarBase64(String img) {
        try {
            String s = img.startsWith("data:") ? img.substring(img.indexOf(',') + 1) : img;
            byte[] b = Base64.decode(s, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static int parsearColor(String hex, int porDefecto) {
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return porDefecto;
        }
    }

    /** Mezcla a con b en la proporción dada (0 = a, 1 = b). */
    private static int mezclar(int a, int b, float proporcion) {
        float p = Math.max(0f, Math.min(1f, proporcion));
        int r = Math.round(Color.red(a) * (1 - p) + Color.red(b) * p);
        int g = Math.round(Color.green(a) * (1 - p) + Color.green(b) * p);
        int bl = Math.round(Color.blue(a) * (1 - p) + Color.blue(b) * p);
        return Color.rgb(r, g, bl);
    }
}
