/*
 * Stores all local data of a social memories app in one SQLite database: users with salted
 * password hashes, posts, comments, favourites, diaries, friendships and friend requests,
 * communities and their members, time capsules, saved albums, wellbeing questionnaires and
 * highlighted dates. The helper creates the schema on first use and migrates it step by step in
 * onUpgrade, falling back to dropping and rebuilding every table when no step matches. Tables link
 * to each other mostly through user email strings and post or community ids rather than SQL joins
 * on user ids, so methods look users up by email. Each method opens the database through the
 * helper, runs one query or a few writes, and maps cursor columns by position into the small
 * public model classes at the end of the class. Because of that positional mapping, the column
 * order in the CREATE TABLE statements and in explicit SELECT lists must stay in step with the
 * constructors that read them.
 */
package com.melsavio.memories.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * SQLiteOpenHelper subclass that caches the opened database, so repeated getReadableDatabase and
 * getWritableDatabase calls across these methods share one connection. The methods below never
 * close that connection themselves and close only their own cursors.
 */
public class GestorBaseDatos extends SQLiteOpenHelper {

    /**
     * SQLite file name under the app's database directory; together with DATABASE_VERSION it
     * decides whether SQLiteOpenHelper runs onCreate or onUpgrade the first time the database is
     * opened.
     */
    private static final String DATABASE_NAME = "LocalUsers.db";
    // v19: fechas_destacadas distingue dos tipos de evento —
    //  - 'momento'  → fecha única
    //  - 'ciclo'    → se repite según su periodo
    private static final int DATABASE_VERSION = 19;

    private final Context context;

    // ================= TABLAS =================
    private static final String TABLE_USERS         = "usuarios";
    private static final String TABLE_PUBLICACIONES = "publicaciones";
    private static final String TABLE_COMENTARIOS   = "comentarios";
    private static final String TABLE_DIARIOS       = "diarios";
    private static final String TABLE_AMISTADES     = "amistades";
    private static final String TABLE_SOLICITUDES   = "solicitudes_amistad";
    private static final String TABLE_FAVORITOS     = "favoritos";
    private static final String TABLE_COMUNIDADES   = "comunidades";
    private static final String TABLE_MIEMBROS      = "miembros_comunidad";
    private static final String TABLE_CAPSULAS      = "capsulas_tiempo";
    private static final String TABLE_ALBUMES       = "albumes_guardados";
    private static final String TABLE_BIENESTAR     = "cuestionario_bienestar";
    private static final String TABLE_FECHAS_DESTACADAS = "fechas_destacadas";
    /**
     * Shared column list for highlighted dates, in the exact order that leerFechaDestacada reads
     * by index (0 id to 9 activo). COALESCE gives rows with NULL mensaje, tipo or periodo the same
     * defaults that new rows get.
     */
    private static final String SELECT_FD = "SELECT id, usuario_correo, concepto, COALESCE(mensaje,''), anio, mes, dia, COALESCE(tipo,'momento'), COALESCE(periodo,'anual'), activo FROM ";

    /**
     * Only passes the name and version to the superclass. The database file is not opened here; it
     * is opened, and created or upgraded, on the first get*Database call.
     */
    public GestorBaseDatos(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // correo is UNIQUE, so a second insert with the same email fails even without the prior
        // check in registrarUsuario. Column positions (0 id, 4 correo, 5 password, 6 imagen) are
        // what the SELECT * readers depend on.
        db.execSQL("CREATE TABLE " + TABLE_USERS +
                " (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, apellidos TEXT, telefono TEXT, correo TEXT UNIQUE, password TEXT, imagen TEXT, fecha_nacimiento TEXT)");

        // ── Publicaciones ─────────────────────────────────────────
        db.execSQL("CREATE TABLE " + TABLE_PUBLICACIONES + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "usuario_id TEXT, " +
                "titulo TEXT, " +
                "descripcion TEXT, " +
                "imagen TEXT, " +
                "tema TEXT, " +
                "emocion TEXT, " +
                "fecha TEXT, " +
                "ubicacion TEXT, " +
                "privacidad TEXT DEFAULT 'privado', " +
                "amigos_autorizados TEXT, " +
                "media_extra TEXT, " +
                "comunidad_id INTEGER DEFAULT -1)");

        // Comments point to posts only by publicacion_id and to authors by the email text in
        // usuario, with no foreign keys.
        db.execSQL("CREATE TABLE " + TABLE_COMENTARIOS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, publicacion_id INTEGER, usuario TEXT, texto TEXT)");

        db.execSQL("CREATE TABLE " + TABLE_DIARIOS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, usuario_id TEXT, fecha TEXT, titulo TEXT, texto TEXT, emocion TEXT, color_fondo TEXT, imagen TEXT)");

        // UNIQUE on the ordered pair lets aceptarSolicitudAmistad store both (A,B) and (B,A) and
        // ignore repeats of either.
        db.execSQL("CREATE TABLE " + TABLE_AMISTADES +
                " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " correo_usuario1 TEXT NOT NULL,"
                + " correo_usuario2 TEXT NOT NULL,"
                + " UNIQUE(correo_usuario1, correo_usuario2))");

        // The ordered UNIQUE pair makes a repeated request from the same sender to the same
        // receiver a conflict, while a request in the opposite direction is a separate row.
        db.execSQL("CREATE TABLE " + TABLE_SOLICITUDES +
                " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " correo_emisor TEXT NOT NULL,"
                + " correo_receptor TEXT NOT NULL,"
                + " estado TEXT DEFAULT 'pendiente',"
                + " UNIQUE(correo_emisor, correo_receptor))");

        // UNIQUE(correo_usuario, publicacion_id) allows at most one favourite row per user and
        // post, which is what makes activarFavorito a toggle.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITOS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, correo_usuario TEXT, publicacion_id INTEGER, UNIQUE(correo_usuario, publicacion_id))");

        db.execSQL("CREATE TABLE " + TABLE_COMUNIDADES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT NOT NULL, descripcion TEXT, imagen TEXT, admin_correo TEXT, banner TEXT)");

        // The composite primary key means a member can appear only once per community; a plain
        // insert of a duplicate fails and returns -1 instead of adding a row.
        db.execSQL("CREATE TABLE " + TABLE_MIEMBROS +
                " (comunidad_id INTEGER, usuario_correo TEXT, PRIMARY KEY (comunidad_id, usuario_correo)," +
                " FOREIGN KEY(comunidad_id) REFERENCES " + TABLE_COMUNIDADES + "(id) ON DELETE CASCADE)");

        // ── Grupos dentro de comunidades ──────────────────────────
        db.execSQL("CREATE TABLE grupos (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "comunidad_id INTEGER, " +
                "nombre TEXT NOT NULL, " +
                "FOREIGN KEY(comunidad_id) REFERENCES " + TABLE_COMUNIDADES + "(id) ON DELETE CASCADE)");

        db.execSQL("CREATE TABLE " + TABLE_CAPSULAS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, usuario_correo TEXT NOT NULL, titulo TEXT, texto TEXT, imagenes_json TEXT, fecha_creacion TEXT)");
        // Saved albums store the selection mode plus numeric range fields; imagenes_json and
        // formato default to '' and 'PDF', the same defaults the v16 migration adds.
        db.execSQL("CREATE TABLE " + TABLE_ALBUMES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, usuario_correo TEXT NOT NULL, nombre TEXT NOT NULL, modo TEXT NOT NULL, fecha_inicio INTEGER DEFAULT 0, fecha_fin INTEGER DEFAULT 0, anio INTEGER DEFAULT 0, fecha_creacion TEXT NOT NULL, imagenes_json TEXT DEFAULT '', formato TEXT DEFAULT 'PDF')");
        // Uses the same helpers that onUpgrade calls, so a fresh install and a migrated database
        // get identical bienestar and fechas_destacadas schemas.
        crearTablaBienestar(db);
        crearTablaFechasDestacadas(db);
    }

    private void crearTablaBienestar(SQLiteDatabase db) {
        // IF NOT EXISTS makes this safe to run from both onCreate and the 16→17 migration step.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BIENESTAR + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, usuario_correo TEXT NOT NULL, " +
                "p1 INTEGER, p2 INTEGER, p3 INTEGER, p4 INTEGER, p5 INTEGER, " +
                "puntuacion INTEGER, fecha_creacion TEXT, fecha_millis INTEGER DEFAULT 0)");
    }

    private void crearTablaFechasDestacadas(SQLiteDatabase db) {
        // Already includes the v19 columns tipo and periodo. A database that reaches v18 through
        // this method therefore has them, and the later ALTER statements in the 18→19 step fail
        // and are ignored.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FECHAS_DESTACADAS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, usuario_correo TEXT NOT NULL, concepto TEXT NOT NULL, mensaje TEXT, anio INTEGER DEFAULT 0, mes INTEGER DEFAULT 1, dia INTEGER DEFAULT 1, favorito INTEGER DEFAULT 0, tipo TEXT DEFAULT 'momento', periodo TEXT DEFAULT 'anual', activo INTEGER DEFAULT 1, fecha_millis INTEGER DEFAULT 0)");
    }

    /**
     * Migrates one version at a time and advances oldVersion after each step so the next block can
     * match. Example: 15→19 runs all four blocks, and 17→19 runs only the last two. Any start
     * below 15, or any path that does not end at newVersion, falls through to dropping and
     * recreating every table, which loses all data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cada paso lleva a la versión siguiente, así que una versión saltada encadena los pasos
        if (oldVersion == 15 && newVersion >= 16) {
            // Añadir columnas sin borrar datos existentes
            try { db.execSQL("ALTER TABLE " + TABLE_ALBUMES + " ADD COLUMN imagenes_json TEXT DEFAULT ''"); } catch (Exception ignored) {}
            // Each ALTER is wrapped on its own so that a column that already exists throws, is
            // ignored, and does not stop the next statement from running.
            try { db.execSQL("ALTER TABLE " + TABLE_ALBUMES + " ADD COLUMN formato TEXT DEFAULT 'PDF'"); } catch (Exception ignored) {}
            // Reassigning the parameter is what chains the steps: without it, a 15→19 upgrade
            // would stop after this block and then reach the destructive rebuild.
            oldVersion = 16;
        }
        if (oldVersion == 16 && newVersion >= 17) {
            crearTablaBienestar(db);
            oldVersion = 17;
        }
        if (oldVersion == 17 && newVersion >= 18) {
            crearTablaFechasDestacadas(db);
            oldVersion = 18;
        }
        if (oldVersion == 18 && newVersion >= 19) {
            // Conserva datos. Mapea favoritos existentes (v17/v18) → tipo 'ciclo' con periodo 'anual'
            try { db.execSQL("ALTER TABLE " + TABLE_FECHAS_DESTACADAS + " ADD COLUMN tipo TEXT DEFAULT 'momento'"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE " + TABLE_FECHAS_DESTACADAS + " ADD COLUMN periodo TEXT DEFAULT 'anual'"); } catch (Exception ignored) {}
            // Rows saved as favourites under v17 or v18 become yearly cycles, so their meaning
            // survives the switch to the tipo column; rows with favorito=0 keep the 'momento'
            // default.
            try { db.execSQL("UPDATE " + TABLE_FECHAS_DESTACADAS + " SET tipo='ciclo', periodo='anual' WHERE favorito=1"); } catch (Exception ignored) {}
            oldVersion = 19;
        }
        // Reached with equal versions only when every needed step matched. Any other combination
        // continues to the full wipe below.
        if (oldVersion == newVersion) return;
        // Para otros cambios de versión: borrar y recrear (datos se pierden)
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PUBLICACIONES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMENTARIOS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIARIOS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AMISTADES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SOLICITUDES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITOS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMUNIDADES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MIEMBROS);
        db.execSQL("DROP TABLE IF EXISTS grupos");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAPSULAS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUMES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BIENESTAR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FECHAS_DESTACADAS);
        onCreate(db);
    }

    // ================= AUTENTICACIÓN =================

    /** Las contraseñas se guardan como "pbkdf2$sal$hash" (PBKDF2-HMAC-SHA256, Base64). */
    private static final String PREFIJO_HASH = "pbkdf2$";

    /**
     * Looks up the stored password for the email and chooses how to check it from its form: NULL
     * never matches, a value without the pbkdf2$ prefix is compared as plain text, and a prefixed
     * value is rehashed with its own salt and compared.
     */
    public boolean comprobarLogin(String correo, String password) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT password FROM " + TABLE_USERS + " WHERE correo=?", new String[]{correo});
        // guardada is null both when no user has this email and when the account has no password,
        // so the two cases fail in the same way.
        String guardada = c.moveToFirst() ? c.getString(0) : null; c.close();
        // Sin contraseña (cuentas sociales) no se entra por aquí
        if (guardada == null || password == null) return false;
        // Las cuentas guardadas antes del hash tienen la contraseña en claro y siguen entrando
        if (!guardada.startsWith(PREFIJO_HASH)) return guardada.equals(password);
        // Example: "pbkdf2$<salt>$<hash>" splits into three parts. Standard Base64 output never
        // contains '$', so exactly three parts means one salt and one hash.
        String[] partes = guardada.split("\\$");
        // Recomputes the full "pbkdf2$salt$hash" string with the stored salt and compares both
        // strings as UTF-8 bytes through MessageDigest.isEqual. The result is true only when salt
        // and hash both match.
        return partes.length == 3 && MessageDigest.isEqual(guardada.getBytes(StandardCharsets.UTF_8),
                hashPassword(password, Base64.decode(partes[1], Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8));
    }

    /** Hash con sal y lento de la contraseña, tal como se guarda en la columna password. */
    private static String hashPassword(String password, byte[] sal) {
        try {
            // 100000 iterations of HMAC-SHA256 with a 256-bit key length give a 32-byte derived
            // hash.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), sal, 100000, 256)).getEncoded();
            // With a 16-byte salt (24 Base64 chars) and a 32-byte hash (44 chars), the stored
            // string is 7 + 24 + 1 + 44 = 76 characters long.
            return PREFIJO_HASH + Base64.encodeToString(sal, Base64.NO_WRAP) + "$" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /**
     * Registra un nuevo usuario. Devuelve true si tuvo éxito, false si el correo ya existe o hay error.
     */
    public boolean registrarUsuario(String nombre, String apellidos, String telefono,
                                    String correo, String password, String imagen) {
        // Any exception, including one thrown by hashPassword, ends in false, the same result as a
        // duplicate email, so callers cannot tell the two apart.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Verificar duplicado de correo antes de insertar
            Cursor check = db.rawQuery("SELECT id FROM " + TABLE_USERS + " WHERE correo = ?", new String[]{correo});
            // Checks for the email before inserting. A race past this check still fails on the
            // UNIQUE correo column, and insert then returns -1.
            boolean yaExiste = check.getCount() > 0; check.close();
            if (yaExiste) return false;
            ContentValues v = new ContentValues();
            v.put("nombre", nombre); v.put("apellidos", apellidos); v.put("telefono", telefono);
            // A fresh 16-byte random salt per registration means two users with the same password
            // get different stored strings.
            byte[] sal = new byte[16]; new SecureRandom().nextBytes(sal);
            // A null password is stored as NULL, and comprobarLogin always rejects NULL, so such
            // an account cannot sign in with a password.
            v.put("correo", correo); v.put("password", password != null ? hashPassword(password, sal) : null);
            v.put("imagen", imagen != null ? imagen : "");
            return db.insert(TABLE_USERS, null, v) != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /** Alias de registrarUsuario sin imagen. */
    public boolean insertarUsuario(String t, String s, String tel, String c, String p) {
        // Delegates with an empty image, so the stored imagen is "" rather than NULL.
        return registrarUsuario(t, s, tel, c, p, "");
    }

    /** Crea un usuario social si no existe por correo, sin contraseña: solo entra por su proveedor. */
    public boolean insertarUsuarioSocial(String correo, String nombre, String proveedor) {
        // Creates a password-less account keyed by email. The proveedor argument is not stored.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor check = db.rawQuery("SELECT id FROM " + TABLE_USERS + " WHERE correo = ?", new String[]{correo});
        boolean yaExiste = check.getCount() > 0; check.close();
        // Returns true for an existing email as well as for a new insert, so a returning social
        // user counts as success without any change to the row.
        if (yaExiste) return true;
        ContentValues v = new ContentValues();
        v.put("correo", correo); v.put("nombre", nombre != null ? nombre : "");
        v.put("apellidos", ""); v.put("telefono", ""); v.putNull("password"); v.put("imagen", "");
        return db.insert(TABLE_USERS, null, v) != -1;
    }

    /**
     * nombre, apellidos and telefono are always overwritten, even with null; imagen changes only
     * when img is non-null. Returns false when no row has this email.
     */
    public boolean actualizarUsuario(String correo, String t, String a, String tel, String img) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("nombre", t); v.put("apellidos", a); v.put("telefono", tel);
            if (img != null) v.put("imagen", img);
            return db.update(TABLE_USERS, v, "correo=?", new String[]{correo}) > 0;
        } catch (Exception e) { return false; }
    }

    /**
     * Reads by position from SELECT *: 0 id, 1 nombre, 2 apellidos, 3 telefono, 4 correo, then
     * skips 5 (password) and reads 6 imagen, turning NULL into "". Returns null when no user has
     * the email.
     */
    public Usuario obtenerUsuarioPorCorreo(String correo) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_USERS + " WHERE correo = ?", new String[]{correo});
        if (c.moveToFirst()) {
            Usuario u = new Usuario(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(6) != null ? c.getString(6) : "");
            c.close(); return u;
        }
        c.close(); return null;
    }

    /**
     * Returns "" when no user matches, but null when the user exists and the imagen column itself
     * is NULL.
     */
    public String obtenerImagenPorCorreo(String correo) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT imagen FROM " + TABLE_USERS + " WHERE correo = ?", new String[]{correo});
        String img = c.moveToFirst() ? c.getString(0) : ""; c.close(); return img;
    }

    public boolean existeUsuario(String correo) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT id FROM " + TABLE_USERS + " WHERE correo = ?", new String[]{correo});
        boolean existe = c.getCount() > 0; c.close(); return existe;
    }

    // ================= LÓGICA FREEMIUM =================

    /** Todas las funcionalidades premium están activas. */
    public boolean esPremium(String correo) {
        // Returns true for any email, including null, so crearComunidad always takes its premium
        // branch.
        return true;
    }

    // ================= PUBLICACIONES =================

    public boolean insertarPublicacion(String uId, String t, String d, String img, String tem, String emo, String fec, String ubi, String privacidad, String amigosAutorizados, String mediaExtra) {
        // Nullable optional fields are simply omitted, so they keep their column defaults:
        // privacidad 'privado', NULL amigos_autorizados and media_extra, and comunidad_id -1,
        // which marks a personal post.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("usuario_id", uId); v.put("titulo", t); v.put("descripcion", d);
            v.put("imagen", img); v.put("tema", tem); v.put("emocion", emo);
            v.put("fecha", fec); v.put("ubicacion", ubi);
            v.put("privacidad", privacidad != null ? privacidad : "privado");
            if (amigosAutorizados != null) v.put("amigos_autorizados", amigosAutorizados);
            if (mediaExtra != null) v.put("media_extra", mediaExtra);
            return db.insert(TABLE_PUBLICACIONES, null, v) != -1;
        } catch (Exception e) { return false; }
    }

    /**
     * Short form for a private post with no invited friends or extra media.
     */
    public boolean insertarPublicacion(String uId, String t, String d, String img, String tem, String emo, String fec, String ubi) {
        return insertarPublicacion(uId, t, d, img, tem, emo, fec, ubi, "privado", null, null);
    }

    /**
     * Maps SELECT * positions 0–11 into Publicacion; comunidad_id at position 12 is not read.
     * Returns null when the id does not exist.
     */
    public Publicacion obtenerPublicacionPorId(long pId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_PUBLICACIONES + " WHERE id = ?", new String[]{String.valueOf(pId)});
        if (c.moveToFirst()) {
            Publicacion p = new Publicacion(c.getLong(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                    c.getString(8), c.getString(9), c.getString(10), c.getString(11));
            c.close(); return p;
        }
        c.close(); return null;
    }

    /**
     * Returns every post whose usuario_id equals the email, community posts included, newest id
     * first.
     */
    public List<Publicacion> obtenerPublicacionesPorUsuario(String correo) {
        List<Publicacion> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_PUBLICACIONES + " WHERE usuario_id = ? ORDER BY id DESC", new String[]{correo});
        if (c.moveToFirst()) do {
            lista.add(new Publicacion(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                    c.getString(8), c.getString(9), c.getString(10), c.getString(11)));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    /**
     * Builds the list in two passes: first the user's own personal posts, newest first, then other
     * users' 'personalizado' posts that name this user. The second pass has no ORDER BY, so its
     * rows come in whatever order SQLite returns them.
     */
    public List<Publicacion> obtenerPublicacionesVisibles(String correoUsuario) {
        List<Publicacion> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Solo publicaciones personales visibles en perfil (excluidas las de comunidades y grupos)
        String q1 = "SELECT * FROM " + TABLE_PUBLICACIONES + " WHERE usuario_id = ? AND (comunidad_id IS NULL OR comunidad_id = -1) ORDER BY id DESC";
        Cursor c = db.rawQuery(q1, new String[]{correoUsuario});
        if (c.moveToFirst()) do {
            lista.add(new Publicacion(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                    c.getString(8), c.getString(9), c.getString(10), c.getString(11)));
        } while (c.moveToNext());
        c.close();

        // Solo personalizadas donde estoy invitado (y no son propias, y no son de comunidad):
        // mi correo es, entero, uno de los de amigos_autorizados (separados por comas)
        String q2 = "SELECT * FROM " + TABLE_PUBLICACIONES + " WHERE privacidad = 'personalizado' AND instr(',' || REPLACE(amigos_autorizados, ' ', '') || ',', ?) > 0 AND usuario_id != ? AND (comunidad_id IS NULL OR comunidad_id = -1)";
        Cursor c2 = db.rawQuery(q2, new String[]{"," + correoUsuario + ",", correoUsuario});
        if (c2.moveToFirst()) do {
            lista.add(new Publicacion(c2.getLong(0), c2.getString(1), c2.getString(2), c2.getString(3),
                    c2.getString(4), c2.getString(5), c2.getString(6), c2.getString(7),
                    c2.getString(8), c2.getString(9), c2.getString(10), c2.getString(11)));
        } while (c2.moveToNext());
        c2.close();

        return lista;
    }

    /**
     * Every post in the table, personal and community, newest id first.
     */
    public List<Publicacion> obtenerTodasPublicaciones() {
        List<Publicacion> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_PUBLICACIONES + " ORDER BY id DESC", null);
        if (c.moveToFirst()) do {
            lista.add(new Publicacion(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                    c.getString(8), c.getString(9), c.getString(10), c.getString(11)));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    /**
     * Inner join on favoritos, so only posts this email has marked appear; a favourite pointing to
     * a deleted post is dropped by the join.
     */
    public List<Publicacion> obtenerPublicacionesFavoritas(String correo) {
        List<Publicacion> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT p.* FROM " + TABLE_PUBLICACIONES + " p INNER JOIN " + TABLE_FAVORITOS + " f ON p.id = f.publicacion_id WHERE f.correo_usuario = ? ORDER BY p.id DESC", new String[]{correo});
        if (c.moveToFirst()) do {
            lista.add(new Publicacion(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                    c.getString(8), c.getString(9), c.getString(10), c.getString(11)));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    public boolean eliminarPublicacion(long pId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only the post row and returns true only when a row with that id existed.
        return db.delete(TABLE_PUBLICACIONES, "id=?", new String[]{String.valueOf(pId)}) > 0;
    }

    /**
     * Overwrites all nine editable columns, nulls included; usuario_id, fecha and comunidad_id
     * stay as they were.
     */
    public boolean actualizarPublicacion(long id, String t, String d, String img, String tem, String emo, String ubi, String priv, String amig, String media) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("titulo", t); v.put("descripcion", d); v.put("imagen", img);
        v.put("tema", tem); v.put("emocion", emo); v.put("ubicacion", ubi);
        v.put("privacidad", priv); v.put("amigos_autorizados", amig); v.put("media_extra", media);
        return db.update(TABLE_PUBLICACIONES, v, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    // ================= FAVORITOS =================

    public void activarFavorito(String correo, long pId) {
        // Toggles the favourite: an existing row is deleted, otherwise one is inserted. The
        // read-then-write relies on the UNIQUE pair to keep duplicates out.
        SQLiteDatabase db = this.getWritableDatabase();
        if (esFavorito(correo, pId)) {
            db.delete(TABLE_FAVORITOS, "correo_usuario=? AND publicacion_id=?", new String[]{correo, String.valueOf(pId)});
        } else {
            ContentValues v = new ContentValues(); v.put("correo_usuario", correo); v.put("publicacion_id", pId);
            db.insert(TABLE_FAVORITOS, null, v);
        }
    }

    /**
     * SELECT 1 only tests that a row exists; getCount is 0 or 1 because of the UNIQUE constraint.
     */
    public boolean esFavorito(String correo, long pId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT 1 FROM " + TABLE_FAVORITOS + " WHERE correo_usuario=? AND publicacion_id=?", new String[]{correo, String.valueOf(pId)});
        boolean exist = c.getCount() > 0; c.close(); return exist;
    }

    // ================= COMENTARIOS =================

    public boolean insertarComentario(long pId, String autor, String texto) {
        // Returns false when insert reports -1 or throws.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("publicacion_id", pId); v.put("usuario", autor); v.put("texto", texto);
            return db.insert(TABLE_COMENTARIOS, null, v) != -1;
        } catch (Exception e) { return false; }
    }

    /**
     * Oldest first by id. The constructor takes only author and text, so id and publicacionId are
     * filled in afterwards from columns 0 and 1.
     */
    public List<Comentario> obtenerComentarios(long pId) {
        List<Comentario> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_COMENTARIOS + " WHERE publicacion_id = ? ORDER BY id ASC", new String[]{String.valueOf(pId)});
        if (c.moveToFirst()) do {
            Comentario objeto = new Comentario(c.getString(2), c.getString(3));
            objeto.id = c.getLong(0); objeto.publicacionId = c.getLong(1); lista.add(objeto);
        } while (c.moveToNext());
        c.close(); return lista;
    }

    public List<Comentario> obtenerComentariosPorUsuario(String correo) {
        List<Comentario> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The inner join with publicaciones drops comments whose post no longer exists. The left
        // join with usuarios keeps every comment, leaving fotoBase64 null when no user matches the
        // author email.
        String q = "SELECT c.id, c.publicacion_id, c.usuario, c.texto, p.titulo, p.emocion, u.imagen "
                + "FROM " + TABLE_COMENTARIOS + " c "
                + "JOIN " + TABLE_PUBLICACIONES + " p ON c.publicacion_id = p.id "
                + "LEFT JOIN " + TABLE_USERS + " u ON c.usuario = u.correo "
                + "WHERE c.usuario = ? ORDER BY c.id DESC";
        Cursor c = db.rawQuery(q, new String[]{correo});
        if (c.moveToFirst()) do {
            Comentario obje = new Comentario(c.getString(2), c.getString(3));
            obje.id = c.getLong(0); obje.publicacionId = c.getLong(1);
            obje.tituloPadre = c.getString(4); obje.emocionPadre = c.getString(5);
            obje.fotoBase64 = c.getString(6); lista.add(obje);
        } while (c.moveToNext());
        c.close(); return lista;
    }

    // ================= DIARIOS =================

    public boolean insertarDiario(String uId, String f, String t, String txt, String e, String c, String img) {
        // A null image is stored as "" so readers can test for emptiness instead of null.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("usuario_id", uId); v.put("fecha", f); v.put("titulo", t);
            v.put("texto", txt); v.put("emocion", e); v.put("color_fondo", c);
            v.put("imagen", img != null ? img : "");
            return db.insert(TABLE_DIARIOS, null, v) != -1;
        } catch (Exception e2) { return false; }
    }

    /**
     * fecha and usuario_id are never changed by an edit. The result is true only when the id
     * matched a row.
     */
    public boolean actualizarDiario(long id, String t, String txt, String e, String c, String img) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("titulo", t); v.put("texto", txt); v.put("emocion", e);
            v.put("color_fondo", c); v.put("imagen", img != null ? img : "");
            return db.update(TABLE_DIARIOS, v, "id=?", new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e2) { return false; }
    }

    public boolean borrarDiario(long id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            return db.delete(TABLE_DIARIOS, "id=?", new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) { return false; }
    }

    /**
     * SELECT * positions 0–7 follow the diarios column order into the Diario constructor; newest
     * id first.
     */
    public List<Diario> obtenerDiariosPorUsuario(String uId) {
        List<Diario> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_DIARIOS + " WHERE usuario_id = ? ORDER BY id DESC", new String[]{uId});
        if (c.moveToFirst()) do {
            lista.add(new Diario(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7)));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    // ================= AMISTADES =================

    /** Envía solicitud de amistad. Usa INSERT OR IGNORE para idempotencia. */
    public boolean enviarSolicitudAmistad(String emisor, String receptor) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            // Combined with the UNIQUE pair, a repeated request from the same sender to the same
            // receiver adds no second row, while a reverse request stays a separate row.
            v.put("correo_emisor", emisor); v.put("correo_receptor", receptor); v.put("estado", "pendiente");
            // insertWithOnConflict ignora el insert si ya existe (no lanza excepción)
            return db.insertWithOnConflict(TABLE_SOLICITUDES, null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1;
        } catch (Exception e) { return false; }
    }

    /**
     * Looks in both directions, so a pending request from either user to the other counts.
     */
    public boolean existeSolicitudPendiente(String correoA, String correoB) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT id FROM " + TABLE_SOLICITUDES + " WHERE ((correo_emisor=? AND correo_receptor=?) OR (correo_emisor=? AND correo_receptor=?)) AND estado='pendiente'",
                new String[]{correoA, correoB, correoB, correoA});
        boolean exist = c.getCount() > 0; c.close(); return exist;
    }

    /**
     * Removes the request row whatever its estado and then stores the friendship in both orders,
     * so a lookup that filters on correo_usuario1 alone still finds it.
     */
    public boolean aceptarSolicitudAmistad(String emisor, String receptor) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SOLICITUDES, "correo_emisor=? AND correo_receptor=?", new String[]{emisor, receptor});
        ContentValues v1 = new ContentValues();
        v1.put("correo_usuario1", emisor);
        v1.put("correo_usuario2", receptor);
        ContentValues v2 = new ContentValues();
        v2.put("correo_usuario1", receptor);
        v2.put("correo_usuario2", emisor);
        try {
            // CONFLICT_IGNORE lets acceptance be repeated without failing on the UNIQUE pair; true
            // is returned even when both rows already existed.
            db.insertWithOnConflict(TABLE_AMISTADES, null, v1, SQLiteDatabase.CONFLICT_IGNORE);
            db.insertWithOnConflict(TABLE_AMISTADES, null, v2, SQLiteDatabase.CONFLICT_IGNORE);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Alias de aceptarSolicitudAmistad. */
    public boolean aceptarSolicitud(String emisor, String receptor) {
        // Same behaviour under a shorter name.
        return aceptarSolicitudAmistad(emisor, receptor);
    }

    /**
     * Deletes only a pending request from emisor to receptor. It returns true even when no row
     * matched, and false only on an exception.
     */
    public boolean rechazarSolicitudAmistad(String emisor, String receptor) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_SOLICITUDES, "correo_emisor=? AND correo_receptor=? AND estado='pendiente'", new String[]{emisor, receptor});
            return true;
        } catch (Exception e) { return false; }
    }

    /** Cancela una solicitud enviada (elimina la fila correo_emisor=emisor, correo_receptor=receptor). */
    public boolean cancelarSolicitudAmistad(String emisor, String receptor) {
        // Unlike rechazarSolicitudAmistad it ignores estado, and it reports whether a row was
        // actually removed.
        SQLiteDatabase db = this.getWritableDatabase();
        int filas = db.delete(TABLE_SOLICITUDES,
                "correo_emisor = ? AND correo_receptor = ?",
                new String[]{emisor, receptor});
        return filas > 0;
    }

    /**
     * Deletes both stored directions with one OR condition. It returns true even when the two
     * users were not friends.
     */
    public boolean eliminarAmistad(String correo1, String correo2) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_AMISTADES,
                    "(correo_usuario1=? AND correo_usuario2=?) OR (correo_usuario1=? AND correo_usuario2=?)",
                    new String[]{correo1, correo2, correo2, correo1});
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Joins users to amistades with the given email in either column and the other column naming
     * the friend, then maps the row the same way obtenerUsuarioPorCorreo does, skipping the
     * password column.
     */
    public List<Usuario> obtenerAmigos(String correo) {
        List<Usuario> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String q = "SELECT u.* FROM " + TABLE_USERS + " u"
                + " INNER JOIN " + TABLE_AMISTADES + " a"
                + " ON (a.correo_usuario1=? AND a.correo_usuario2=u.correo)"
                + " OR (a.correo_usuario2=? AND a.correo_usuario1=u.correo)";
        Cursor c = db.rawQuery(q, new String[]{correo, correo});
        if (c.moveToFirst()) do {
            lista.add(new Usuario(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(6) != null ? c.getString(6) : ""));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    /**
     * Only requests still 'pendiente' where this email is the receiver; the returned users are the
     * senders.
     */
    public List<Usuario> obtenerSolicitudesPendientes(String receptor) {
        List<Usuario> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String q = "SELECT u.* FROM " + TABLE_USERS + " u"
                + " INNER JOIN " + TABLE_SOLICITUDES + " s ON u.correo = s.correo_emisor"
                + " WHERE s.correo_receptor=? AND s.estado='pendiente'";
        Cursor c = db.rawQuery(q, new String[]{receptor});
        if (c.moveToFirst()) do {
            lista.add(new Usuario(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(6) != null ? c.getString(6) : ""));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    /**
     * Lists receivers of every request sent by this user, whatever their estado. Only nombre,
     * apellidos and correo are selected, so id is 0 and telefono and imagen are "".
     */
    public List<Usuario> obtenerSolicitudesEnviadas(String correoUsuario) {
        List<Usuario> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT u.nombre, u.apellidos, u.correo FROM " + TABLE_SOLICITUDES + " s "
                + "INNER JOIN " + TABLE_USERS + " u ON s.correo_receptor = u.correo "
                + "WHERE s.correo_emisor = ?";
        Cursor cursor = db.rawQuery(query, new String[]{correoUsuario});
        if (cursor.moveToFirst()) do {
            lista.add(new Usuario(0, cursor.getString(0), cursor.getString(1), "", cursor.getString(2), ""));
        } while (cursor.moveToNext());
        cursor.close(); return lista;
    }

    /**
     * True when either ordered pair exists, so a friendship stored in only one direction still
     * counts.
     */
    public boolean sonAmigos(String correo1, String correo2) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT 1 FROM " + TABLE_AMISTADES + " WHERE (correo_usuario1=? AND correo_usuario2=?) OR (correo_usuario1=? AND correo_usuario2=?)",
                new String[]{correo1, correo2, correo2, correo1});
        boolean result = c.getCount() > 0; c.close(); return result;
    }

    // ================= COMUNIDADES =================

    public long crearComunidad(String nombre, String desc, String imgPath, String adminCorreo, List<String> correos) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The count query and the limit both depend on esPremium: premium users are limited to 10
        // communities they administer, others to 2 memberships of any kind. Reaching the limit
        // returns -2 before anything is written.
        boolean puedoCrear = esPremium(adminCorreo);
        int limite = puedoCrear ? 10 : 2;
        String sqlConteo = puedoCrear
                ? "SELECT COUNT(*) FROM " + TABLE_COMUNIDADES + " WHERE admin_correo = ?"
                : "SELECT COUNT(*) FROM " + TABLE_MIEMBROS + " WHERE usuario_correo = ?";

        Cursor cursor = db.rawQuery(sqlConteo, new String[]{adminCorreo});
        if (cursor.moveToFirst()) {
            // Example: a premium admin who already administers 10 communities gets -2; with 9 the
            // insert goes ahead.
            if (cursor.getInt(0) >= limite) { cursor.close(); return -2; }
        }
        cursor.close();

        // Inserta la comunidad y sus miembros en una sola transacción
        db.beginTransaction();
        // The return value covers three outcomes: the new community id, -1 when the community
        // insert fails, or -2 from the limit check above.
        long comId;
        try {
            ContentValues v = new ContentValues();
            v.put("nombre", nombre); v.put("descripcion", desc); v.put("imagen", imgPath);
            v.put("admin_correo", adminCorreo);
            comId = db.insert(TABLE_COMUNIDADES, null, v);
            // When the community insert fails, setTransactionSuccessful is skipped and
            // endTransaction rolls back, so nothing is written.
            if (comId != -1) {
                ContentValues m = new ContentValues();
                m.put("comunidad_id", comId); m.put("usuario_correo", adminCorreo);
                db.insert(TABLE_MIEMBROS, null, m);
                // Plain insert returns -1 instead of throwing on a duplicate member, such as the
                // admin listed again in correos. That row is skipped and the transaction still
                // commits.
                for (String correo : correos) {
                    ContentValues mi = new ContentValues();
                    mi.put("comunidad_id", comId); mi.put("usuario_correo", correo);
                    db.insert(TABLE_MIEMBROS, null, mi);
                }
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        return comId;
    }

    /**
     * Each email is inserted on its own outside a transaction. CONFLICT_IGNORE turns an existing
     * membership into a no-op, so the call can be repeated.
     */
    public void agregarMiembrosComunidad(long comId, List<String> correos) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (String correo : correos) {
            ContentValues v = new ContentValues();
            v.put("comunidad_id", comId); v.put("usuario_correo", correo);
            // IGNORE evita SQLiteConstraintException si el miembro ya existe
            db.insertWithOnConflict(TABLE_MIEMBROS, null, v, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Member emails in storage order, admin included, because crearComunidad inserts the admin as
     * a member.
     */
    public List<String> obtenerCorreosMiembros(long comId) {
        List<String> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT usuario_correo FROM " + TABLE_MIEMBROS + " WHERE comunidad_id = ?", new String[]{String.valueOf(comId)});
        if (c.moveToFirst()) do lista.add(c.getString(0)); while (c.moveToNext());
        c.close(); return lista;
    }

    /**
     * Communities are found through membership, so administrators see their own communities only
     * because they are stored as members.
     */
    public List<Comunidad> obtenerComunidades(String correo) {
        List<Comunidad> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT comunidades.id, nombre, descripcion, imagen, admin_correo, banner "
                + "FROM comunidades INNER JOIN miembros_comunidad ON comunidades.id = miembros_comunidad.comunidad_id "
                + "WHERE miembros_comunidad.usuario_correo = ?";
        Cursor c = db.rawQuery(query, new String[]{correo});
        if (c.moveToFirst()) do {
            lista.add(new Comunidad(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    /**
     * Returns null when the id does not exist.
     */
    public Comunidad obtenerComunidadPorId(long comId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT id, nombre, descripcion, imagen, admin_correo, banner FROM comunidades WHERE id = ?", new String[]{String.valueOf(comId)});
        if (c.moveToFirst()) {
            Comunidad res = new Comunidad(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
            c.close(); return res;
        }
        c.close(); return null;
    }

    /**
     * Only non-null arguments are written. With all four null the ContentValues is empty, the
     * update throws, and the catch returns false.
     */
    public boolean actualizarComunidad(long id, String n, String d, String img, String ban) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            if (n != null) v.put("nombre", n);
            if (d != null) v.put("descripcion", d);
            if (img != null) v.put("imagen", img);
            if (ban != null) v.put("banner", ban);
            return db.update(TABLE_COMUNIDADES, v, "id = ?", new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) { return false; }
    }

    /**
     * Deletes community posts and members explicitly before the community row, so the result does
     * not depend on SQLite enforcing ON DELETE CASCADE, which it does only when foreign keys are
     * turned on. Returns whether the community row itself existed.
     */
    public boolean eliminarComunidadDefinitivamente(long comId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_PUBLICACIONES, "comunidad_id = ?", new String[]{String.valueOf(comId)});
            db.delete(TABLE_MIEMBROS, "comunidad_id = ?", new String[]{String.valueOf(comId)});
            return db.delete(TABLE_COMUNIDADES, "id = ?", new String[]{String.valueOf(comId)}) > 0;
        } catch (Exception e) { return false; }
    }

    public boolean eliminarMiembroComunidad(long comId, String correo) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // True only when that exact membership existed.
            return db.delete(TABLE_MIEMBROS, "comunidad_id = ? AND usuario_correo = ?", new String[]{String.valueOf(comId), correo}) > 0;
        } catch (Exception e) { return false; }
    }

    /**
     * COUNT(*) always yields one row, so total stays 0 only for a community with no members.
     */
    public int obtenerCantidadMiembros(long comunidadId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_MIEMBROS + " WHERE comunidad_id = ?", new String[]{String.valueOf(comunidadId)});
        int total = 0;
        if (cursor.moveToFirst()) total = cursor.getInt(0);
        cursor.close();
        return total;
    }

    /** Acepta el borrado previo de todos los miembros porque la lista de nuevosCorreos es completa. */
    public void actualizarMiembrosComunidad(long comunidadId, List<String> nuevosCorreos) {
        // Replaces the whole member set inside one transaction. If anything throws, the exception
        // is printed, the transaction is not marked successful and endTransaction rolls back, so
        // the old members remain.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_MIEMBROS, "comunidad_id = ?", new String[]{String.valueOf(comunidadId)});
            for (String correo : nuevosCorreos) {
                ContentValues values = new ContentValues();
                values.put("comunidad_id", comunidadId); values.put("usuario_correo", correo);
                db.insert(TABLE_MIEMBROS, null, values);
            }
            // Reached only when the delete and every insert ran without throwing. Duplicate emails
            // in the list are skipped by insert returning -1.
            db.setTransactionSuccessful();
        } catch (Exception e) { e.printStackTrace(); }
        finally { db.endTransaction(); }
    }

    public List<Publicacion> obtenerPublicacionesPorComunidad(long idCom) {
        List<Publicacion> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Names the same twelve columns in the same order that SELECT * yields elsewhere, so the
        // shared Publicacion mapping stays valid.
        Cursor c = db.rawQuery("SELECT id, usuario_id, titulo, descripcion, imagen, tema, emocion, fecha, ubicacion, privacidad, amigos_autorizados, media_extra FROM " + TABLE_PUBLICACIONES + " WHERE comunidad_id = ? ORDER BY id DESC", new String[]{String.valueOf(idCom)});
        if (c.moveToFirst()) do {
            lista.add(new Publicacion(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                    c.getString(8), c.getString(9), c.getString(10), c.getString(11)));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    public boolean insertarPublicacionComunidad(String u, String t, String d, String i, String te, String e, String f, String ub, long cId) {
        // Same as the full overload with no extra media.
        return insertarPublicacionComunidad(u, t, d, i, te, e, f, ub, cId, null);
    }

    public boolean insertarPublicacionComunidad(String u, String t, String d, String i, String te, String e, String f, String ub, long cId, String mediaExtra) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("usuario_id", u); v.put("titulo", t); v.put("descripcion", d); v.put("imagen", i);
            v.put("comunidad_id", cId); v.put("fecha", f); v.put("tema", te);
            v.put("emocion", e); v.put("ubicacion", ub);
            // Community posts are marked 'comunidad' with an empty invite list, so the
            // personalizado clause in obtenerPublicacionesVisibles never matches them.
            v.put("privacidad", "comunidad"); v.put("amigos_autorizados", "");
            if (mediaExtra != null) v.put("media_extra", mediaExtra);
            return db.insert(TABLE_PUBLICACIONES, null, v) != -1;
        } catch (Exception ex) { return false; }
    }

    // ================= CÁPSULAS DEL TIEMPO =================

    public boolean guardarCapsula(String correo, String titulo, String texto, String imagenesJson, String fecha) {
        // fecha_creacion is stored exactly as the caller formats it.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("usuario_correo", correo); v.put("titulo", titulo); v.put("texto", texto);
            v.put("imagenes_json", imagenesJson); v.put("fecha_creacion", fecha);
            return db.insert(TABLE_CAPSULAS, null, v) != -1;
        } catch (Exception e) { return false; }
    }

    /**
     * Newest id first. The owner email is not selected, so Capsula has no owner field.
     */
    public List<Capsula> obtenerCapsulas(String correo) {
        List<Capsula> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT id, titulo, texto, imagenes_json, fecha_creacion FROM "
                        + TABLE_CAPSULAS + " WHERE usuario_correo = ? ORDER BY id DESC",
                new String[]{correo});
        if (c.moveToFirst()) do {
            lista.add(new Capsula(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        } while (c.moveToNext());
        c.close(); return lista;
    }

    public boolean eliminarCapsula(long id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            return db.delete(TABLE_CAPSULAS, "id=?", new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) { return false; }
    }

    // ================= FECHA DE NACIMIENTO =================

    public String obtenerFechaNacimiento(String correo) {
        // Returns null both when the user does not exist and when no birth date is stored, or on
        // any exception.
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT fecha_nacimiento FROM " + TABLE_USERS + " WHERE correo = ?",
                    new String[]{correo});
            String fecha = c.moveToFirst() ? c.getString(0) : null; c.close(); return fecha;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns false when no user has that email.
     */
    public boolean actualizarFechaNacimiento(String correo, String fechaNacimiento) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues(); v.put("fecha_nacimiento", fechaNacimiento);
            return db.update(TABLE_USERS, v, "correo=?", new String[]{correo}) > 0;
        } catch (Exception e) { return false; }
    }

    // ================= SALUD MENTAL =================
    public String analizarEstadoAnimo(String correo) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Looks at the user's five most recent posts by id, community posts included.
        Cursor c = db.rawQuery("SELECT emocion FROM " + TABLE_PUBLICACIONES + " WHERE usuario_id=? ORDER BY id DESC LIMIT 5", new String[]{correo});
        int negativas = 0;
        // Matches by substring after upper-casing, so "tristeza", "Miedo intenso" and "RABIA" all
        // count; a NULL emotion counts as not negative.
        if (c.moveToFirst()) do { String e = c.getString(0); if (e != null) { String eu = e.toUpperCase(); if (eu.contains("RABIA")||eu.contains("MIEDO")||eu.contains("TRISTEZA")) negativas++; } } while (c.moveToNext());
        c.close();
        // Example: emotions TRISTEZA, calma, Miedo, rabia, alegría give 3 negatives and return the
        // message, while 2 negatives return "".
        return negativas >= 3 ? "Hemos notado que últimamente has compartido muchas emociones difíciles. Recuerda que no estás solo/a. Hablar con alguien de confianza puede ayudar mucho. 💙" : "";
    }

    // ================= COLECCIONES / ÁLBUMES =================

    public long guardarAlbum(String usuarioCorreo, String nombre, String modo,
                             long fechaInicio, long fechaFin, int anio) {
        // Returns the new row id or -1. imagenes_json and formato are left to their column
        // defaults until actualizarAlbumImagenes fills them in.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("usuario_correo", usuarioCorreo);
            v.put("nombre",         nombre);
            v.put("modo",           modo);
            v.put("fecha_inicio",   fechaInicio);
            v.put("fecha_fin",      fechaFin);
            v.put("anio",           anio);
            // Creation time is formatted as text "dd/MM/yyyy HH:mm" in the device's default
            // locale, not as epoch millis.
            v.put("fecha_creacion", new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm",
                    java.util.Locale.getDefault()).format(new java.util.Date()));
            return db.insert(TABLE_ALBUMES, null, v);
        } catch (Exception e) { return -1; }
    }

    public List<AlbumGuardado> obtenerAlbumesGuardados(String usuarioCorreo, String modo) {
        List<AlbumGuardado> lista = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Filters on both owner and mode, so the same user's albums of another mode are not
            // returned. COALESCE supplies '' and 'PDF' for NULLs.
            Cursor c = db.rawQuery(
                    "SELECT id, usuario_correo, nombre, modo, fecha_inicio, fecha_fin, anio, " +
                            "fecha_creacion, COALESCE(imagenes_json,''), COALESCE(formato,'PDF') " +
                            "FROM " + TABLE_ALBUMES +
                            " WHERE usuario_correo=? AND modo=? ORDER BY id DESC",
                    new String[]{usuarioCorreo, modo});
            if (c.moveToFirst()) do {
                lista.add(new AlbumGuardado(
                        c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4), c.getLong(5), c.getInt(6), c.getString(7),
                        c.getString(8), c.getString(9)));
            } while (c.moveToNext());
            c.close();
        } catch (Exception ignored) {}
        return lista;
    }

    public boolean renombrarAlbum(long id, String nuevoNombre) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("nombre", nuevoNombre);
            return db.update(TABLE_ALBUMES, v, "id=?",
                    new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) { return false; }
    }

    public boolean eliminarAlbum(long id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            return db.delete(TABLE_ALBUMES, "id=?",
                    new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) { return false; }
    }

    // ================= FILTRO ÁLBUM POR INTERACCIÓN =================

    /**
     * Devuelve las publicaciones personales del usuario que tienen imagen, ordenadas por
     * interacción total (comentarios + favoritos) DESC y después por fecha DESC.
     *
     * @param correo correo del usuario
     * @param modo   modo del álbum (no interviene en la consulta)
     */
    public List<Publicacion> obtenerPublicacionesParaAlbum(String correo, String modo) {

        List<Publicacion> lista = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // Counts each post's interactions with two correlated subqueries. Example: 2 comments
            // and 1 favourite give interacciones 3, which ranks above a post with 2. Posts without
            // an image and community posts are excluded.
            String sql = "SELECT p.id, p.usuario_id, p.titulo, p.descripcion, "
                    + "p.imagen, p.tema, p.emocion, p.fecha, p.ubicacion, "
                    + "p.privacidad, p.amigos_autorizados, p.media_extra, "
                    + "(SELECT COUNT(*) FROM " + TABLE_COMENTARIOS + " c WHERE c.publicacion_id = p.id) + "
                    + "(SELECT COUNT(*) FROM " + TABLE_FAVORITOS + " f WHERE f.publicacion_id = p.id) AS interacciones "
                    + "FROM " + TABLE_PUBLICACIONES + " p "
                    + "WHERE p.usuario_id = ? "
                    + "  AND p.imagen IS NOT NULL AND p.imagen != '' "
                    + "  AND (p.comunidad_id IS NULL OR p.comunidad_id = -1) "
                    + "ORDER BY interacciones DESC, p.fecha DESC";

            // The computed interacciones column at index 12 is used only for sorting and is not
            // read into the model.
            Cursor c = db.rawQuery(sql, new String[]{correo});
            if (c.moveToFirst()) do {
                lista.add(new Publicacion(
                        c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                        c.getString(8), c.getString(9), c.getString(10), c.getString(11)));
            } while (c.moveToNext());
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lista;
    }

    public boolean actualizarAlbumImagenes(long id, String imagenesJson, String formato) {
        try {
            // Overwrites both the image JSON and the format of an existing album; true only when
            // the id matched.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("imagenes_json", imagenesJson);
            v.put("formato", formato);
            return db.update(TABLE_ALBUMES, v, "id=?", new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) { return false; }
    }

    // ================= BIENESTAR — AMIGO VIRTUAL =================

    public int guardarCuestionarioBienestar(String usuarioCorreo,
                                            int p1, int p2, int p3, int p4, int p5) {
        // Example: answers 3, 4, 2, 5, 1 sum to 15, which times 4 gives 60. The score is computed
        // before the try, so it does not depend on the write succeeding.
        int puntuacion = (p1 + p2 + p3 + p4 + p5) * 4;
        try {
            // One timestamp feeds both the readable date and fecha_millis, so the two always
            // describe the same moment.
            long now = System.currentTimeMillis();
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("usuario_correo", usuarioCorreo);
            v.put("p1", p1); v.put("p2", p2); v.put("p3", p3);
            v.put("p4", p4); v.put("p5", p5);
            v.put("puntuacion", puntuacion);
            v.put("fecha_creacion",
                    new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
                            .format(new java.util.Date(now)));
            v.put("fecha_millis", now);
            // Returns the score on success and -1 when the insert fails or throws.
            return db.insert(TABLE_BIENESTAR, null, v) != -1 ? puntuacion : -1;
        } catch (Exception e) { return -1; }
    }

    public List<CuestionarioBienestar> obtenerCuestionariosBienestar(String usuarioCorreo) {
        List<CuestionarioBienestar> lista = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Newest first by fecha_millis, then id. COALESCE turns missing dates into '' and 0 so
            // getString and getLong read defined values.
            Cursor c = db.rawQuery(
                    "SELECT id, usuario_correo, p1, p2, p3, p4, p5, puntuacion, " +
                            "COALESCE(fecha_creacion,''), COALESCE(fecha_millis,0) " +
                            "FROM " + TABLE_BIENESTAR +
                            " WHERE usuario_correo = ? ORDER BY fecha_millis DESC, id DESC",
                    new String[]{usuarioCorreo});
            if (c.moveToFirst()) do {
                lista.add(new CuestionarioBienestar(
                        c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3),
                        c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7),
                        c.getString(8), c.getLong(9)));
            } while (c.moveToNext());
            c.close();
        } catch (Exception ignored) {}
        return lista;
    }

    /**
     * Relies on the DESC ordering of obtenerCuestionariosBienestar, so element 0 is the most
     * recent; returns null for a user with no questionnaires.
     */
    public CuestionarioBienestar obtenerUltimoCuestionarioBienestar(String usuarioCorreo) {
        List<CuestionarioBienestar> lista = obtenerCuestionariosBienestar(usuarioCorreo);
        return lista.isEmpty() ? null : lista.get(0);
    }

    // ================= FECHAS DESTACADAS =================

    public long insertarFechaDestacada(String usuarioCorreo, String concepto, String mensaje,
                                       int anio, int mes, int dia, String tipo, String periodo) {
        // A null tipo or periodo is stored as 'momento' or 'anual'. activo starts at 1, and
        // fecha_millis records the insert time, not the highlighted date.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("usuario_correo", usuarioCorreo);
            v.put("concepto", concepto);
            v.put("mensaje", mensaje != null ? mensaje : "");
            v.put("anio", anio); v.put("mes", mes); v.put("dia", dia);
            v.put("tipo", tipo != null ? tipo : "momento");
            v.put("periodo", periodo != null ? periodo : "anual");
            // Keeps the legacy favorito flag in step with tipo: 1 only for 'ciclo', matching how
            // the v19 migration mapped favorito=1 to ciclo.
            v.put("favorito", "ciclo".equals(tipo) ? 1 : 0);   // compat con código v<19
            v.put("activo", 1);
            v.put("fecha_millis", System.currentTimeMillis());
            return db.insert(TABLE_FECHAS_DESTACADAS, null, v);
        } catch (Exception e) { return -1; }
    }

    /**
     * Rewrites every editable field and applies the same null defaults and favorito rule as the
     * insert.
     */
    public boolean actualizarFechaDestacada(long id, String concepto, String mensaje,
                                            int anio, int mes, int dia, String tipo, String periodo) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("concepto", concepto);
            v.put("mensaje", mensaje != null ? mensaje : "");
            v.put("anio", anio); v.put("mes", mes); v.put("dia", dia);
            v.put("tipo", tipo != null ? tipo : "momento");
            v.put("periodo", periodo != null ? periodo : "anual");
            v.put("favorito", "ciclo".equals(tipo) ? 1 : 0);
            // Any edit sets activo back to 1, so a date marked inactive becomes active again when
            // edited.
            v.put("activo", 1);
            return db.update(TABLE_FECHAS_DESTACADAS, v, "id=?",
                    new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) { return false; }
    }

    /**
     * The cursor must come from a SELECT_FD query. A NULL activo reads as 0 and becomes false.
     */
    private FechaDestacada leerFechaDestacada(Cursor c) {
        return new FechaDestacada(
                c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                c.getInt(4), c.getInt(5), c.getInt(6), c.getString(7), c.getString(8), c.getInt(9) == 1);
    }

    /**
     * Sorted by month and day, ignoring the year, so the list follows calendar order within a
     * year; id breaks ties.
     */
    public List<FechaDestacada> obtenerFechasDestacadas(String usuarioCorreo) {
        List<FechaDestacada> lista = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Ordenadas por mes/día
            Cursor c = db.rawQuery(
                    SELECT_FD + TABLE_FECHAS_DESTACADAS +
                            " WHERE usuario_correo = ?" +
                            " ORDER BY mes ASC, dia ASC, id ASC",
                    new String[]{usuarioCorreo});
            // Any exception ends in an empty or partial list instead of an error reaching the
            // caller.
            if (c.moveToFirst()) do { lista.add(leerFechaDestacada(c)); } while (c.moveToNext());
            c.close();
        } catch (Exception ignored) {}
        return lista;
    }

    public FechaDestacada obtenerFechaDestacada(long id) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Returns null both when the id is unknown and when the query throws.
            Cursor c = db.rawQuery(
                    SELECT_FD + TABLE_FECHAS_DESTACADAS +
                            " WHERE id = ?",
                    new String[]{String.valueOf(id)});
            FechaDestacada fd = null;
            if (c.moveToFirst()) fd = leerFechaDestacada(c);
            c.close();
            return fd;
        } catch (Exception e) { return null; }
    }

    /**
     * Todas las fechas destacadas activas de TODOS los usuarios.
     */
    public List<FechaDestacada> obtenerTodasFechasActivas() {
        // Only rows whose activo is exactly 1; rows hidden through marcarFechaDestacadaInactiva
        // are left out.
        List<FechaDestacada> lista = new ArrayList<>();
        try {
            Cursor c = this.getReadableDatabase().rawQuery(
                    SELECT_FD + TABLE_FECHAS_DESTACADAS + " WHERE activo = 1", null);
            if (c.moveToFirst()) do { lista.add(leerFechaDestacada(c)); } while (c.moveToNext());
            c.close();
        } catch (Exception ignored) {}
        return lista;
    }

    /** Cuenta fechas destacadas de un usuario por tipo ('momento' | 'ciclo'). */
    public int contarFechasDestacadasPorTipo(String correo, String tipo) {
        int n = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // COALESCE counts rows with a NULL tipo as 'momento', the same default SELECT_FD
            // applies when reading.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_FECHAS_DESTACADAS +
                    " WHERE usuario_correo = ? AND COALESCE(tipo,'momento') = ?",
                    new String[]{correo, tipo});
            if (c.moveToFirst()) n = c.getInt(0);
            c.close();
        } catch (Exception ignored) {}
        return n;
    }

    /** Marca una fecha destacada como inactiva (no se borra). */
    public void marcarFechaDestacadaInactiva(long id) {
        // Keeps the row and only clears activo, so it can still be read by id and is reactivated
        // by any later update.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues(); v.put("activo", 0);
            db.update(TABLE_FECHAS_DESTACADAS, v, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception ignored) {}
    }

    /**
     * Deletes the row outright, unlike marcarFechaDestacadaInactiva. Failures are swallowed and
     * nothing is reported.
     */
    public void eliminarFechaDestacada(long id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_FECHAS_DESTACADAS, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception ignored) {}
    }

    // ================= MODELOS =================

    public static class FechaDestacada {
        /**
         * Public mutable fields mirroring the fechas_destacadas columns, except favorito and
         * fecha_millis.
         */
        public long id; public String usuarioCorreo; public String concepto;
        public String mensaje; public int anio; public int mes; public int dia;
        public String tipo;    // 'momento' | 'ciclo'
        public String periodo; // periodo de repetición, 'anual' por defecto
        public boolean activo;
        /**
         * Normalises a null or empty tipo or periodo to 'momento' or 'anual', so instances never
         * hold empty values there even when built directly.
         */
        public FechaDestacada(long id, String c, String con, String mensaje, int a, int m, int d,
                              String tipo, String periodo, boolean activo) {
            this.id = id; this.usuarioCorreo = c; this.concepto = con; this.mensaje = mensaje;
            this.anio = a; this.mes = m; this.dia = d;
            this.tipo = (tipo == null || tipo.isEmpty()) ? "momento" : tipo;
            this.periodo = (periodo == null || periodo.isEmpty()) ? "anual" : periodo;
            this.activo = activo;
        }
        /**
         * Exact, case-sensitive comparison with 'ciclo'; any other tipo counts as a single moment.
         */
        public boolean esCiclo() { return "ciclo".equals(tipo); }
    }

    /**
     * Holds the twelve columns read by index, id through media_extra; comunidad_id has no field
     * here.
     */
    public static class Publicacion {
        public long id; public String usuarioId, titulo, descripcion, imagen, tema, emocion, fecha, ubicacion, privacidad, amigosAutorizados, mediaExtra;
        public Publicacion(long id, String u, String t, String d, String i, String te, String e, String f, String ub, String priv, String am, String mediaExtra) {
            this.id = id; this.usuarioId = u; this.titulo = t; this.descripcion = d; this.imagen = i; this.tema = te; this.emocion = e; this.fecha = f; this.ubicacion = ub; this.privacidad = priv; this.amigosAutorizados = am; this.mediaExtra = mediaExtra;
        }
    }
    /**
     * Carries no password, and fecha_nacimiento is read separately through obtenerFechaNacimiento.
     */
    public static class Usuario {
        public long id; public String nombre, apellidos, telefono, correo, imagen;
        public Usuario(long id, String n, String a, String t, String c, String i) {
            this.id = id; this.nombre = n; this.apellidos = a; this.telefono = t; this.correo = c; this.imagen = i;
        }
    }
    public static class Comentario {
        /**
         * fecha has no matching column in comentarios, and the parent post fields and fotoBase64
         * are filled only by obtenerComentariosPorUsuario.
         */
        public long id, publicacionId; public String usuario, texto, fecha, tituloPadre, emocionPadre, fotoBase64;
        public Comentario(String u, String t) { this.usuario = u; this.texto = t; }
    }
    public static class Diario {
        public long id; public String usuarioId, fecha, titulo, texto, emocion, colorFondo, imagen;
        /**
         * Argument order follows the diarios table columns so obtenerDiariosPorUsuario can pass
         * cursor positions 0–7 straight through.
         */
        public Diario(long id, String u, String f, String t, String te, String e, String c, String i) {
            this.id = id; this.usuarioId = u; this.fecha = f; this.titulo = t; this.texto = te; this.emocion = e; this.colorFondo = c; this.imagen = i;
        }
    }
    public static class Comunidad {
        public long id; public String nombre, descripcion, imagen, adminCorreo, banner;
        /**
         * The five-argument form leaves banner null.
         */
        public Comunidad(long i, String n, String d, String img, String a) { this(i, n, d, img, a, null); }
        public Comunidad(long i, String n, String d, String img, String a, String b) {
            this.id = i; this.nombre = n; this.descripcion = d; this.imagen = img; this.adminCorreo = a; this.banner = b;
        }
    }
    public static class Capsula {
        public long id; public String titulo, texto, imagenesJson, fechaCreacion;
        /**
         * Matches the five columns obtenerCapsulas selects, in the same order.
         */
        public Capsula(long id, String t, String te, String ij, String fc) {
            this.id = id; this.titulo = t; this.texto = te; this.imagenesJson = ij; this.fechaCreacion = fc;
        }
    }
    public static class AlbumGuardado {
        public long id; public String usuarioCorreo, nombre, modo, fechaCreacion, imagenesJson, formato;
        public long fechaInicio, fechaFin; public int anio;
        public AlbumGuardado(long id, String uc, String nom, String modo, long fi, long ff, int anio, String fc, String ij, String formato) {
            this.id = id; this.usuarioCorreo = uc; this.nombre = nom; this.modo = modo;
            this.fechaInicio = fi; this.fechaFin = ff; this.anio = anio; this.fechaCreacion = fc;
            // Replaces null imagenesJson and formato with '' and 'PDF', the same defaults as the
            // table columns.
            this.imagenesJson = ij != null ? ij : ""; this.formato = formato != null ? formato : "PDF";
        }
    }

    public static class CuestionarioBienestar {
        public long id; public String usuarioCorreo;
        public int p1, p2, p3, p4, p5, puntuacion;
        public String fechaCreacion; public long fechaMillis;
        /**
         * Argument order matches the ten columns selected in obtenerCuestionariosBienestar;
         * puntuacion is stored as computed and not recomputed from p1–p5.
         */
        public CuestionarioBienestar(long id, String uc, int p1, int p2, int p3, int p4, int p5,
                                     int punt, String fc, long fm) {
            this.id = id; this.usuarioCorreo = uc;
            this.p1 = p1; this.p2 = p2; this.p3 = p3; this.p4 = p4; this.p5 = p5;
            this.puntuacion = punt; this.fechaCreacion = fc; this.fechaMillis = fm;
        }
    }
}
