/*
 * Tests the family tree screen against two stores: the local copy and the server's family list.
 * The local copy is a JSON array kept in SharedPreferences under "arbol_v4_" followed by the
 * user's email. The server side is reached through family and family/sync. Tests seed the server
 * with familySync, open MiArbolFamiliarActivity, and read nodes back in three ways: from
 * preferences keyed by relacion, from the server, or as every text inside the tree container. They
 * drive the add dialog and a node's long-press menu. The correo field must be set before
 * arbolLocal is read, because it completes the preferences key. Two tests point ApiClient's URL
 * property at a silent socket or a wrong path, to see what the screen does when loading the tree
 * from the server stalls or fails.
 */
package com.melsavio.memories.social;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.MiArbolFamiliarActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.FamilySyncRequest;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.data.remote.model.RemoteFamilyMember;
import com.melsavio.memories.database.GestorBaseDatos;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Árbol familiar (trabajo 28) sobre el almacén local y family / family/sync. */
public class ArbolFamiliarTest extends PruebaBase {

    /**
     * This email completes the preferences key. It is set by abrirArbol, or directly by tests that
     * build the activity themselves.
     */
    private String correo;

    private MiArbolFamiliarActivity abrirArbol(LoginResponse usuario) {
        correo = usuario.user.email;
        MiArbolFamiliarActivity a = Robolectric.buildActivity(MiArbolFamiliarActivity.class).setup().get();
        // The method returns once a local tree exists for this user, meaning the screen has
        // finished its first load and saved the result.
        esperar(() -> arbolLocal() != null);
        return a;
    }

    private String arbolLocal() {
        // The value is null when nothing was saved for this user, and the failure tests assert
        // exactly that.
        return contexto.getSharedPreferences("MemoryAppPrefs", Context.MODE_PRIVATE).getString("arbol_v4_" + correo, null);
    }

    /** Nodos guardados en el dispositivo, por relación ("YO", "Padre"…). */
    private Map<String, JSONObject> nodosLocales() throws Exception {
        Map<String, JSONObject> m = new HashMap<>();
        JSONArray arr = new JSONArray(arbolLocal());
        // Nodes are keyed by their relacion string, so two nodes with the same relation collapse
        // into one entry and the later one wins. This expects arbolLocal to be non-null.
        for (int i = 0; i < arr.length(); i++) m.put(arr.getJSONObject(i).getString("relacion"), arr.getJSONObject(i));
        return m;
    }

    private List<RemoteFamilyMember> familiaEnServidor() throws Exception {
        return ApiClient.getApi(contexto).familyList().execute().body();
    }

    private static RemoteFamilyMember nodo(long id, Long padre, String relacion, String nombre) {
        RemoteFamilyMember m = new RemoteFamilyMember();
        // apellidos is always empty. A null padre means the node has no parent in the seeded tree.
        m.node_id = id; m.parent_node_id = padre; m.relacion = relacion; m.nombre = nombre; m.apellidos = "";
        return m;
    }

    private static void textos(View v, List<String> out) {
        // The walk is depth-first and pre-order, so parents' texts come before their children's.
        // Only TextView texts are collected.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> textosDelArbol(MiArbolFamiliarActivity a) {
        List<String> out = new ArrayList<>();
        textos(a.findViewById(R.id.fl_arbol_container), out);
        return out;
    }

    /** El círculo (con su nombre) que se mantiene pulsado para borrar. */
    private static View nodoConNombre(View v, String nombre) {
        // Only a long-clickable ViewGroup whose subtree shows exactly this text is taken. The
        // check runs before the children are searched, so an outer matching group wins over an
        // inner one. null is returned when there is no match.
        if (v.isLongClickable() && v instanceof ViewGroup) {
            List<String> t = new ArrayList<>();
            textos(v, t);
            if (t.contains(nombre)) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = nodoConNombre(((ViewGroup) v).getChildAt(i), nombre);
                if (r != null) return r;
            }
        return null;
    }

    /** Abre "Añadir", con la relación en la posición dada, y devuelve el diálogo. */
    private static AlertDialog dialogoAnadir(MiArbolFamiliarActivity a, int relacion) {
        a.findViewById(R.id.btn_anadir_familiar).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.sp_relacion_familiar)).setSelection(relacion);
        return d;
    }

    private static void porCorreo(AlertDialog d, String correo) {
        ((EditText) d.findViewById(R.id.et_correo_familiar)).setText(correo);
        // The caller must have opened the add dialog. Idling afterwards runs the main-thread work
        // the positive button posted.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void manual(AlertDialog d, String nombre) {
        // The not-registered option is chosen before the name is typed, so the entry goes in as a
        // manual family member.
        d.findViewById(R.id.rb_no_registrado).performClick();
        ((EditText) d.findViewById(R.id.et_nombre_manual)).setText(nombre);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * These are spinner positions. The assertions show that position 0 produces REL_PADRE and
     * position 4 produces REL_HERMANO.
     */
    private static final int PADRE = 0, HERMANO = 4;

    @Test
    public void arbolSembradoDesdeLaFamiliaConElNodoDelUsuario() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        // The server starts with only a mother node, with no parent.
        ApiClient.getApi(contexto).familySync(new FamilySyncRequest(Arrays.asList(
                nodo(500, null, MiArbolFamiliarActivity.REL_MADRE, "María")))).execute();

        MiArbolFamiliarActivity arbol = abrirArbol(ana);
        Map<String, JSONObject> nodos = nodosLocales();
        // The two local nodes are the user's YO node, named from the account ("Ana Prueba"), and
        // the seeded María.
        assertEquals(2, nodos.size());
        assertEquals("Ana Prueba", nodos.get(MiArbolFamiliarActivity.REL_YO).getString("nombre"));
        assertEquals("María", nodos.get(MiArbolFamiliarActivity.REL_MADRE).getString("nombre"));
        List<String> vistos = textosDelArbol(arbol);
        // Labels such as "Yo", "Madre" and the generation heading are drawn next to the names, so
        // they show up among the container's texts.
        assertTrue(vistos.toString(), vistos.containsAll(Arrays.asList("Ana Prueba", "Yo", "María", "Madre", "Tu generación")));
    }

    @Test
    public void familiarDeLaAppYFamiliarManualSeAnadenYSincronizan() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        LoginResponse bruno = registrar("Bruno");
        // Bruno is also stored in the local GestorBaseDatos, besides being registered on the
        // server.
        new GestorBaseDatos(contexto).insertarUsuario("Bruno", "Prueba", "", bruno.user.email, CLAVE);
        MiArbolFamiliarActivity arbol = abrirArbol(ana);

        porCorreo(dialogoAnadir(arbol, PADRE), bruno.user.email);
        // The lambda swallows exceptions, so a failed request counts as not ready yet. The
        // expected sizes are 2 (YO plus the father) and then 3 (plus the sister).
        esperar(() -> { try { return familiaEnServidor().size() == 2; } catch (Exception e) { return false; } });
        manual(dialogoAnadir(arbol, HERMANO), "Lucía");
        esperar(() -> { try { return familiaEnServidor().size() == 3; } catch (Exception e) { return false; } });

        Map<String, RemoteFamilyMember> remotos = new HashMap<>();
        for (RemoteFamilyMember m : familiaEnServidor()) remotos.put(m.relacion, m);
        RemoteFamilyMember padre = remotos.get(MiArbolFamiliarActivity.REL_PADRE);
        assertEquals("Bruno", padre.nombre);
        assertEquals(bruno.user.email, padre.email);
        assertTrue(padre.en_app);
        // el padre lo es del usuario y de la hermana añadida después
        assertEquals(Long.valueOf(padre.node_id), remotos.get(MiArbolFamiliarActivity.REL_YO).parent_node_id);
        RemoteFamilyMember hermana = remotos.get(MiArbolFamiliarActivity.REL_HERMANO);
        assertEquals("Lucía", hermana.nombre);
        assertFalse(hermana.en_app);
        assertEquals(Long.valueOf(padre.node_id), hermana.parent_node_id);
        // A member added by email is drawn with name and surname on two lines, and a manual one
        // with its name only.
        assertTrue(textosDelArbol(arbol).containsAll(Arrays.asList("Bruno\nPrueba", "Lucía")));
    }

    @Test
    public void correoVacioODesconocidoTienenSuMensaje() throws Exception {
        MiArbolFamiliarActivity arbol = abrirArbol(iniciarSesion("Ana"));

        // With an empty email a toast is shown and nothing is added, so the local tree keeps only
        // the user's node.
        porCorreo(dialogoAnadir(arbol, PADRE), "");
        assertEquals("Introduce un correo", ShadowToast.getTextOfLatestToast());
        assertEquals(1, nodosLocales().size());

        porCorreo(dialogoAnadir(arbol, PADRE), "nadie" + System.nanoTime() + "@prueba.es");
        assertEquals("No registrado en Memfeel", ShadowToast.getTextOfLatestToast());
        // An unknown email still adds a father node, but with enApp false.
        assertFalse(nodosLocales().get(MiArbolFamiliarActivity.REL_PADRE).getBoolean("enApp"));
    }

    @Test
    public void borrarUnPadreConservaElNodoDelUsuarioYAdmiteOtroFamiliar() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        // Seeds a tree where Pedro (id 100) is the parent of both the user's node (id 1) and Hugo
        // (id 200).
        ApiClient.getApi(contexto).familySync(new FamilySyncRequest(Arrays.asList(
                nodo(1, 100L, MiArbolFamiliarActivity.REL_YO, "Ana"),
                nodo(100, null, MiArbolFamiliarActivity.REL_PADRE, "Pedro"),
                nodo(200, 100L, MiArbolFamiliarActivity.REL_HERMANO, "Hugo")))).execute();
        MiArbolFamiliarActivity arbol = abrirArbol(ana);
        assertEquals(3, nodosLocales().size());

        // The tree must be drawn before this runs, or nodoConNombre returns null.
        nodoConNombre(arbol.findViewById(R.id.fl_arbol_container), "Pedro").performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The first item of the popup is fired through its shadowed listener and then confirmed in
        // the dialog that follows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, JSONObject> nodos = nodosLocales();
        // Only YO remains, so removing Pedro also removed Hugo, whose parent he was.
        assertEquals(nodos.keySet().toString(), 1, nodos.size());
        // The user's node keeps existing, with parentId set to -1.
        assertEquals(-1, nodos.get(MiArbolFamiliarActivity.REL_YO).getLong("parentId"));

        // Adding a sibling after the removal still works: 2 nodes locally, and the same 2 reach
        // the server.
        manual(dialogoAnadir(arbol, HERMANO), "Pablo");
        assertEquals(2, nodosLocales().size());
        esperar(() -> { try { return familiaEnServidor().size() == 2; } catch (Exception e) { return false; } });
    }

    @Test
    public void anadirMientrasSeSiembraDesdeElServidorNoFalla() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        correo = ana.user.email;
        // un servidor que acepta la conexión y nunca responde deja la siembra pendiente
        try (ServerSocket mudo = new ServerSocket(0)) {
            // Port 0 lets the system choose a free port. The socket accepts connections but never
            // writes, so the request for the tree stays pending for the whole test.
            System.setProperty(ApiClient.PROPIEDAD_URL, "http://127.0.0.1:" + mudo.getLocalPort() + "/api/app/");
            MiArbolFamiliarActivity arbol = Robolectric.buildActivity(MiArbolFamiliarActivity.class).setup().get();
            arbol.findViewById(R.id.btn_anadir_familiar).performClick();
            // While loading is still pending, the add button only shows this toast, and no local
            // tree has been saved.
            assertEquals("Cargando el árbol…", ShadowToast.getTextOfLatestToast());
            assertEquals(null, arbolLocal());
        }
    }

    @Test
    public void unaSiembraFallidaNoGuardaNiSubeUnArbolSoloConElUsuario() throws Exception {
        LoginResponse ana = iniciarSesion("Ana");
        correo = ana.user.email;
        ApiClient.getApi(contexto).familySync(new FamilySyncRequest(Arrays.asList(
                nodo(500, null, MiArbolFamiliarActivity.REL_MADRE, "María")))).execute();
        // The working URL is kept so it can be restored for the second half of the test.
        String url = System.getProperty(ApiClient.PROPIEDAD_URL);
        // el mismo servidor, bajo una ruta que no existe: family responde con un error
        System.setProperty(ApiClient.PROPIEDAD_URL, url + "nada/");
        MiArbolFamiliarActivity fallida = Robolectric.buildActivity(MiArbolFamiliarActivity.class).setup().get();
        // Even when loading fails, the screen draws the user's own node, but it saves nothing
        // locally.
        esperar(() -> textosDelArbol(fallida).contains("Yo"));
        assertEquals(null, arbolLocal());

        System.setProperty(ApiClient.PROPIEDAD_URL, url);
        // With the right URL the tree loads normally, giving 2 local nodes. The server's count of
        // 2 matches them.
        abrirArbol(ana);
        assertEquals(2, nodosLocales().size());
        assertEquals(2, familiaEnServidor().size());
    }
}
