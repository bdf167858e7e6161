/*
 * Covers sign-in against the backend and the local account store. The UI tests register a user,
 * type into the login screen and read which activity it starts next. They check that a remembered
 * session skips login on the next launch, that an unremembered one does not, and that failures
 * leave no token. The remaining tests use GestorBaseDatos directly: passwords are stored hashed, a
 * social account cannot log in with its provider name, a version 16 database upgrades without
 * losing users, and custom-audience posts reach only listed emails.
 */
package com.melsavio.memories.cuenta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.credenciales.LoginActivity;
import com.melsavio.memories.activities.credenciales.RegisterActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.database.GestorBaseDatos;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajos 1 a 3: arranque con sesión recordada, login con correo y con Google; almacén local de cuentas. */
public class LoginTest extends PruebaBase {

    public static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** La respuesta JSON de un GET al backend con la sesión guardada (campos que los modelos no leen). */
    public static JSONObject getJson(Context c, String ruta) throws Exception {
        // Appends the relative path to ApiClient's base and sends the saved token as a Bearer
        // header.
        Request peticion = new Request.Builder().url(ApiClient.urlBase() + ruta)
                .header("Authorization", "Bearer " + new SessionManager(c).getToken()).build();
        // try-with-resources closes the response after its body is read once into the JSON object;
        // a body that is not JSON makes the constructor throw.
        try (okhttp3.Response r = new OkHttpClient().newCall(peticion).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    private LoginActivity abrir() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Each call consumes the next started intent from the shadow's queue and returns null once
     * none remain.
     */
    private static String siguiente(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void entraConCorreoYContrasenaYElSiguienteArranqueSaltaElLogin() {
        LoginResponse r = registrar("Lucia");
        LoginActivity a = abrir();
        escribir(a, R.id.etLoginCorreo, r.user.email);
        escribir(a, R.id.etLoginPassword, CLAVE);
        ((CheckBox) a.findViewById(R.id.cbRecordarme)).setChecked(true);
        a.findViewById(R.id.btnLogin).performClick();
        // Login completes asynchronously, so the test polls until the screen finishes.
        esperar(a::isFinishing);

        assertEquals(MainActivity.class.getName(), siguiente(a));
        SessionManager sesion = new SessionManager(contexto);
        assertTrue(sesion.estaLogueado());
        assertEquals(r.user.id, sesion.getUserId());

        // A second login screen finishes at once and forwards to the main screen because the
        // remembered session is still there.
        LoginActivity otra = abrir();
        assertTrue(otra.isFinishing());
        assertEquals(MainActivity.class.getName(), siguiente(otra));
    }

    @Test
    public void unaSesionSinRecordarVuelveAPedirElLogin() {
        LoginResponse r = registrar("Teo");
        // The false argument saves the session without remembering it, so a new login screen must
        // stay open.
        new SessionManager(contexto).guardarSesion(token(r), r.user, false);
        LoginActivity a = abrir();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.tvIrRegistro).performClick();
        assertEquals(RegisterActivity.class.getName(), siguiente(a));
    }

    @Test
    public void camposVaciosClaveMalaYSinConexionAvisanSinGuardarSesion() {
        LoginResponse r = registrar("Nora");
        LoginActivity a = abrir();
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("Por favor, rellena el correo y la contraseña", ShadowToast.getTextOfLatestToast());

        escribir(a, R.id.etLoginCorreo, r.user.email);
        escribir(a, R.id.etLoginPassword, "otraClave1!");
        a.findViewById(R.id.btnLogin).performClick();
        esperar(() -> "Correo o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected password must leave no token stored.
        assertNull(new SessionManager(contexto).getToken());

        System.setProperty("memories.api.url", "http://127.0.0.1:1/api/app/");
        a.findViewById(R.id.btnLogin).performClick();
        esperar(() -> "Sin conexión con el servidor".equals(ShadowToast.getTextOfLatestToast()));
        // The button is enabled again after the failure so the user can retry.
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(a.isFinishing());
    }

    @Test
    public void googleAbreSuSelectorYSinServiciosDeGoogleAvisaDelFallo() {
        LoginActivity a = abrir();
        a.findViewById(R.id.btnGoogle).performClick();
        // Only the started component is checked, to confirm it is the Google sign-in hub.
        Intent selector = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(selector.getComponent().getClassName().contains("SignInHubActivity"));

        // Aquí no hay servicios de Google: el selector vuelve sin cuenta
        shadowOf(a).receiveResult(selector, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo iniciar sesión con Google"));
        assertNull(new SessionManager(contexto).getToken());
    }

    // Almacén local de cuentas y publicaciones (GestorBaseDatos)

    @Test
    public void laClaveLocalSeGuardaConHashYUnaCuentaSocialNoEntraConSuProveedor() {
        GestorBaseDatos db = new GestorBaseDatos(contexto);
        assertTrue(db.registrarUsuario("Eva", "Prueba", "", "eva@prueba.es", CLAVE, ""));
        // Reads the raw password column to see that the stored value is not the plain password,
        // while comprobarLogin still accepts the right one and rejects another.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT password FROM usuarios WHERE correo=?", new String[]{"eva@prueba.es"});
        assertTrue(c.moveToFirst());
        assertNotEquals(CLAVE, c.getString(0));
        c.close();
        assertTrue(db.comprobarLogin("eva@prueba.es", CLAVE));
        assertFalse(db.comprobarLogin("eva@prueba.es", "otraClave1!"));

        assertTrue(db.insertarUsuarioSocial("leo@prueba.es", "Leo", "google"));
        // Using the provider name as the password must not log a social account in.
        assertFalse(db.comprobarLogin("leo@prueba.es", "google"));
        db.close();
    }

    @Test
    public void actualizarDesdeLaVersion16ConservaLasCuentas() {
        // Creates the file by hand with the older usuarios layout and sets version 16 before
        // GestorBaseDatos opens it, so opening runs its upgrade from 16.
        SQLiteDatabase v16 = SQLiteDatabase.openOrCreateDatabase(contexto.getDatabasePath("LocalUsers.db"), null);
        v16.execSQL("CREATE TABLE usuarios (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, apellidos TEXT, telefono TEXT, correo TEXT UNIQUE, password TEXT, imagen TEXT, fecha_nacimiento TEXT)");
        // The password is inserted unhashed, and comprobarLogin is still expected to accept it
        // after the upgrade.
        v16.execSQL("INSERT INTO usuarios (nombre, correo, password) VALUES ('Eva', 'eva@prueba.es', 'clave')");
        v16.setVersion(16);
        v16.close();

        GestorBaseDatos db = new GestorBaseDatos(contexto);
        assertTrue(db.existeUsuario("eva@prueba.es"));
        assertTrue(db.comprobarLogin("eva@prueba.es", "clave"));
        db.close();
    }

    @Test
    public void unaPublicacionPersonalizadaSoloLaVenLosCorreosDeSuLista() {
        GestorBaseDatos db = new GestorBaseDatos(contexto);
        assertTrue(db.insertarPublicacion("bea@prueba.es", "Cena", "", "", "", "", "", "", "personalizado",
                "ana@prueba.es, luis@prueba.es", null));
        assertEquals(1, db.obtenerPublicacionesVisibles("luis@prueba.es").size());
        // This address is only the tail of a listed one and sees nothing, so the audience list is
        // matched by whole entries rather than substrings.
        assertEquals(0, db.obtenerPublicacionesVisibles("na@prueba.es").size());
        db.close();
    }
}
