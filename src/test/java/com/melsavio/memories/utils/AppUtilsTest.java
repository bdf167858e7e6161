package com.melsavio.memories.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.melsavio.memories.R;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.database.GestorBaseDatos;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Reglas de AppUtils en las que se apoyan las pantallas (contenido, hashtags, colores, Base64)
 * y las de ApiClient y el módulo de Glide sobre el token y la URL base.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private Context contexto;
    /** Servidor mínimo en 127.0.0.1 que anota cada petición: "ruta|Authorization|Accept". */
    private HttpServer servidor;
    private final List<String> peticiones = new CopyOnWriteArrayList<>();

    @Before
    public void preparar() throws Exception {
        contexto = RuntimeEnvironment.getApplication();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", ex -> {
            peticiones.add(ex.getRequestURI().getPath() + "|" + ex.getRequestHeaders().getFirst("Authorization")
                    + "|" + ex.getRequestHeaders().getFirst("Accept"));
            byte[] cuerpo = "{}".getBytes();
            ex.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(cuerpo); }
        });
        servidor.start();
        System.setProperty(ApiClient.PROPIEDAD_URL, url("127.0.0.1"));
    }

    @After
    public void cerrar() {
        Glide.tearDown();
        servidor.stop(0);
        System.clearProperty(ApiClient.PROPIEDAD_URL);
    }

    private String url(String host) {
        return "http://" + host + ":" + servidor.getAddress().getPort() + "/api/app/";
    }

    @Test
    public void contenidoSeParteEnTituloYCuerpoComoSeCombino() {
        String c = AppUtils.combinarContenido("Día de playa", "Con la familia\nal atardecer #verano");
        assertEquals("Día de playa", AppUtils.tituloDeContenido(c));
        assertEquals("Con la familia\nal atardecer #verano", AppUtils.cuerpoDeContenido(c));

        // Un salto de línea en el título no se lleva parte de él al cuerpo
        c = AppUtils.combinarContenido("Dos\nlíneas", "cuerpo");
        assertEquals("Dos líneas", AppUtils.tituloDeContenido(c));
        assertEquals("cuerpo", AppUtils.cuerpoDeContenido(c));

        // Sin descripción o con nulls
        assertEquals("Solo", AppUtils.combinarContenido("Solo", null));
        assertEquals("", AppUtils.cuerpoDeContenido(AppUtils.combinarContenido("Solo", "")));
        assertEquals("", AppUtils.combinarContenido(null, null));
        assertEquals("", AppUtils.tituloDeContenido(null));
        assertEquals("", AppUtils.cuerpoDeContenido(null));
    }

    @Test
    public void hashtagsSeExtraenEnOrdenYFiltranPublicaciones() {
        String texto = "Fiesta #cumpleaños con #familia y #amigos_2024.";
        assertEquals(Arrays.asList("#cumpleaños", "#familia", "#amigos_2024"), AppUtils.extractHashtags(texto));
        assertEquals("Fiesta con y .", AppUtils.stripHashtags(texto));
        assertTrue(AppUtils.extractHashtags(null).isEmpty());
        assertEquals("", AppUtils.stripHashtags(null));

        GestorBaseDatos.Publicacion conTags = pub("Playa #verano #familia");
        GestorBaseDatos.Publicacion sinTags = pub("Sin etiquetas");
        assertEquals(Arrays.asList("#familia", "#verano"),
                AppUtils.recopilarHashtags(Arrays.asList(conTags, sinTags, pub(" #verano"))).stream().toList());
        // Conjunto vacío: pasa todo; si no, basta con llevar alguno de los elegidos
        assertTrue(AppUtils.cumpleFiltroHashtags(sinTags, Collections.emptySet()));
        assertTrue(AppUtils.cumpleFiltroHashtags(conTags, new HashSet<>(Arrays.asList("#familia", "#otro"))));
        assertFalse(AppUtils.cumpleFiltroHashtags(sinTags, Collections.singleton("#familia")));
        assertFalse(AppUtils.cumpleFiltroHashtags(conTags, Collections.singleton("#fam")));
    }

    @Test
    public void colorEIconoDeEmocionValenParaClaveYEtiqueta() {
        // Claves de la API y etiquetas con tilde dan lo mismo
        assertEquals("#FFDE59", AppUtils.obtenerHexDeEmocion("alegria"));
        assertEquals("#FFDE59", AppUtils.obtenerHexDeEmocion("ALEGRÍA"));
        assertEquals(AppUtils.obtenerHexDeEmocion("pasion"), AppUtils.obtenerHexDeEmocion("PASIÓN"));
        assertEquals("#004AAD", AppUtils.obtenerHexDeEmocion("tristeza"));
        assertEquals("#FFFFFF", AppUtils.obtenerHexDeEmocion(null));
        assertEquals("#FFFFFF", AppUtils.obtenerHexDeEmocion("aburrimiento"));
        assertEquals(R.drawable.enfado, AppUtils.obtenerIconoEmocion("rabia"));
        assertEquals(R.drawable.alegria, AppUtils.obtenerIconoEmocion("aburrimiento"));
        // El texto se lee sobre el color: blanco sobre azul oscuro, negro sobre amarillo
        assertTrue(AppUtils.esColorOscuro(AppUtils.obtenerHexDeEmocion("TRISTEZA")));
        assertFalse(AppUtils.esColorOscuro(AppUtils.obtenerHexDeEmocion("alegría")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void base64NoPasaDelLimiteYSeDecodificaEscalada() {
        // Ruido: un JPEG que no comprime bien y pasa de 1 MB a calidad alta
        Bitmap bmp = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Random r = new Random(7);
        int[] px = new int[1600 * 1200];
        for (int i = 0; i < px.length; i++) px[i] = Color.rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256));
        bmp.setPixels(px, 0, 1600, 0, 0, 1600, 1200);

        String b64 = AppUtils.bitmapToBase64Max1MB(bmp);
        assertTrue("Base64 de " + b64.length(), b64.length() > 0 && b64.length() <= 1024 * 1024);
        assertNull(AppUtils.bitmapToBase64Max1MB(null));

        Bitmap vuelta = AppUtils.decodeImagenAlbum("data:image/jpeg;base64," + b64, 400);
        assertNotNull(vuelta);
        assertEquals(400, Math.max(vuelta.getWidth(), vuelta.getHeight()));
        assertNull(AppUtils.decodeImagenAlbum("no es base64 ni url", 400));
    }

    @Test
    public void apiClientTomaElTokenAlHacerLaLlamadaYSigueLaUrlBase() throws Exception {
        SessionManager sesion = new SessionManager(contexto);
        // Como AjustesActivity: el servicio se obtiene antes de que cambie la sesión
        com.melsavio.memories.data.remote.ApiService api = ApiClient.getApi(contexto);
        sesion.guardarSesion("tok-1", null, true);
        api.logout().execute().body().close();
        sesion.cerrarSesion();
        api.logout().execute().body().close();
        assertEquals(Arrays.asList("/api/app/auth/logout|Bearer tok-1|application/json",
                "/api/app/auth/logout|null|application/json"), peticiones);

        // La propiedad se lee en cada getApi: otra URL base, otro destino
        System.setProperty(ApiClient.PROPIEDAD_URL, "http://127.0.0.1:" + servidor.getAddress().getPort() + "/otra/");
        ApiClient.getApi(contexto).logout().execute().body().close();
        assertEquals("/otra/auth/logout|null|application/json", peticiones.get(2));
        System.clearProperty(ApiClient.PROPIEDAD_URL);
        assertEquals("https://app.memories.example/api/app/", ApiClient.urlBase());
    }

    @Test
    public void glideLlevaElTokenSoloAlHostDeLaApi() throws Exception {
        new SessionManager(contexto).guardarSesion("tok-img", null, true);
        // Mismo servidor con dos nombres: 127.0.0.1 es el host de la API, localhost no
        descargarConGlide(url("127.0.0.1") + "img/1.jpg");
        descargarConGlide(url("localhost") + "img/2.jpg");
        assertEquals(Arrays.asList("/api/app/img/1.jpg|Bearer tok-img", "/api/app/img/2.jpg|null"),
                peticiones.stream().map(p -> p.substring(0, p.lastIndexOf('|'))).toList());
    }

    private void descargarConGlide(String url) throws Exception {
        FutureTarget<File> f = Glide.with(contexto).downloadOnly().load(url).submit();
        long fin = System.currentTimeMillis() + 10000;
        while (!f.isDone() && System.currentTimeMillis() < fin) Thread.sleep(20);
        assertTrue(f.get(1, TimeUnit.SECONDS).exists());
    }

    private static GestorBaseDatos.Publicacion pub(String descripcion) {
        return new GestorBaseDatos.Publicacion(1, "a@b.es", "Título #notag", descripcion, "", "FAMILIA",
                "alegria", "2024-05-01", "", "public", "", null);
    }
}
