package com.melsavio.memories;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.bumptech.glide.Glide;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.data.remote.model.RegisterRequest;
import com.melsavio.memories.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base de las pruebas: arranca la réplica del backend (stubs/backend) en 127.0.0.1,
 * apunta la app a ella y ofrece usuarios con sesión y una espera de lo asíncrono.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    public static final String CLAVE = "Secreto123!";
    private static BackendServer servidor;

    static {
        // Retrofit elige su plataforma por java.vm.name: como en el dispositivo (Dalvik), las
        // respuestas llegan al hilo principal y no al de OkHttp
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
    protected Context contexto;

    @Before
    public void prepararBackend() throws java.io.IOException {
        if (servidor == null) servidor = BackendServer.start(0);
        System.setProperty("memories.api.url", "http://127.0.0.1:" + servidor.port() + "/api/app/");
        contexto = RuntimeEnvironment.getApplication();
        olvidarPantallasAnteriores();
    }

    /**
     * Las pantallas de pruebas anteriores no se destruyen y AppCompat las sigue contando:
     * un cambio de modo oscuro en esta prueba intentaría recrearlas.
     */
    private static void olvidarPantallasAnteriores() {
        try {
            Field delegados = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegados.setAccessible(true);
            ((Collection<?>) delegados.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @After
    public void soltarGlide() {
        // Glide guarda el primer contexto de aplicación: cada prueba empieza con uno nuevo
        Glide.tearDown();
    }

    /** Registra en el backend un usuario nuevo con un correo único y devuelve su respuesta. */
    protected LoginResponse registrar(String nombre) {
        RegisterRequest r = new RegisterRequest();
        r.name = nombre;
        r.apellido1 = "Prueba";
        r.email = nombre.toLowerCase() + System.nanoTime() + "@prueba.es";
        r.password = CLAVE;
        r.password_confirmation = CLAVE;
        r.ciudad = "Madrid";
        r.pais = "España";
        r.fecha_nacimiento = "1990-05-10";
        try {
            LoginResponse respuesta = ApiClient.getApi(contexto).register(r).execute().body();
            if (respuesta == null) throw new AssertionError("registro rechazado para " + r.email);
            return respuesta;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Registra un usuario y deja su sesión guardada como lo hace el login. */
    protected LoginResponse iniciarSesion(String nombre) {
        LoginResponse r = registrar(nombre);
        comoUsuario(r);
        return r;
    }

    /** Deja guardada, recordada, la sesión de ese usuario. */
    protected void comoUsuario(LoginResponse r) {
        new SessionManager(contexto).guardarSesion(token(r), r.user, true);
    }

    protected static String token(LoginResponse r) {
        return r.token != null ? r.token : r.plainTextToken;
    }

    /** Ejecuta el hilo principal hasta que se cumpla la condición (respuestas de red, hilos). */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("la condición no se cumplió a tiempo");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
