/*
 * Runs the friends section of GrupoActivity end to end with two or three users. Friend requests
 * are sent through the search dialog or straight through the API, then accepted, rejected,
 * cancelled or removed. Each result is checked both in the screen's lists and in the server's
 * answers. Helpers open the activity, bind list rows straight from their adapter, and fill in the
 * search dialog. Because comoUsuario sets whose session each later API call and each newly built
 * activity uses, the order of those calls decides who acts at every step.
 */
package com.melsavio.memories.social;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.GrupoActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.data.remote.model.PeticionRequest;
import com.melsavio.memories.data.remote.model.RemotePeticion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Amigos en GrupoActivity (trabajo 20) con dos usuarios en la réplica del backend. */
public class AmigosTest extends PruebaBase {

    private GrupoActivity abrirGrupo() {
        GrupoActivity a = Robolectric.buildActivity(GrupoActivity.class).setup().get();
        // The activity is returned only after the condition given to esperar holds: either the
        // no-friends label is no longer visible, or the friends RecyclerView has been set to GONE.
        esperar(() -> a.findViewById(R.id.tv_sin_amigos).getVisibility() != View.VISIBLE
                || a.findViewById(R.id.rv_amigos).getVisibility() == View.GONE);
        return a;
    }

    /** Fila enlazada por el adaptador de la lista, sin depender de que se haya maquetado. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View fila(android.app.Activity a, int rv, int posicion) {
        // The ViewHolder is created and bound here by hand, so the returned view is never attached
        // to the RecyclerView. Clicks on it still reach any listeners the adapter set while
        // creating or binding it. The method is package-visible and static, so ComunidadesTest
        // reuses it.
        RecyclerView lista = a.findViewById(rv);
        RecyclerView.Adapter ad = lista.getAdapter();
        RecyclerView.ViewHolder vh = ad.createViewHolder(lista, ad.getItemViewType(posicion));
        ad.bindViewHolder(vh, posicion);
        return vh.itemView;
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private static int filas(GrupoActivity a, int rv) {
        RecyclerView lista = a.findViewById(rv);
        // A list that is not VISIBLE counts as zero rows even if its adapter still holds items, so
        // waiting for a count of 1 also waits for the list to be shown.
        return lista.getVisibility() == View.VISIBLE && lista.getAdapter() != null ? lista.getAdapter().getItemCount() : 0;
    }

    /** Escribe el correo en el diálogo de búsqueda y pulsa "Enviar solicitud". */
    private void buscarAmigo(GrupoActivity a, String correo) {
        a.findViewById(R.id.btn_buscar_amigo).performClick();
        // This expects the click to have opened the search dialog at once, so the latest dialog is
        // that dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_correo_busqueda)).setText(correo);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued main-looper work lets whatever the positive button posted finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The session is left as the sender, so callers must call comoUsuario again before acting as
     * anyone else. The assertion fails unless the server answers with a 2xx status.
     */
    private void enviarPorApi(LoginResponse de, LoginResponse a) throws Exception {
        comoUsuario(de);
        assertTrue(ApiClient.getApi(contexto).peticionEnviar(new PeticionRequest(a.user.id)).execute().isSuccessful());
    }

    @Test
    public void solicitudPorCorreoEnviadaYAceptadaHaceAmigosAAmbos() {
        LoginResponse ana = iniciarSesion("Ana");
        LoginResponse bruno = registrar("Bruno");

        GrupoActivity grupoAna = abrirGrupo();
        buscarAmigo(grupoAna, bruno.user.email);
        esperar(() -> filas(grupoAna, R.id.rv_solicitudes_enviadas) == 1);
        assertEquals("Bruno Prueba", texto(fila(grupoAna, R.id.rv_solicitudes_enviadas, 0), R.id.tv_nombre_solicitud_enviada));
        // The toast joins the action label and the receiver's full name with an arrow.
        assertEquals("Enviar solicitud → Bruno Prueba", ShadowToast.getTextOfLatestToast());

        // Bruno's screen is built only after switching session, so it loads Bruno's received
        // requests instead of Ana's.
        comoUsuario(bruno);
        GrupoActivity grupoBruno = abrirGrupo();
        esperar(() -> filas(grupoBruno, R.id.rv_solicitudes) == 1);
        View solicitud = fila(grupoBruno, R.id.rv_solicitudes, 0);
        assertEquals("Ana Prueba", texto(solicitud, R.id.tv_solicitud_nombre));
        assertEquals(ana.user.email, texto(solicitud, R.id.tv_solicitud_correo));
        solicitud.findViewById(R.id.btn_aceptar_solicitud).performClick();
        // Both conditions must hold together: accepting adds the friend row and also empties the
        // received-requests list.
        esperar(() -> filas(grupoBruno, R.id.rv_amigos) == 1
                && grupoBruno.findViewById(R.id.tv_sin_solicitudes).getVisibility() == View.VISIBLE);
        assertEquals("Ana Prueba", texto(fila(grupoBruno, R.id.rv_amigos, 0), R.id.tv_amigo_nombre));

        comoUsuario(ana);
        // A new GrupoActivity is built for Ana so that her friends list is read after Bruno's
        // acceptance.
        GrupoActivity grupoAna2 = abrirGrupo();
        esperar(() -> filas(grupoAna2, R.id.rv_amigos) == 1);
        assertEquals("Bruno Prueba", texto(fila(grupoAna2, R.id.rv_amigos, 0), R.id.tv_amigo_nombre));
    }

    @Test
    public void solicitudRechazadaYSolicitudCanceladaDesaparecen() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        LoginResponse bruno = registrar("Bruno");
        LoginResponse carla = registrar("Carla");
        // This request goes from Bruno to Ana, which gives Ana one received request to reject in
        // the UI.
        enviarPorApi(bruno, ana);

        // Ana rechaza la de Bruno: sigue sin amigos
        comoUsuario(ana);
        GrupoActivity grupo = abrirGrupo();
        esperar(() -> filas(grupo, R.id.rv_solicitudes) == 1);
        fila(grupo, R.id.rv_solicitudes, 0).findViewById(R.id.btn_rechazar_solicitud).performClick();
        esperar(() -> grupo.findViewById(R.id.tv_sin_solicitudes).getVisibility() == View.VISIBLE);
        assertEquals("Rechazar", ShadowToast.getTextOfLatestToast());
        // The session is still Ana's here, so an empty amigoList shows that rejecting did not make
        // Bruno her friend.
        assertTrue(ApiClient.getApi(contexto).amigoList().execute().body().isEmpty());

        // Ana envía a Carla y la cancela: Carla ya no la recibe
        buscarAmigo(grupo, carla.user.email);
        esperar(() -> filas(grupo, R.id.rv_solicitudes_enviadas) == 1);
        fila(grupo, R.id.rv_solicitudes_enviadas, 0).findViewById(R.id.btn_cancelar_solicitud).performClick();
        esperar(() -> grupo.findViewById(R.id.tv_sin_solicitudes_enviadas).getVisibility() == View.VISIBLE);
        comoUsuario(carla);
        // The "recibidas" filter is read as Carla, after the cancel, to check that the request no
        // longer reaches her.
        List<RemotePeticion> recibidas = ApiClient.getApi(contexto).peticionList("recibidas").execute().body();
        assertTrue(recibidas.isEmpty());
    }

    @Test
    public void amigoEliminadoDesapareceParaLosDos() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        LoginResponse bruno = registrar("Bruno");
        enviarPorApi(ana, bruno);
        comoUsuario(bruno);
        // Index 0 relies on Ana's request being the only one Bruno has received.
        int id = ApiClient.getApi(contexto).peticionList("recibidas").execute().body().get(0).id;
        assertTrue(ApiClient.getApi(contexto).peticionAceptar(id).execute().isSuccessful());

        comoUsuario(ana);
        GrupoActivity grupo = abrirGrupo();
        esperar(() -> filas(grupo, R.id.rv_amigos) == 1);
        // Removing a friend asks for confirmation, so the positive button of the latest dialog is
        // pressed right after the row's delete button.
        fila(grupo, R.id.rv_amigos, 0).findViewById(R.id.btn_eliminar_amigo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> grupo.findViewById(R.id.tv_sin_amigos).getVisibility() == View.VISIBLE);
        // This toast uses only the friend's first name, unlike the full name shown in the rows.
        assertEquals("Bruno eliminado", ShadowToast.getTextOfLatestToast());

        comoUsuario(bruno);
        // Bruno's own friends list is checked too, so the removal is seen from both sides.
        assertTrue(ApiClient.getApi(contexto).amigoList().execute().body().isEmpty());
    }

    @Test
    public void correoVacioODesconocidoNoEnviaNada() throws Exception {
        iniciarSesion("Ana");
        GrupoActivity grupo = abrirGrupo();

        // A blank-only address is rejected, and the toast is read without waiting, right after the
        // dialog's button was pressed.
        buscarAmigo(grupo, "   ");
        assertEquals("Escribe el correo de tu amigo", ShadowToast.getTextOfLatestToast());

        // The nanoTime suffix builds an address that no user registered in this test has.
        buscarAmigo(grupo, "nadie" + System.nanoTime() + "@prueba.es");
        esperar(() -> "No se encontró ningún usuario con ese correo".equals(ShadowToast.getTextOfLatestToast()));
        // Still acting as Ana: her sent list must stay empty after both failed searches.
        assertTrue(ApiClient.getApi(contexto).peticionList("enviadas").execute().body().isEmpty());
    }
}
