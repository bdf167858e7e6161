/*
 * Stand-in replacement of the Memories app's REST backend, for local runs and tests only.
 * It serves every endpoint of ApiService under /api/app/ from in-memory data (see Store), and
 * serves uploaded images back under /media/. Nothing is persisted; each start begins empty.
 *
 * Run: java -cp <classes>:gson-2.8.5.jar com.melsavio.memories.stubs.backend.BackendServer [port]
 *      (or -Dbackend.port=PORT; default 8089). In tests: BackendServer.start(0), port(), stop().
 */
package com.melsavio.memories.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melsavio.memories.stubs.backend.Store.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melsavio.memories.stubs.backend.Store.map;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int PUBLIC = 0, AUTH = 1, OPTIONAL = 2;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@$!%*?&]).{8,}$");
    private static final String[] CATEGORIAS = {"familia", "amigos", "pareja", "trabajo", "deporte", "otros"};
    private static final String[] EMOCIONES = {"alegria", "tristeza", "rabia", "miedo", "pasion", "confianza"};
    private static final String[] LEGACY_TYPES = {"custom", "birthday", "end_of_year", "full_life"};
    private static final String[] INCIDENCIA_TIPOS = {"bug", "contenido_inapropiado", "cuenta", "sugerencia", "otro"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store db = new Store();
    private final List<Route> routes = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("backend.port", args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        BackendServer s = start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + "/api/app/");
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException { return new BackendServer(port); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    private BackendServer(int port) throws IOException {
        registerRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // HTTP plumbing
    private interface Handler { Object run(Req r); }

    /** A route; in its pattern {id} matches digits only and {code} any one path segment. */
    private static final class Route {
        final String method; final Pattern path; final int auth; final Handler handler;
        Route(String method, String pattern, int auth, Handler handler) {
            this.method = method; this.auth = auth; this.handler = handler;
            path = Pattern.compile(pattern.replace("{id}", "(\\d{1,9})").replace("{code}", "([^/]+)"));
        }
    }

    private static final class Req {
        String base, token; JsonObject body; Map<String, String> query; List<String> params; User user;
        int id(int i) { return Integer.parseInt(params.get(i)); }
        int me() { return user.id; }
    }

    private static final class Res {
        final int status; final Object body;
        Res(int status, Object body) { this.status = status; this.body = body; }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final Object body;
        HttpError(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    /** 201 Created when isNew, else a plain 200. */
    private static Res created(boolean isNew, Object body) { return new Res(isNew ? 201 : 200, body); }

    private static HttpError err(int status, String message) { return new HttpError(status, map("message", message)); }

    private static Map<String, Object> ok(String message) { return map("success", true, "message", message); }

    private static Map<String, Object> ok(String message, Object data) { return map("success", true, "message", message, "data", data); }

    private void on(String method, String pattern, int auth, Handler h) { routes.add(new Route(method, pattern, auth, h)); }

    private void handle(HttpExchange ex) {
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/media/") && ex.getRequestMethod().equals("GET")) {
                Media m;
                synchronized (db) { m = db.media.get(path.substring(7)); }
                if (m == null) throw err(404, "Archivo no encontrado.");
                status = 200; out = m.data; type = m.type;
            } else if (path.startsWith("/api/app/")) {
                Res res = dispatch(ex, path.substring(9));
                status = res.status; out = GSON.toJson(res.body).getBytes(UTF_8);
            } else throw err(404, "Ruta no encontrada.");
        } catch (HttpError e) {
            status = e.status; out = GSON.toJson(e.body).getBytes(UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500; out = GSON.toJson(map("message", "Server Error: " + e)).getBytes(UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            ex.close();
        }
    }

    private Res dispatch(HttpExchange ex, String rawPath) throws IOException {
        String path = rawPath.replaceAll("/+$", "");
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.path.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method.equals(method)) continue;
            Req r = new Req();
            r.params = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) r.params.add(URLDecoder.decode(m.group(i).replace("+", "%2B"), UTF_8));
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null && host.matches("[A-Za-z0-9.\\-\\[\\]:]+") ? host : "127.0.0.1:" + port());
            r.query = parseQuery(ex.getRequestURI().getRawQuery());
            r.body = parseBody(ex.getRequestBody().readAllBytes());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (db) {
                authenticate(r, auth, rt.auth);
                Object o = rt.handler.run(r);
                return o instanceof Res ? (Res) o : new Res(200, o);
            }
        }
        throw pathKnown ? err(405, "Método no permitido para esta ruta.") : err(404, "Ruta no encontrada.");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return q;
    }

    private static JsonObject parseBody(byte[] raw) {
        String s = new String(raw, UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        try {
            JsonElement e = new JsonParser().parse(s);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // Falls through to the error below.
        }
        throw err(400, "El cuerpo de la petición debe ser un objeto JSON.");
    }

    /** Bearer tokens. A token that is sent but unknown is refused even where a session is optional. */
    private void authenticate(Req r, String header, int mode) {
        if (mode != PUBLIC && header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            r.token = header.substring(7).trim();
            Integer uid = db.tokens.get(r.token);
            if (uid == null) throw err(401, "Unauthenticated.");
            r.user = db.users.get(uid);
        }
        if (mode == AUTH && r.user == null) throw err(401, "Unauthenticated.");
    }

    // Validation: Laravel-style 422 {message, errors:{field:[text]}}
    private static HttpError validation(Map<String, List<String>> errs) {
        int n = 0;
        for (List<String> l : errs.values()) n += l.size();
        String first = errs.values().iterator().next().get(0);
        String msg = n == 1 ? first : first + " (y " + (n - 1) + (n == 2 ? " error más)" : " errores más)");
        return new HttpError(422, map("message", msg, "errors", errs));
    }

    private static HttpError validation(String field, String message) {
        Map<String, List<String>> errs = new LinkedHashMap<>();
        errs.put(field, new ArrayList<>(Collections.singletonList(message)));
        return validation(errs);
    }

    /** Reads and checks body fields; prefix names fields of nested objects (e.g. "nodos.0."). */
    private static final class V {
        final JsonObject b; final String prefix; final Map<String, List<String>> errs;
        V(JsonObject b) { this(b, "", new LinkedHashMap<>()); }
        V(JsonObject b, String prefix, Map<String, List<String>> errs) { this.b = b; this.prefix = prefix; this.errs = errs; }

        void add(String f, String msg) { errs.computeIfAbsent(prefix + f, k -> new ArrayList<>()).add(msg); }
        void bad(String f, String what) { add(f, "El campo " + prefix + f + " " + what); }
        boolean failed(String f) { return errs.containsKey(prefix + f); }
        void done() { if (!errs.isEmpty()) throw validation(errs); }

        JsonElement raw(String f) { JsonElement e = b.get(f); return e == null || e.isJsonNull() ? null : e; }

        /** Trimmed text (passwords untouched); empty counts as absent. max 0 = no limit. */
        String str(String f, boolean req, int max) {
            JsonElement e = raw(f);
            if (e != null && !e.isJsonPrimitive()) { bad(f, "debe ser un texto."); return null; }
            String s = e == null ? "" : f.startsWith("password") ? e.getAsString() : e.getAsString().trim();
            if (s.isEmpty()) {
                if (req) bad(f, "es obligatorio.");
                return null;
            }
            if (max > 0 && s.length() > max) bad(f, "no debe tener más de " + max + " caracteres.");
            return s;
        }

        Long num(String f, boolean req) {
            String s = str(f, req, 0);
            if (s != null && s.matches("-?\\d{1,18}")) return Long.parseLong(s);
            if (s != null) bad(f, "debe ser un número entero.");
            return null;
        }

        Integer integer(String f, boolean req) {
            Long l = num(f, req);
            if (l != null && l != l.intValue()) { bad(f, "es demasiado grande."); return null; }
            return l == null ? null : l.intValue();
        }

        String in(String f, boolean req, String... allowed) {
            String s = str(f, req, 0);
            if (s == null || Arrays.asList(allowed).contains(s)) return s;
            bad(f, "debe ser uno de: " + String.join(", ", allowed) + ".");
            return null;
        }

        String date(String f, boolean req) {
            String s = str(f, req, 0);
            try { return s == null ? null : LocalDate.parse(s).toString(); }
            catch (RuntimeException e) { bad(f, "no es una fecha válida (AAAA-MM-DD)."); return null; }
        }

        String email(String f, boolean req) {
            String s = str(f, req, 255);
            if (s != null && !EMAIL.matcher(s).matches()) bad(f, "debe ser una dirección de correo válida.");
            return s;
        }

        JsonArray array(String f, boolean req) {
            JsonElement e = raw(f);
            if (e != null && e.isJsonArray()) return e.getAsJsonArray();
            if (e != null || req) bad(f, e == null ? "es obligatorio." : "debe ser una lista.");
            return null;
        }

        /** A list of texts, or of whole numbers when ints is set; null when absent. */
        List<String> list(String f, boolean ints) {
            JsonArray a = array(f, false);
            if (a == null) return null;
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                JsonElement e = a.get(i);
                boolean okay = e.isJsonPrimitive() && (ints ? e.getAsString().matches("\\d{1,9}") : e.getAsJsonPrimitive().isString());
                if (okay) out.add(e.getAsString());
                else bad(f + "." + i, ints ? "debe ser un número entero." : "debe ser un texto.");
            }
            return out;
        }
    }

    /** Stores images given as (field, value) pairs; a bad one yields a 422 and nothing is kept. */
    private List<String> storeImages(V v, List<String[]> sources, int owner) {
        List<String> files = new ArrayList<>(), fresh = new ArrayList<>();
        for (String[] s : sources) {
            int before = db.media.size();
            String f = db.putImage(s[1], owner);
            if (f == null) v.add(s[0], "El campo " + s[0] + " debe ser una imagen válida (JPEG, PNG, GIF o WebP, en base64 o data URI).");
            else { files.add(f); if (db.media.size() > before) fresh.add(f); }
        }
        if (!v.errs.isEmpty()) { db.dropImages(fresh); v.done(); }
        return files;
    }

    private static <T> List<T> newestFirst(java.util.Collection<T> items) {
        List<T> out = new ArrayList<>(items);
        Collections.reverse(out);
        return out;
    }

    // Routes (paths relative to /api/app/)
    private void registerRoutes() {
        on("POST", "auth/register", PUBLIC, this::register);
        on("POST", "auth/login", PUBLIC, this::login);
        on("POST", "auth/google", PUBLIC, this::google);
        on("GET", "auth/invite/{code}", PUBLIC, this::invite);
        on("POST", "auth/logout", AUTH, r -> { db.tokens.remove(r.token); return ok("Sesión cerrada."); });
        on("GET", "miperfil", AUTH, r -> map("data", db.user(r.user, true)));

        on("GET", "amigo", AUTH, r -> { List<Object> l = new ArrayList<>(); for (int id : r.user.friends) l.add(db.user(id)); return l; });
        on("DELETE", "amigo/{id}", AUTH, this::amigoEliminar);
        on("GET", "user/buscar", AUTH, this::userBuscar);
        on("GET", "peticion", AUTH, this::peticionList);
        on("POST", "peticion", AUTH, this::peticionEnviar);
        on("DELETE", "peticion/{id}", AUTH, this::peticionCancelar);
        on("PUT", "peticion/{id}/aceptar", AUTH, r -> peticionResponder(r, true));
        on("PUT", "peticion/{id}/rechazar", AUTH, r -> peticionResponder(r, false));

        on("GET", "family", AUTH, this::familyList);
        on("POST", "family/sync", AUTH, this::familySync);

        on("GET", "publicacion", AUTH, r -> publicaciones(r, false));
        on("GET", "publicacion/inicio", AUTH, r -> publicaciones(r, true));
        on("GET", "publicacion/{id}", AUTH, r -> map("data", db.post(visiblePost(r, r.id(0)), r.user, r.base)));
        on("POST", "publicacion", AUTH, r -> savePost(r, null));
        on("PUT", "publicacion/{id}", AUTH, r -> savePost(r, ownPost(r, r.id(0))));
        on("DELETE", "publicacion/{id}", AUTH, this::publicacionEliminar);

        on("GET", "comentario", AUTH, this::comentarios);
        on("POST", "comentario", AUTH, this::comentar);
        on("GET", "reaccion", AUTH, this::reacciones);
        on("POST", "reaccion", AUTH, this::reaccionar);
        on("DELETE", "reaccion/{id}", AUTH, this::quitarReaccion);

        on("GET", "community", AUTH, this::communityList);
        on("POST", "community", AUTH, r -> saveCommunity(r, null));
        on("GET", "community/{id}", AUTH, r -> db.community(community(r, false), r.user, r.base, true));
        on("PUT", "community/{id}", AUTH, r -> saveCommunity(r, community(r, true)));
        on("DELETE", "community/{id}", AUTH, this::communityEliminar);
        on("POST", "community/{id}/invite", AUTH, this::communityInvite);
        on("POST", "community/{id}/post", AUTH, this::communityPost);
        on("DELETE", "community/{id}/member/{id}", AUTH, this::communityRemoveMember);
        on("DELETE", "community/{id}/leave", AUTH, this::communityLeave);

        on("GET", "fecha-destacada", AUTH, r -> {
            List<Object> l = mine(db.fechas, r, f -> f.userId, f -> f);
            l.sort(Comparator.comparing(f -> ((Fecha) f).fecha));
            return l;
        });
        on("POST", "fecha-destacada", AUTH, r -> saveFecha(r, null));
        on("PUT", "fecha-destacada/{id}", AUTH, r -> saveFecha(r, own(db.fechas, r, f -> f.userId)));
        on("DELETE", "fecha-destacada/{id}", AUTH, r -> deleted(db.fechas.values().remove(own(db.fechas, r, f -> f.userId))));
        on("GET", "diary", AUTH, r -> mine(db.diaries, r, d -> d.user_id, d -> d));
        on("POST", "diary", AUTH, r -> saveDiary(r, null));
        on("PUT", "diary/{id}", AUTH, r -> saveDiary(r, own(db.diaries, r, d -> d.user_id)));
        on("DELETE", "diary/{id}", AUTH, r -> deleted(db.diaries.values().remove(own(db.diaries, r, d -> d.user_id))));
        on("GET", "legacy", AUTH, r -> map("legacies", mine(db.legacies, r, x -> x.userId, x -> x)));
        on("POST", "legacy", AUTH, this::legacySave);
        on("DELETE", "legacy/{id}", AUTH, r -> deleted(db.legacies.values().remove(own(db.legacies, r, x -> x.userId))));
        on("GET", "capsula", AUTH, r -> mine(db.capsulas, r, c -> c.userId, c -> db.capsula(c, r.base)));
        on("POST", "capsula", AUTH, this::capsulaCreate);
        on("DELETE", "capsula/{id}", AUTH, r -> {
            Capsula c = own(db.capsulas, r, x -> x.userId);
            db.dropImages(c.images);
            return deleted(db.capsulas.values().remove(c));
        });
        on("GET", "incidencia", AUTH, r -> map("data", mine(db.incidencias, r, i -> i.userId, i -> db.incidencia(i, r.base))));
        on("GET", "incidencia/{id}", AUTH, r -> map("data", db.incidencia(own(db.incidencias, r, i -> i.userId), r.base)));
        on("POST", "incidencia", OPTIONAL, this::incidenciaCreate);
    }

    /** The caller's item with the path id; 404 otherwise (other users' items are not revealed). */
    private static <K, T> T own(Map<K, T> items, Req r, ToIntFunction<T> owner) {
        for (Map.Entry<K, T> e : items.entrySet())
            if (e.getKey().toString().equals(r.params.get(0)) && owner.applyAsInt(e.getValue()) == r.me()) return e.getValue();
        throw err(404, "Recurso no encontrado.");
    }

    /** The caller's items, newest first. */
    private static <T> List<Object> mine(Map<?, T> items, Req r, ToIntFunction<T> owner, Function<T, Object> view) {
        List<Object> out = new ArrayList<>();
        for (T t : newestFirst(items.values())) if (owner.applyAsInt(t) == r.me()) out.add(view.apply(t));
        return out;
    }

    private static Object deleted(boolean removed) {
        if (!removed) throw err(404, "Recurso no encontrado.");
        return ok("Eliminado.");
    }

    // Auth
    private Map<String, Object> session(User u, String message) {
        String token = db.issueToken(u);
        return map("success", true, "message", message, "user", db.user(u, true),
                "token", token, "plainTextToken", token, "token_type", "Bearer");
    }

    private Object register(Req r) {
        V v = new V(r.body);
        String name = v.str("name", true, 255), a1 = v.str("apellido1", true, 255), a2 = v.str("apellido2", false, 255);
        String email = v.email("email", true);
        String password = v.str("password", true, 255), confirm = v.str("password_confirmation", false, 255);
        if (password != null && !PASSWORD.matcher(password).matches())
            v.add("password", "La contraseña debe tener al menos 8 caracteres, con mayúscula, minúscula, número y un carácter especial (@ $ ! % * ? &).");
        if (password != null && !password.equals(confirm)) v.add("password", "La confirmación de la contraseña no coincide.");
        String ciudad = v.str("ciudad", true, 255), pais = v.str("pais", true, 255);
        String nacimiento = v.date("fecha_nacimiento", true);
        if (nacimiento != null && !LocalDate.parse(nacimiento).isBefore(LocalDate.now()))
            v.add("fecha_nacimiento", "La fecha de nacimiento debe ser anterior a hoy.");
        String referido = v.str("referido_por", false, 64);
        String telefono = v.str("telefono", false, 32), foto = v.str("foto_perfil", false, 0);
        if (email != null && !v.failed("email") && db.byEmail(email) != null)
            v.add("email", "El correo electrónico ya ha sido registrado.");
        v.done();
        User u = db.newUser(name, email, password);
        u.apellido1 = a1; u.apellido2 = a2; u.ciudad = ciudad; u.pais = pais; u.fechaNac = nacimiento;
        u.telefono = telefono; u.fotoPerfil = db.putImage(foto, u.id);
        User inviter = referido == null ? null : db.byReferral(referido);   // unknown codes are ignored
        if (inviter != null) { u.referidoPor = inviter.id; inviter.invitaciones++; }
        return created(true, session(u, "Usuario registrado correctamente."));
    }

    private Object login(Req r) {
        V v = new V(r.body);
        String email = v.str("email", true, 255), password = v.str("password", true, 255);
        v.done();
        User u = db.byEmail(email);
        if (u == null || u.passHash == null || !u.passHash.equals(Store.hash(u.salt, password)))
            throw new HttpError(401, map("success", false, "message", "Credenciales incorrectas."));
        return session(u, "Sesión iniciada.");
    }

    /** The Google id_token cannot be verified here: the request's email and name are trusted. */
    private Object google(Req r) {
        V v = new V(r.body);
        v.str("id_token", false, 0);
        String email = v.email("email", true), name = v.str("name", false, 255);
        v.done();
        User u = db.byEmail(email);
        boolean created = u == null;
        if (created) {
            u = db.newUser(name != null ? name : email.substring(0, email.indexOf('@')), email, null);
            u.verifiedAt = Store.now();
        }
        if (u.googleId == null) u.googleId = "unverified:" + email.toLowerCase(Locale.ROOT);
        return created(created, session(u, created ? "Cuenta creada con Google." : "Sesión iniciada con Google."));
    }

    private Object invite(Req r) {
        User u = db.byReferral(r.params.get(0).trim());
        if (u == null) throw err(404, "Invitación no válida o caducada.");
        return map("name", (u.name + " " + Objects.toString(u.apellido1, "")).trim(), "foto_perfil_url", null);
    }

    // Friends and requests
    private Object amigoEliminar(Req r) {
        int other = r.id(0);
        if (!db.friends(r.me(), other)) throw err(404, "Ese usuario no está en tu lista de amigos.");
        r.user.friends.remove(other);
        db.users.get(other).friends.remove(r.me());
        return ok("Amigo eliminado.");
    }

    private Object userBuscar(Req r) {
        String email = r.query.get("email");
        if (email == null || email.trim().isEmpty()) throw validation("email", "El campo email es obligatorio.");
        User u = db.byEmail(email.trim());
        if (u == null) throw err(404, "No existe ningún usuario con ese correo.");
        return db.user(u, u.id == r.me());
    }

    private Object peticionList(Req r) {
        String tipo = r.query.get("tipo");
        if (!"recibidas".equals(tipo) && !"enviadas".equals(tipo))
            throw validation("tipo", "El campo tipo debe ser recibidas o enviadas.");
        List<Object> out = new ArrayList<>();
        for (Peticion p : newestFirst(db.peticiones.values()))
            if ("pendiente".equals(p.estado) && ("recibidas".equals(tipo) ? p.receptor : p.emisor) == r.me())
                out.add(db.peticion(p));
        return out;
    }

    private Object peticionEnviar(Req r) {
        V v = new V(r.body);
        Integer to = v.integer("amigo_id", true);
        v.done();
        if (!db.users.containsKey(to)) throw validation("amigo_id", "El usuario seleccionado no existe.");
        if (to == r.me()) throw validation("amigo_id", "No puedes enviarte una solicitud a ti mismo.");
        if (db.friends(r.me(), to)) throw validation("amigo_id", "Ya sois amigos.");
        for (Peticion p : db.peticiones.values())
            if ("pendiente".equals(p.estado) && (p.emisor == r.me() && p.receptor == to || p.emisor == to && p.receptor == r.me()))
                throw validation("amigo_id", "Ya existe una solicitud pendiente con este usuario.");
        Peticion p = new Peticion();
        p.id = db.next("peticion"); p.emisor = r.me(); p.receptor = to; p.estado = "pendiente"; p.createdAt = Store.now();
        db.peticiones.put(p.id, p);
        return created(true, ok("Solicitud enviada.", db.peticion(p)));
    }

    private Peticion pendingPeticion(Req r, boolean asReceiver) {
        Peticion p = db.peticiones.get(r.id(0));
        if (p == null) throw err(404, "Solicitud no encontrada.");
        if ((asReceiver ? p.receptor : p.emisor) != r.me()) throw err(403, "No puedes gestionar esta solicitud.");
        if (!"pendiente".equals(p.estado)) throw validation("estado", "La solicitud ya no está pendiente.");
        return p;
    }

    private Object peticionCancelar(Req r) {
        db.peticiones.remove(pendingPeticion(r, false).id);
        return ok("Solicitud cancelada.");
    }

    private Object peticionResponder(Req r, boolean accept) {
        Peticion p = pendingPeticion(r, true);
        p.estado = accept ? "aceptada" : "rechazada";
        if (accept) {
            db.users.get(p.emisor).friends.add(p.receptor);
            db.users.get(p.receptor).friends.add(p.emisor);
        }
        return ok(accept ? "Solicitud aceptada." : "Solicitud rechazada.", db.peticion(p));
    }

    // Family tree
    private Object familyList(Req r) {
        List<Object> out = new ArrayList<>();
        for (Family f : db.family) if (f.userId == r.me()) out.add(db.family(f));
        return out;
    }

    /** Replaces the caller's whole tree with the given nodes; ids stay stable per node_id. */
    private Object familySync(Req r) {
        V v = new V(r.body);
        JsonArray nodos = v.array("nodos", true);
        v.done();
        List<Family> fresh = new ArrayList<>();
        for (int i = 0; i < nodos.size(); i++) {
            if (!nodos.get(i).isJsonObject()) { v.bad("nodos." + i, "debe ser un objeto."); continue; }
            V n = new V(nodos.get(i).getAsJsonObject(), "nodos." + i + ".", v.errs);
            Family f = new Family();
            Long nodeId = n.num("node_id", true);
            f.parent1 = n.num("parent_node_id", false);
            f.parent2 = n.num("parent_node_id2", false);
            f.nombre = n.str("nombre", false, 255);
            f.apellidos = n.str("apellidos", false, 255);
            f.relacion = n.str("relacion", false, 100);
            f.email = n.email("email", false);
            f.foto = n.str("foto", false, 0);
            f.userId = r.me();
            f.nodeId = nodeId == null ? 0 : nodeId;
            for (Family g : fresh) if (nodeId != null && g.nodeId == nodeId) n.bad("node_id", "está repetido.");
            fresh.add(f);
        }
        v.done();
        for (Family f : fresh) {
            f.id = 0;
            for (Family old : db.family) if (old.userId == r.me() && old.nodeId == f.nodeId) f.id = old.id;
            if (f.id == 0) f.id = db.next("family");
        }
        db.family.removeIf(f -> f.userId == r.me());
        db.family.addAll(fresh);
        return familyList(r);
    }

    // Publications
    /** Everything the caller may see; the wall (inicio) keeps only the caller's and friends' posts. */
    private Object publicaciones(Req r, boolean wall) {
        List<Post> list = new ArrayList<>(db.posts.values());
        list.sort(Comparator.comparing((Post p) -> p.fecha == null ? "" : p.fecha)
                .thenComparingInt(p -> p.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Post p : list) {
            if (!db.canSee(r.user, p)) continue;
            if (wall && p.userId != r.me() && !db.friends(r.me(), p.userId)) continue;
            out.add(db.post(p, r.user, r.base));
        }
        return map("data", out);
    }

    private Post visiblePost(Req r, int id) {
        Post p = db.posts.get(id);
        if (p == null) throw err(404, "Publicación no encontrada.");
        if (!db.canSee(r.user, p)) throw err(403, "No tienes permiso para ver esta publicación.");
        return p;
    }

    private Post ownPost(Req r, int id) {
        Post p = db.posts.get(id);
        if (p == null) throw err(404, "Publicación no encontrada.");
        if (p.userId != r.me()) throw err(403, "Solo el autor puede modificar esta publicación.");
        return p;
    }

    /** Create (existing == null) or update; on update absent fields keep their values. */
    private Object savePost(Req r, Post existing) {
        boolean create = existing == null;
        V v = new V(r.body);
        String contenido = v.str("contenido", create, 200);
        String emocion = v.str("emocion", create, 50);
        String fecha = v.date("fecha", create);
        String categoria = v.in("categoria", false, CATEGORIAS);
        String visibility = v.in("visibility", false, "public", "private", "custom");
        List<String> ids = v.list("visible_to", true), images = v.list("images", false);
        List<Integer> visibleTo = null;
        if (ids != null) { visibleTo = new ArrayList<>(); for (String id : ids) visibleTo.add(Integer.parseInt(id)); }
        String urlfoto = v.str("urlfoto", false, 0);
        String vis = visibility != null ? visibility : create ? "public" : existing.visibility;
        List<Integer> vt = visibleTo != null ? visibleTo : create ? new ArrayList<>() : existing.visibleTo;
        if ("custom".equals(vis)) {
            if (vt.isEmpty()) v.add("visible_to", "Elige al menos un amigo para una publicación personalizada.");
            for (int i = 0; i < vt.size(); i++)
                if (!db.friends(r.me(), vt.get(i))) v.add("visible_to." + i, "El usuario " + vt.get(i) + " no es tu amigo.");
        }
        List<String[]> sources = new ArrayList<>();
        if (images != null) for (int i = 0; i < images.size(); i++) sources.add(new String[]{"images." + i, images.get(i)});
        if (urlfoto != null && (images == null || !images.contains(urlfoto))) sources.add(0, new String[]{"urlfoto", urlfoto});
        if (sources.size() > 10) v.add("images", "No se pueden subir más de 10 imágenes.");
        v.done();
        List<String> files = storeImages(v, sources, r.me());

        Post p = create ? new Post() : existing;
        if (create) {
            p.id = db.next("post"); p.userId = r.me(); p.createdAt = Store.now();
            db.posts.put(p.id, p);
        }
        if (contenido != null) p.contenido = contenido;
        if (emocion != null) p.emocion = emocion;
        if (fecha != null) p.fecha = fecha;
        if (categoria != null) p.categoria = categoria;
        p.visibility = vis;
        p.visibleTo = "custom".equals(vis) ? new ArrayList<>(vt) : new ArrayList<>();
        if (!sources.isEmpty()) {
            for (String old : p.images) if (!files.contains(old)) db.media.remove(old);
            p.images = files;
        }
        p.updatedAt = Store.now();
        Map<String, Object> body = db.post(p, r.user, r.base);
        return created(create, body);
    }

    private Object publicacionEliminar(Req r) {
        Post p = ownPost(r, r.id(0));
        db.posts.remove(p.id);
        db.comments.values().removeIf(c -> c.pubId == p.id);
        db.reactions.values().removeIf(x -> x.pubId == p.id);
        for (Community c : db.communities.values()) c.posts.remove(Integer.valueOf(p.id));
        db.dropImages(p.images);
        return ok("Publicación eliminada.");
    }

    private static int intParam(Req r, String name) {
        String s = r.query.get(name);
        if (s == null || !s.trim().matches("\\d{1,9}")) throw validation(name, "El campo " + name + " debe ser un número entero.");
        return Integer.parseInt(s.trim());
    }

    // Comments and reactions
    private Object comentarios(Req r) {
        List<Object> out = new ArrayList<>();
        if (r.query.containsKey("publicacion_id")) {
            Post p = visiblePost(r, intParam(r, "publicacion_id"));
            for (Comment c : db.comments.values()) if (c.pubId == p.id) out.add(db.comment(c, null));
        } else if (r.query.containsKey("user_id")) {
            int uid = intParam(r, "user_id");
            for (Comment c : newestFirst(db.comments.values())) {
                Post p = db.posts.get(c.pubId);
                if (c.userId == uid && p != null && db.canSee(r.user, p)) out.add(db.comment(c, db.post(p, r.user, r.base)));
            }
        } else throw validation("publicacion_id", "Indica publicacion_id o user_id.");
        return out;
    }

    private Object comentar(Req r) {
        V v = new V(r.body);
        String contenido = v.str("contenido", true, 1000);
        Integer pid = v.integer("publicacion_id", true);
        v.done();
        if (!db.posts.containsKey(pid)) throw validation("publicacion_id", "La publicación seleccionada no existe.");
        visiblePost(r, pid);
        Comment c = new Comment();
        c.id = db.next("comment"); c.pubId = pid; c.userId = r.me(); c.contenido = contenido; c.createdAt = Store.now();
        db.comments.put(c.id, c);
        return created(true, db.comment(c, null));
    }

    /** Reactions of user_id (the caller when absent), on posts the caller may see. */
    private Object reacciones(Req r) {
        int uid = r.query.containsKey("user_id") ? intParam(r, "user_id") : r.me();
        List<Object> out = new ArrayList<>();
        for (Reaction x : newestFirst(db.reactions.values())) {
            Post p = db.posts.get(x.pubId);
            if (x.userId == uid && p != null && db.canSee(r.user, p)) out.add(db.reaction(x, db.post(p, r.user, r.base)));
        }
        return out;
    }

    private Object reaccionar(Req r) {
        V v = new V(r.body);
        Integer pid = v.integer("publicacion_id", true);
        String tipo = v.in("tipo_reaccion", true, EMOCIONES);
        v.done();
        if (!db.posts.containsKey(pid)) throw validation("publicacion_id", "La publicación seleccionada no existe.");
        visiblePost(r, pid);
        Reaction x = null;
        for (Reaction y : db.reactions.values()) if (y.userId == r.me() && y.pubId == pid) x = y;
        boolean created = x == null;
        if (created) {
            x = new Reaction();
            x.id = db.next("reaction"); x.userId = r.me(); x.pubId = pid; x.createdAt = Store.now();
            db.reactions.put(x.id, x);
        }
        x.tipo = tipo;
        return created(created, ok(created ? "Reacción guardada." : "Reacción actualizada.", db.reaction(x, null)));
    }

    private Object quitarReaccion(Req r) {
        int pid = r.id(0);
        boolean removed = db.reactions.values().removeIf(x -> x.userId == r.me() && x.pubId == pid);
        if (!removed) throw err(404, "No habías reaccionado a esta publicación.");
        return ok("Reacción eliminada.");
    }

    // Communities
    private Object communityList(Req r) {
        List<Object> out = new ArrayList<>();
        for (Community c : db.communities.values())
            if (db.isMember(c, r.me())) out.add(db.community(c, r.user, r.base, false));
        return out;
    }

    /** The community of the path; members only, or its creator only when admin is set. */
    private Community community(Req r, boolean admin) {
        Community c = db.communities.get(r.id(0));
        if (c == null) throw err(404, "Comunidad no encontrada.");
        if (admin ? c.createdBy != r.me() : !db.isMember(c, r.me()))
            throw err(403, admin ? "Solo el administrador de la comunidad puede hacer esto." : "No eres miembro de esta comunidad.");
        return c;
    }

    private Member addMember(Community c, int userId, String role) {
        Member m = new Member();
        m.id = db.next("member"); m.userId = userId; m.communityId = c.id; m.role = role; m.status = "accepted";
        c.members.add(m);
        return m;
    }

    private Object saveCommunity(Req r, Community existing) {
        V v = new V(r.body);
        String name = v.str("name", true, 100), description = v.str("description", false, 1000);
        String imagen = v.str("imagen", false, 0), banner = v.str("banner", false, 0);
        v.done();
        Community c = existing;
        if (c == null) {
            c = new Community();
            c.id = db.next("community"); c.createdBy = r.me(); c.createdAt = Store.now();
            db.communities.put(c.id, c);
            addMember(c, r.me(), "admin");
        }
        c.name = name; c.description = description; c.updatedAt = Store.now();
        if (imagen != null) c.imagen = db.putImage(imagen, r.me());   // absent: the image stays
        if (banner != null) c.banner = db.putImage(banner, r.me());
        Map<String, Object> body = db.community(c, r.user, r.base, true);
        return created(existing == null, body);
    }

    private Object communityEliminar(Req r) {
        Community c = community(r, true);
        db.communities.remove(c.id);
        for (Post p : db.posts.values()) if (Objects.equals(p.communityId, c.id)) p.communityId = null;
        return ok("Comunidad eliminada.");
    }

    /** Any member may add one of their friends. */
    private Object communityInvite(Req r) {
        Community c = community(r, false);
        V v = new V(r.body);
        Integer uid = v.integer("user_id", true);
        v.done();
        if (!db.users.containsKey(uid)) throw validation("user_id", "El usuario seleccionado no existe.");
        if (db.isMember(c, uid)) throw validation("user_id", "Ese usuario ya es miembro de la comunidad.");
        if (!db.friends(r.me(), uid)) throw validation("user_id", "Solo puedes invitar a tus amigos.");
        Member m = addMember(c, uid, "member");
        return created(true, ok("Miembro añadido.", map("id", m.id, "user_id", m.userId, "community_id", c.id, "role", m.role, "status", m.status)));
    }

    /** Links one of the caller's own publications to the community. */
    private Object communityPost(Req r) {
        Community c = community(r, false);
        V v = new V(r.body);
        Integer pid = v.integer("publicacion_id", true);
        v.done();
        Post p = db.posts.get(pid);
        if (p == null) throw validation("publicacion_id", "La publicación seleccionada no existe.");
        if (p.userId != r.me()) throw err(403, "Solo puedes añadir tus propias publicaciones.");
        if (c.posts.contains(pid)) throw validation("publicacion_id", "La publicación ya está en la comunidad.");
        c.posts.add(pid);
        p.communityId = c.id;
        return created(true, ok("Publicación añadida a la comunidad."));
    }

    private Object communityRemoveMember(Req r) {
        Community c = community(r, true);
        int uid = r.id(1);
        if (uid == c.createdBy) throw validation("user_id", "No se puede eliminar al administrador.");
        if (!c.members.removeIf(m -> m.userId == uid)) throw err(404, "Ese usuario no es miembro de la comunidad.");
        return ok("Miembro eliminado.");
    }

    private Object communityLeave(Req r) {
        Community c = community(r, false);
        if (c.createdBy == r.me())
            throw validation("community", "El administrador no puede abandonar la comunidad; puede eliminarla.");
        c.members.removeIf(m -> m.userId == r.me());
        return ok("Has salido de la comunidad.");
    }

    // Highlighted dates, diary, legacy, capsules, incidents
    private Object saveFecha(Req r, Fecha existing) {
        V v = new V(r.body);
        String concepto = v.str("concepto", true, 255), mensaje = v.str("mensaje", false, 1000);
        String fecha = v.date("fecha", true);
        String tipo = v.str("tipo", false, 50), periodo = v.str("periodo", false, 50);
        v.done();
        Fecha f = existing;
        if (f == null) {
            f = new Fecha();
            f.id = db.next("fecha"); f.userId = r.me(); f.created_at = Store.now();
            db.fechas.put(f.id, f);
        }
        f.concepto = concepto; f.mensaje = mensaje; f.fecha = fecha; f.tipo = tipo; f.periodo = periodo;
        return created(existing == null, f);
    }

    private Object saveDiary(Req r, Diary existing) {
        V v = new V(r.body);
        String content = v.str("content", true, 10000), emocion = v.str("emocion", false, 50);
        v.done();
        Diary d = existing;
        if (d == null) {
            d = new Diary();
            d.id = db.next("diary"); d.user_id = r.me(); d.created_at = Store.now();
            db.diaries.put(d.id, d);
        }
        d.content = content; d.emocion = emocion; d.updated_at = Store.now();
        return created(existing == null, d);
    }

    /** Saving the type and dates of an existing entry of the caller renames it instead of adding one. */
    private Object legacySave(Req r) {
        V v = new V(r.body);
        String type = v.in("type", true, LEGACY_TYPES), title = v.str("title", true, 255);
        String from = v.date("date_from", false), to = v.date("date_to", false);
        if (from != null && to != null && from.compareTo(to) > 0)
            v.add("date_to", "La fecha date_to debe ser igual o posterior a date_from.");
        v.done();
        for (Legacy x : db.legacies.values())
            if (x.userId == r.me() && x.type.equals(type) && Objects.equals(x.date_from, from) && Objects.equals(x.date_to, to)) {
                x.title = title; x.updated_at = Store.now();
                return map("success", true, "message", "Legado actualizado.", "legacy", x);
            }
        Legacy x = new Legacy();
        x.id = db.next("legacy"); x.userId = r.me(); x.type = type; x.title = title; x.date_from = from; x.date_to = to;
        x.status = "saved"; x.created_at = x.updated_at = Store.now();
        db.legacies.put(x.id, x);
        return created(true, map("success", true, "message", "Legado guardado.", "legacy", x));
    }

    /** imagenes arrives as a JSON array string of base64 images (or data URIs). */
    private Object capsulaCreate(Req r) {
        V v = new V(r.body);
        String titulo = v.str("titulo", false, 255), texto = v.str("texto", false, 10000), imagenes = v.str("imagenes", false, 0);
        List<String[]> sources = new ArrayList<>();
        if (imagenes != null) {
            JsonElement e = null;
            try { e = new JsonParser().parse(imagenes); } catch (RuntimeException ignored) { /* reported below */ }
            if (e == null || !e.isJsonArray()) v.add("imagenes", "El campo imagenes debe ser una lista JSON de imágenes.");
            else for (JsonElement i : e.getAsJsonArray())
                sources.add(new String[]{"imagenes", i.isJsonPrimitive() ? i.getAsString() : ""});
        }
        if (titulo == null && texto == null && imagenes == null)
            v.add("titulo", "La cápsula necesita un título, un texto o una imagen.");
        v.done();
        Capsula c = new Capsula();
        c.images = storeImages(v, sources, r.me());
        c.id = db.next("capsula"); c.userId = r.me(); c.titulo = titulo; c.texto = texto; c.fecha = Store.now();
        db.capsulas.put(c.id, c);
        return created(true, db.capsula(c, r.base));
    }

    /** Works with or without a session; a signed-in reporter's email fills email_contacto when absent. */
    private Object incidenciaCreate(Req r) {
        V v = new V(r.body);
        String tipo = v.in("tipo", true, INCIDENCIA_TIPOS), descripcion = v.str("descripcion", true, 5000);
        String email = v.email("email_contacto", false);
        List<String> imgs = v.list("imagenes", false);
        List<String[]> sources = new ArrayList<>();
        if (imgs != null) {
            if (imgs.size() > 3) v.add("imagenes", "No se pueden adjuntar más de 3 imágenes.");
            for (int i = 0; i < imgs.size(); i++) sources.add(new String[]{"imagenes." + i, imgs.get(i)});
        }
        v.done();
        Incidencia i = new Incidencia();
        i.images = storeImages(v, sources, r.user == null ? 0 : r.me());
        i.id = db.next("incidencia"); i.userId = r.user == null ? 0 : r.me();   // 0 = reported without a session
        i.tipo = tipo; i.descripcion = descripcion; i.estado = "abierta"; i.createdAt = Store.now();
        i.email = email != null ? email : r.user != null ? r.user.email : null;
        db.incidencias.put(i.id, i);
        return created(true, map("data", db.incidencia(i, r.base)));
    }
}
