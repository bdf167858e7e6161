/*
 * Stand-in replacement of the Memories app's REST backend, for local runs and tests only.
 * This file holds the in-memory data, the visibility rules and the JSON shapes of the replies.
 * Field names follow the app's model classes (com.melsavio.memories.data.remote.model).
 */
package com.melsavio.memories.stubs.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** In-memory data. Callers hold the lock on the Store instance while they use it. */
final class Store {

    static final class User {
        int id; Integer referidoPor; int invitaciones;
        String name, apellido1, apellido2, email, passHash, salt, ciudad, pais, fechaNac,
                googleId, referralCode, verifiedAt, createdAt, telefono, fotoPerfil;
        final Set<Integer> friends = new LinkedHashSet<>();
    }
    static final class Media { String file, type; int owner; byte[] data; }
    static final class Peticion { int id, emisor, receptor; String estado, createdAt; }
    static final class Post {
        int id, userId; Integer communityId;
        String contenido, visibility, emocion, fecha, categoria, createdAt, updatedAt;
        List<Integer> visibleTo = new ArrayList<>();
        List<String> images = new ArrayList<>();          // media file names, first = main photo
    }
    static final class Comment { int id, pubId, userId; String contenido, createdAt; }
    static final class Reaction { int id, userId, pubId; String tipo, createdAt; }
    static final class Member { int id, userId, communityId; String role, status; }
    static final class Community {
        int id, createdBy; String name, description, createdAt, updatedAt, imagen, banner;
        final List<Member> members = new ArrayList<>();
        final List<Integer> posts = new ArrayList<>();
    }
    static final class Family {
        long id, nodeId; int userId; Long parent1, parent2;
        String nombre, apellidos, relacion, foto, email;
    }
    static final class Capsula { long id; int userId; String titulo, texto, fecha; List<String> images; }
    static final class Incidencia {
        int id, userId; String tipo, descripcion, email, estado, createdAt; List<String> images;
    }
    // These three are sent as they are: their field names are the JSON names, owner is transient.
    static final class Diary {
        long id; int user_id; String content, emocion, created_at, updated_at;
        List<String> images = new ArrayList<>();
    }
    static final class Legacy {
        long id; transient int userId; String type, title, date_from, date_to, status, created_at, updated_at;
    }
    static final class Fecha {
        long id; transient int userId; String concepto, mensaje, fecha, tipo, periodo, created_at;
        boolean favorito, activo = true;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final Map<Integer, Peticion> peticiones = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Reaction> reactions = new LinkedHashMap<>();
    final Map<Integer, Community> communities = new LinkedHashMap<>();
    final List<Family> family = new ArrayList<>();
    final Map<Long, Diary> diaries = new LinkedHashMap<>();
    final Map<Long, Legacy> legacies = new LinkedHashMap<>();
    final Map<Long, Capsula> capsulas = new LinkedHashMap<>();
    final Map<Integer, Incidencia> incidencias = new LinkedHashMap<>();
    final Map<Long, Fecha> fechas = new LinkedHashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    int next(String kind) { return seq.merge(kind, 1, Integer::sum); }

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"));
    }

    // Users and tokens
    String randomString(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    User newUser(String name, String email, String password) {
        User u = new User();
        u.id = next("user");
        u.name = name;
        u.email = email;
        u.salt = randomString("abcdef0123456789", 16);
        u.passHash = password == null ? null : hash(u.salt, password);
        do u.referralCode = randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
        while (byReferral(u.referralCode) != null);
        u.createdAt = now();
        users.put(u.id, u);
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User byReferral(String code) {
        for (User u : users.values()) if (u.referralCode != null && u.referralCode.equalsIgnoreCase(code)) return u;
        return null;
    }

    /** A Sanctum-style "id|secret" token. */
    String issueToken(User u) {
        String t = next("token") + "|" + randomString("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 40);
        // Unlike Laravel Sanctum, which saves only a SHA-256 hash of the secret after the bar and
        // finds a token by the id in front of it, this stub keeps the whole plain "id|secret"
        // string as the map key, so a lookup here matches only the exact full string.
        tokens.put(t, u.id);
        return t;
    }

    boolean friends(int a, int b) { User u = users.get(a); return u != null && u.friends.contains(b); }

    // Visibility
    /** Owner always; public: anyone signed in; private: owner only; custom: listed users who are still friends. */
    boolean canSee(User viewer, Post p) {
        if (p.userId == viewer.id || "public".equals(p.visibility)) return true;
        return "custom".equals(p.visibility) && p.visibleTo.contains(viewer.id) && friends(p.userId, viewer.id);
    }

    boolean isMember(Community c, int userId) {
        for (Member m : c.members) if (m.userId == userId) return true;
        return false;
    }

    // Media
    /**
     * Stores a data URI or bare base64 image and returns its file name. A URL already served here
     * is reused. Returns null when the value is not a decodable JPEG, PNG, GIF or WebP image.
     */
    String putImage(String value, int owner) {
        if (value == null) return null;
        String s = value.trim();
        int at = s.indexOf("/media/");
        if (s.startsWith("http") && at >= 0 && media.containsKey(s.substring(at + 7))) return s.substring(at + 7);
        if (s.startsWith("data:")) {
            int comma = s.indexOf(',');
            if (comma < 0 || !s.substring(0, comma).endsWith(";base64")) return null;
            s = s.substring(comma + 1);
        }
        s = s.replaceAll("\\s", "");
        byte[] data;
        try { data = Base64.getDecoder().decode(s); } catch (IllegalArgumentException e) { return null; }
        String type = sniff(data);
        if (type == null) return null;
        Media m = new Media();
        m.file = next("media") + (type.equals("image/jpeg") ? ".jpg" : "." + type.substring(6));
        m.type = type; m.owner = owner; m.data = data;
        media.put(m.file, m);
        return m.file;
    }

    /** Image type from the file's magic bytes. */
    private static String sniff(byte[] d) {
        String h = new String(d, 0, Math.min(d.length, 12), StandardCharsets.ISO_8859_1);
        if (h.startsWith("\u00FF\u00D8\u00FF")) return "image/jpeg";
        if (h.startsWith("\u0089PNG")) return "image/png";
        if (h.startsWith("GIF8")) return "image/gif";
        return h.startsWith("RIFF") && h.startsWith("WEBP", 8) ? "image/webp" : null;
    }

    void dropImages(List<String> files) { if (files != null) for (String f : files) media.remove(f); }

    long spaceUsed(int userId) {
        long n = 0;
        for (Media m : media.values()) if (m.owner == userId) n += m.data.length;
        return n;
    }

    // JSON shapes
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String url(String base, String file) { return file == null ? null : base + "/media/" + file; }

    static List<String> urls(String base, List<String> files) {
        List<String> out = new ArrayList<>();
        if (files != null) for (String f : files) out.add(url(base, f));
        return out;
    }

    /** RemoteUser. Referral data, Google id and used space only go to the user themself. */
    Map<String, Object> user(User u, boolean self) {
        if (u == null) return null;
        return map("id", u.id, "name", u.name, "primer_apellido", u.apellido1, "segundo_apellido", u.apellido2,
                "email", u.email, "ciudad", u.ciudad, "pais", u.pais, "fecha_nacimiento", u.fechaNac,
                "avatar", null, "descripcion", null, "google_id", self ? u.googleId : null, "facebook_id", null,
                "email_verified_at", u.verifiedAt, "suspendido", 0,
                "foto_perfil_url", null, "foto_portada_url", null, "foto_perfil", u.fotoPerfil, "foto_portada", null,
                "telefono", self ? u.telefono : null,
                "referral_code", self ? u.referralCode : null, "invitaciones_exitosas", self ? u.invitaciones : 0,
                "is_premium", false, "espacio_usado", self ? spaceUsed(u.id) : 0, "created_at", u.createdAt);
    }

    Map<String, Object> user(int id) { return user(users.get(id), false); }

    Map<String, Object> post(Post p, User viewer, String base) {
        List<Object> imgs = new ArrayList<>();
        for (int i = 0; i < p.images.size(); i++) {
            String f = p.images.get(i);
            imgs.add(map("id", Integer.parseInt(f.substring(0, f.indexOf('.'))), "url", url(base, f),
                    "storage_path", "publicaciones/" + f, "filename", f, "order", i));
        }
        List<Object> menciones = new ArrayList<>();
        if ("custom".equals(p.visibility)) for (int id : p.visibleTo) menciones.add(user(id));
        String main = p.images.isEmpty() ? null : p.images.get(0);
        Map<String, Object> m = map("id", p.id, "user_id", p.userId, "emocion", p.emocion, "fecha", p.fecha,
                "categoria", p.categoria, "contenido", p.contenido,
                "urlfoto", main == null ? null : "publicaciones/" + main, "urlfoto_url", url(base, main),
                "visibility", p.visibility, "user", user(p.userId), "images", imgs, "menciones", menciones,
                "community_id", p.communityId, "created_at", p.createdAt, "updated_at", p.updatedAt);
        if (viewer.id == p.userId) m.put("visible_to", p.visibleTo);
        return m;
    }

    Map<String, Object> comment(Comment c, Map<String, Object> publicacion) {
        return map("id", c.id, "publicacion_id", c.pubId, "user_id", c.userId, "contenido", c.contenido,
                "created_at", c.createdAt, "publicacion", publicacion, "user", user(c.userId));
    }

    Map<String, Object> reaction(Reaction r, Map<String, Object> publicacion) {
        return map("id", r.id, "user_id", r.userId, "publicacion_id", r.pubId, "tipo_reaccion", r.tipo,
                "created_at", r.createdAt, "publicacion", publicacion);
    }

    Map<String, Object> peticion(Peticion p) {
        return map("id", p.id, "emisor_id", p.emisor, "receptor_id", p.receptor, "estado", p.estado,
                "emisor", user(p.emisor), "receptor", user(p.receptor), "created_at", p.createdAt);
    }

    /** Community; with posts for the detail view, without them (null) in lists. */
    Map<String, Object> community(Community c, User viewer, String base, boolean withPosts) {
        List<Object> members = new ArrayList<>();
        for (Member m : c.members)
            members.add(map("id", m.id, "user_id", m.userId, "community_id", m.communityId,
                    "role", m.role, "status", m.status, "user", user(m.userId)));
        List<Object> pubs = null;
        if (withPosts) {
            pubs = new ArrayList<>();
            for (int i = c.posts.size() - 1; i >= 0; i--) {
                Post p = posts.get(c.posts.get(i));
                if (p != null && canSee(viewer, p)) pubs.add(post(p, viewer, base));
            }
        }
        return map("id", c.id, "name", c.name, "description", c.description, "created_at", c.createdAt,
                "updated_at", c.updatedAt, "created_by", c.createdBy, "members", members,
                "publicaciones", pubs, "creator", user(c.createdBy),
                "imagen", url(base, c.imagen), "banner", url(base, c.banner));
    }

    Map<String, Object> family(Family f) {
        User linked = f.email == null ? null : byEmail(f.email);
        return map("id", f.id, "nombre", f.nombre, "apellidos", f.apellidos, "relacion", f.relacion,
                "node_id", f.nodeId, "parent_node_id", f.parent1, "parent_node_id2", f.parent2, "foto", f.foto,
                "linked_user_id", linked == null ? null : linked.id, "email", f.email, "en_app", linked != null);
    }

    /** RemoteCapsula: imagenes is a JSON array string, here of image URLs. */
    Map<String, Object> capsula(Capsula c, String base) {
        String imgs = c.images == null || c.images.isEmpty() ? null
                : new com.google.gson.Gson().toJson(urls(base, c.images));
        return map("id", c.id, "fecha_creacion", c.fecha, "imagenes", imgs, "titulo", c.titulo, "texto", c.texto);
    }

    Map<String, Object> incidencia(Incidencia i, String base) {
        return map("id", i.id, "tipo", i.tipo, "descripcion", i.descripcion, "email_contacto", i.email,
                "estado", i.estado, "imagenes_urls", urls(base, i.images), "created_at", i.createdAt);
    }
}
