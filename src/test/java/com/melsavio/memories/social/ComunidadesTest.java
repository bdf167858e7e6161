/*
 * Drives the community screens against the server API: create, list in GrupoActivity, detail, edit
 * and member management. UI clicks are mixed with direct ApiService calls that set up or check
 * state. Helpers make two users friends, build intents carrying "comunidad_id" as a long, open the
 * options popup and pick items by id, confirm the latest dialog, find a member row by email, and
 * return a generated PNG as a gallery result. comoUsuario decides whose session each later API
 * call and each newly built activity uses.
 */
package com.melsavio.memories.social;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.comunidad.ComunidadActivity;
import com.melsavio.memories.activities.comunidad.CrearComunidadActivity;
import com.melsavio.memories.activities.comunidad.EditarComunidadActivity;
import com.melsavio.memories.activities.comunidad.GestionarMiembrosActivity;
import com.melsavio.memories.activities.menu.GrupoActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.ApiService;
import com.melsavio.memories.data.remote.model.Community;
import com.melsavio.memories.data.remote.model.CommunityInviteRequest;
import com.melsavio.memories.data.remote.model.CommunityPostRequest;
import com.melsavio.memories.data.remote.model.ComunidadRequest;
import com.melsavio.memories.data.remote.model.CrearPublicacionRequest;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.data.remote.model.PeticionRequest;
import com.melsavio.memories.data.remote.model.Publicacion;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static com.melsavio.memories.cuenta.LoginTest.getJson;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comunidades (trabajo 21): crear, abrir, editar, gestionar miembros, abandonar y eliminar. */
public class ComunidadesTest extends PruebaBase {

    /**
     * The ApiService is fetched from ApiClient with the test context each time this is called.
     */
    private ApiService api() { return ApiClient.getApi(contexto); }

    /**
     * The session is left as b. Index 0 relies on a's request being the only one b has received.
     */
    private void hacerAmigos(LoginResponse a, LoginResponse b) throws Exception {
        comoUsuario(a);
        api().peticionEnviar(new PeticionRequest(b.user.id)).execute();
        comoUsuario(b);
        int id = api().peticionList("recibidas").execute().body().get(0).id;
        assertTrue(api().peticionAceptar(id).execute().isSuccessful());
    }

    private static Intent conComunidad(Class<?> pantalla, int id) {
        // The id is stored as a long. getLongExtra, which the list test uses, returns its default
        // when the extra was put as an int.
        return new Intent(RuntimeEnvironment.getApplication(), pantalla).putExtra("comunidad_id", (long) id);
    }

    private static int filas(RecyclerView rv) {
        // Unlike the AmigosTest helper, this count ignores visibility.
        return rv.getAdapter() != null ? rv.getAdapter().getItemCount() : 0;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private ComunidadActivity abrirComunidad(int id) {
        ComunidadActivity a = Robolectric.buildActivity(ComunidadActivity.class, conComunidad(ComunidadActivity.class, id)).setup().get();
        // A non-empty name label is the sign that the community's details have loaded.
        esperar(() -> ((TextView) a.findViewById(R.id.tv_nombre_detalle)).getText().toString().length() > 0);
        return a;
    }

    /** Abre el menú de opciones y devuelve el menú emergente mostrado. */
    private static PopupMenu menuOpciones(ComunidadActivity a) {
        a.findViewById(R.id.btn_opciones_comunidad).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void elegir(PopupMenu pm, int opcion) {
        // The item is looked up by menu id, and the popup's listener is called directly with it.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(opcion));
    }

    private static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int posicionDe(GestionarMiembrosActivity a, String correo) {
        RecyclerView rv = a.findViewById(R.id.rv_miembros_edit);
        for (int i = 0; i < filas(rv); i++)
            if (correo.equals(texto(AmigosTest.fila(a, R.id.rv_miembros_edit, i), R.id.tv_miembro_correo))) return i;
        return -1;
    }

    /** Devuelve a la pantalla, como la galería, una imagen PNG pequeña de ese color. */
    private static void elegirImagen(Activity a, int color) {
        // The bitmap is 8x8 and filled with a single colour. Different colours give different PNG
        // bytes.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The colour is part of the URI, so each picked image gets its own content URI.
        Uri uri = Uri.parse("content://fotos/" + color);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // This must follow the click that started the picker. The pending request is answered with
        // RESULT_OK and the URI. Each read of the URI opens a new stream over the same PNG bytes.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void comunidadCreadaAbiertaConSuPublicacionYEditada() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");

        CrearComunidadActivity crear = Robolectric.buildActivity(CrearComunidadActivity.class,
                new Intent(contexto, CrearComunidadActivity.class).putExtra("correo_usuario", ana.user.email)).setup().get();
        ((EditText) crear.findViewById(R.id.et_nombre_comunidad)).setText("Senderistas");
        ((EditText) crear.findViewById(R.id.et_desc_comunidad)).setText("Rutas de fin de semana");
        crear.findViewById(R.id.btn_confirmar_crear_comunidad).performClick();
        // Creating finishes the screen, and the success toast follows.
        esperar(crear::isFinishing);
        assertEquals("¡Comunidad creada!", ShadowToast.getTextOfLatestToast());

        // Index 0 relies on the community just made being Ana's only one.
        int id = api().communityList().execute().body().get(0).id;
        CrearPublicacionRequest pub = new CrearPublicacionRequest();
        pub.contenido = "Ruta del domingo";
        pub.visibility = "public";
        pub.emocion = "alegria";
        pub.fecha = "2024-05-01";
        Publicacion creada = api().publicacionCreate(pub).execute().body();
        // A public publication is created through the API and added to the community, so the
        // detail screen has one post to list.
        assertTrue(api().communityAddPost(id, new CommunityPostRequest(creada.id)).execute().isSuccessful());

        GrupoActivity grupo = Robolectric.buildActivity(GrupoActivity.class).setup().get();
        RecyclerView rvComunidades = grupo.findViewById(R.id.rv_comunidades);
        esperar(() -> filas(rvComunidades) == 1);
        View fila = AmigosTest.fila(grupo, R.id.rv_comunidades, 0);
        assertEquals("Senderistas", texto(fila, R.id.tv_nombre_comunidad));
        // The count label uses the singular form for one member: the creator.
        assertEquals("1 miembro", texto(fila, R.id.tv_miembros_count));
        fila.performClick();
        // Clicking a row only records the intent it starts. The detail screen is built separately,
        // and the intent is checked for its class and its long id.
        Intent abierta = shadowOf(grupo).getNextStartedActivity();
        assertEquals(ComunidadActivity.class.getName(), abierta.getComponent().getClassName());
        assertEquals(id, abierta.getLongExtra("comunidad_id", -1));

        ComunidadActivity comunidad = abrirComunidad(id);
        assertEquals("Senderistas", ((TextView) comunidad.findViewById(R.id.tv_nombre_detalle)).getText().toString());
        RecyclerView rvPubs = comunidad.findViewById(R.id.rv_publicaciones_comunidad);
        assertEquals(View.VISIBLE, rvPubs.getVisibility());
        assertEquals(1, filas(rvPubs));

        elegir(menuOpciones(comunidad), R.id.opcion_editar);
        // Edit is started for a result, and that same intent is used to build the edit screen.
        Intent editar = shadowOf(comunidad).getNextStartedActivityForResult().intent;
        EditarComunidadActivity edicion = Robolectric.buildActivity(EditarComunidadActivity.class, editar).setup().get();
        EditText etNombre = edicion.findViewById(R.id.et_nombre_edit);
        // The name is changed only after the loaded name has appeared in the field.
        esperar(() -> etNombre.getText().toString().equals("Senderistas"));
        etNombre.setText("Montañeros");
        edicion.findViewById(R.id.btn_guardar_comunidad).performClick();
        esperar(edicion::isFinishing);
        assertEquals("Cambios guardados", ShadowToast.getTextOfLatestToast());
        // The rename is checked on the server, not only on the screen.
        assertEquals("Montañeros", api().communityDetalle(id).execute().body().name);
    }

    @Test
    public void amigoInvitadoYQuitadoMiembroQueSaleYCreadorQueLaElimina() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        LoginResponse bruno = registrar("Bruno");
        hacerAmigos(ana, bruno);
        comoUsuario(ana);
        // Ana creates the community through the API, so she is its creator and only member.
        int id = api().communityCreate(new ComunidadRequest("Lectores", "Club de lectura")).execute().body().id;

        GestionarMiembrosActivity gestion = Robolectric.buildActivity(GestionarMiembrosActivity.class,
                conComunidad(GestionarMiembrosActivity.class, id)).setup().get();
        RecyclerView rv = gestion.findViewById(R.id.rv_miembros_edit);
        esperar(() -> filas(rv) == 1);
        gestion.findViewById(R.id.btn_invitar_amigos).performClick();
        // The friend picker counts as open only when the latest dialog is an AlertDialog that is
        // showing.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog invitar = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is Bruno, Ana's only friend, and clicking it ticks him before the invitation is
        // confirmed.
        invitar.getListView().performItemClick(null, 0, 0);
        invitar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> filas(rv) == 2);
        // el creador no tiene botón de quitar; Bruno sí
        View filaAna = AmigosTest.fila(gestion, R.id.rv_miembros_edit, posicionDe(gestion, ana.user.email));
        // The creator's row hides the remove button.
        assertEquals(View.GONE, filaAna.findViewById(R.id.btn_eliminar_miembro).getVisibility());
        AmigosTest.fila(gestion, R.id.rv_miembros_edit, posicionDe(gestion, bruno.user.email))
                .findViewById(R.id.btn_eliminar_miembro).performClick();
        esperar(() -> filas(rv) == 1);
        assertEquals("Miembro eliminado", ShadowToast.getTextOfLatestToast());

        // Bruno vuelve a entrar, no ve las opciones de administración y sale
        assertTrue(api().communityInvite(id, new CommunityInviteRequest(bruno.user.id)).execute().isSuccessful());
        comoUsuario(bruno);
        ComunidadActivity deBruno = abrirComunidad(id);
        PopupMenu menu = menuOpciones(deBruno);
        // The edit option is hidden for a member who is not the creator.
        assertFalse(menu.getMenu().findItem(R.id.opcion_editar).isVisible());
        elegir(menu, R.id.opcion_abandonar);
        confirmar();
        esperar(deBruno::isFinishing);
        assertEquals("Has salido de la comunidad", ShadowToast.getTextOfLatestToast());
        comoUsuario(ana);
        // After Bruno leaves, only Ana is a member.
        assertEquals(1, api().communityDetalle(id).execute().body().members.size());

        // Ana, la creadora, la elimina para todos
        ComunidadActivity deAna = abrirComunidad(id);
        // The creator uses the same menu option as Bruno did, but this time the whole community is
        // deleted and the list comes back empty.
        elegir(menuOpciones(deAna), R.id.opcion_abandonar);
        confirmar();
        esperar(deAna::isFinishing);
        assertEquals("Comunidad eliminada", ShadowToast.getTextOfLatestToast());
        assertTrue(api().communityList().execute().body().isEmpty());
    }

    @Test
    public void quitarMiembroQueFallaNoDiceMiembroEliminado() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        LoginResponse bruno = registrar("Bruno");
        hacerAmigos(ana, bruno);
        comoUsuario(ana);
        int id = api().communityCreate(new ComunidadRequest("Efímera", "")).execute().body().id;
        assertTrue(api().communityInvite(id, new CommunityInviteRequest(bruno.user.id)).execute().isSuccessful());

        GestionarMiembrosActivity gestion = Robolectric.buildActivity(GestionarMiembrosActivity.class,
                conComunidad(GestionarMiembrosActivity.class, id)).setup().get();
        RecyclerView rv = gestion.findViewById(R.id.rv_miembros_edit);
        esperar(() -> filas(rv) == 2);
        // la comunidad desaparece mientras la pantalla sigue abierta: el servidor responde con error
        assertTrue(api().communityEliminar(id).execute().isSuccessful());
        AmigosTest.fila(gestion, R.id.rv_miembros_edit, posicionDe(gestion, bruno.user.email))
                .findViewById(R.id.btn_eliminar_miembro).performClick();
        // String.valueOf turns a missing toast into the text "null", so the check never hits a
        // null before a toast appears.
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No se pudo eliminar ("));
    }

    @Test
    public void losAmigosElegidosAlCrearQuedanInvitados() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        LoginResponse bruno = registrar("Bruno");
        CrearComunidadActivity crear = Robolectric.buildActivity(CrearComunidadActivity.class,
                new Intent(contexto, CrearComunidadActivity.class).putExtra("correo_usuario", ana.user.email)).setup().get();
        crear.findViewById(R.id.btn_seleccionar_amigos).performClick();
        // The first click comes before any friendship exists, so only this toast appears.
        esperar(() -> "Aún no tienes amigos para invitar".equals(ShadowToast.getTextOfLatestToast()));

        // Los amigos del servidor, sin nada en la base local
        hacerAmigos(ana, bruno);
        comoUsuario(ana);
        ((EditText) crear.findViewById(R.id.et_nombre_comunidad)).setText("Cocina");
        crear.findViewById(R.id.btn_seleccionar_amigos).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog elegir = (AlertDialog) ShadowDialog.getLatestDialog();
        // The friends come from the server, and the dialog lists each one by full name.
        assertEquals("Bruno Prueba", elegir.getListView().getAdapter().getItem(0));
        elegir.getListView().performItemClick(null, 0, 0);
        elegir.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's label turns into the count of chosen friends.
        esperar(() -> "1 invitados".contentEquals(((TextView) crear.findViewById(R.id.btn_seleccionar_amigos)).getText()));
        crear.findViewById(R.id.btn_confirmar_crear_comunidad).performClick();

        esperar(() -> {
            try {
                List<Community> l = api().communityList().execute().body();
                // Two members means the creator plus the one friend chosen.
                return !l.isEmpty() && l.get(0).members.size() == 2;
            } catch (java.io.IOException e) {
                // A network failure is rethrown as an assertion error instead of being read as not
                // ready.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void laFotoAlCrearYLaFotoYElBannerAlEditarLleganAlServidor() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        CrearComunidadActivity crear = Robolectric.buildActivity(CrearComunidadActivity.class,
                new Intent(contexto, CrearComunidadActivity.class).putExtra("correo_usuario", ana.user.email)).setup().get();
        ((EditText) crear.findViewById(R.id.et_nombre_comunidad)).setText("Fotógrafos");
        crear.findViewById(R.id.btn_cambiar_foto_comunidad).performClick();
        elegirImagen(crear, 0xFFCC4422);
        crear.findViewById(R.id.btn_confirmar_crear_comunidad).performClick();
        esperar(crear::isFinishing);
        int id = api().communityList().execute().body().get(0).id;
        // getJson reads the raw community JSON. The uploaded photo comes back as a URL starting
        // with "http".
        String foto = getJson(contexto, "community/" + id).getString("imagen");
        assertTrue(foto.startsWith("http"));

        EditarComunidadActivity edicion = Robolectric.buildActivity(EditarComunidadActivity.class,
                conComunidad(EditarComunidadActivity.class, id)).setup().get();
        // Photo and banner are picked only after the loaded name has appeared.
        esperar(() -> ((EditText) edicion.findViewById(R.id.et_nombre_edit)).getText().length() > 0);
        edicion.findViewById(R.id.btn_cambiar_foto_edit).performClick();
        elegirImagen(edicion, 0xFF2244CC);
        // Each picker result answers the click made just before it, so the photo and the banner
        // get different images.
        edicion.findViewById(R.id.btn_cambiar_banner).performClick();
        elegirImagen(edicion, 0xFF22CC44);
        edicion.findViewById(R.id.btn_guardar_comunidad).performClick();
        esperar(edicion::isFinishing);
        JSONObject editada = getJson(contexto, "community/" + id);
        // The new photo must be a different URL from the first one, and the banner must now be an
        // http URL.
        assertNotEquals(foto, editada.getString("imagen"));
        assertTrue(editada.getString("banner").startsWith("http"));
    }
}
