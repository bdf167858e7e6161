/*
 * Shows the signed-in account's family tree as a chart that scrolls both ways, lets the user add
 * relatives through a dialog and remove them with a long press, and stores the tree per account on
 * the device and on the server. All state is the single list nodos; each Nodo links to up to two
 * parents through parentId and parentId2, where -1 means none. cargar fills the list from
 * SharedPreferences, or from the server when nothing is stored, and asegurarYo makes sure a YO
 * node exists. Each edit then runs guardar, which writes the JSON locally and uploads the list,
 * and then dibujar. dibujar builds a new ArbolView, whose Canvas2D places nodes in rows by
 * generacion and draws the links in onDraw.
 */
package com.melsavio.memories.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.FamilySyncRequest;
import com.melsavio.memories.data.remote.model.RemoteFamilyMember;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * MiArbolFamiliarActivity
 *
 * Parentesco con padres compartidos:
 *   - Pareja: parentId=-1, parentId2=referente; se une con linea rosa
 *   - Hijo/a: parentId=referente, parentId2=pareja del referente si la hay
 *   - Hermano/a: hereda parentId Y parentId2 del referente
 *   - Padre/Madre: pasan a ser progenitores de YO y de los hermanos
 *   - Primo: parentId=tio, parentId2=pareja del tio
 *   - Abuelo/a, Bisabuelo/a, Tatarabuelo/a: el referente pasa a ser su hijo si no tenia padre
 */
public class MiArbolFamiliarActivity extends BaseActivity {

    /**
     * Prefix of the SharedPreferences key; prefKeyArbol appends the account email, so each account
     * on the device keeps its own stored tree.
     */
    private static final String PREF_KEY = "arbol_v4_";

    /**
     * The one list every method reads and mutates. ArbolView and Canvas2D get this same reference,
     * and list order matters: it sets the left-to-right order inside each generation row and the
     * order of the first-match searches.
     */
    private final List<Nodo> nodos = new ArrayList<>();
    private SharedPreferences prefs;
    private GestorBaseDatos db;
    /**
     * Account email read from preferences in onCreate ("" when absent). It becomes YO's correo and
     * part of the storage key.
     */
    private String correo;
    private FrameLayout contenedor;

    /**
     * Registered in onCreate because AndroidX activity-result launchers must be registered before
     * the activity is started. Its callback writes into fotoTemp and ivFotoDialog.
     */
    private ActivityResultLauncher<String> pickerFoto;
    /**
     * Preview of the dialog that is open now. dialogoAnadir replaces it each time so a picked
     * photo shows in that dialog; it is null until the first dialog opens.
     */
    private ImageView ivFotoDialog;
    /**
     * Base64 photo picked during the current add dialog. It is reset to "" when each dialog opens,
     * so a photo picked earlier is not attached to the next relative, and only añadirManual uses
     * it.
     */
    private String fotoTemp = "";

    /**
     * These exact strings are stored as relacion in local JSON and sent to the server. They are
     * compared with equals throughout and used as switch cases in generacion, localizeRelacion and
     * colorOf, so changing one stops stored nodes from matching it.
     */
    public static final String REL_YO              = "YO";
    public static final String REL_PADRE           = "Padre";
    public static final String REL_MADRE           = "Madre";
    public static final String REL_PAREJA          = "Pareja";
    public static final String REL_HIJO            = "Hijo/a";
    public static final String REL_HERMANO         = "Hermano/a";
    public static final String REL_NIETO           = "Nieto/a";
    public static final String REL_BISNIETO        = "Bisnieto/a";
    public static final String REL_ABUELO          = "Abuelo/a";
    public static final String REL_BISABUELO       = "Bisabuelo/a";
    public static final String REL_TATARABUELO     = "Tatarabuelo/a";
    public static final String REL_TIO             = "Tío/a";
    public static final String REL_PAREJA_TIO      = "Pareja Tío/a";
    public static final String REL_SOBRINO         = "Sobrino/a";
    public static final String REL_PRIMO1          = "Primo/a 1º";
    public static final String REL_PRIMO2          = "Primo/a 2º";
    public static final String REL_PRIMO3          = "Primo/a 3º";
    public static final String REL_OTRO            = "Otro";

    /** Generacion relativa a YO: negativo = generaciones anteriores, positivo = posteriores */
    public static int generacion(String rel) {
        // A switch on a null String throws NullPointerException, so null is handled first. Unknown
        // values, including Otro and "", fall to 0 and share YO's row. Example: Bisabuelo/a gives
        // -3, three rows above YO.
        if (rel == null) return 0;
        switch (rel) {
            case REL_TATARABUELO: return -4;
            case REL_BISABUELO:   return -3;
            case REL_ABUELO:      return -2;
            case REL_TIO:
            case REL_PAREJA_TIO:
            case REL_PADRE:
            case REL_MADRE:       return -1;
            case REL_YO:
            case REL_PAREJA:
            case REL_HERMANO:
            case REL_PRIMO1:
            case REL_PRIMO2:
            case REL_PRIMO3:      return 0;
            case REL_HIJO:
            case REL_SOBRINO:     return 1;
            case REL_NIETO:       return 2;
            case REL_BISNIETO:    return 3;
            default:              return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: preferences and the database come first because cargar and
        // asegurarYo read correo and user_name, and the picker is registered before the activity
        // starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mi_arbol_familiar);

        // The same preferences file holds the session values read here and the tree JSON that
        // guardarLocal writes.
        prefs  = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        correo = prefs.getString("correo_usuario", "");
        db     = new GestorBaseDatos(this);

        pickerFoto = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // GetContent hands back null when the user leaves the picker without choosing,
                    // and the earlier photo is then kept.
                    if (uri == null) return;
                    // try-with-resources closes the stream. Any exception while opening or
                    // decoding only shows a toast and leaves fotoTemp as it was.
                    try (InputStream is = getContentResolver().openInputStream(uri)) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        // The encoded string is what añadirManual stores in Nodo.foto;
                        // buildNodeView decodes it later with Base64.decode.
                        fotoTemp = AppUtils.bitmapToBase64Max5MB(bmp);
                        // Null when no add dialog has been opened in this activity yet.
                        if (ivFotoDialog != null) ivFotoDialog.setImageBitmap(bmp);
                    } catch (Exception e) {
                        Toast.makeText(this, "Error al cargar imagen", Toast.LENGTH_SHORT).show();
                    }
                });

        contenedor = findViewById(R.id.fl_arbol_container);

        View header = findViewById(R.id.cl_header_arbol);
        // Adds the status-bar height as top padding so the header content sits below the status
        // bar; the other paddings are kept.
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        // cargar either draws at once from local data or starts a server request that draws later.
        // Until that reply arrives the container stays empty and nodos has no YO.
        cargar();
        // Builds the legend at once even while the server load is pending; configurarLeyenda
        // clears its container first, so the later calls from cargar do not duplicate chips.
        configurarLeyenda();

        Button btnAdd = findViewById(R.id.btn_anadir_familiar);
        if (btnAdd != null) btnAdd.setOnClickListener(v -> dialogoAnadir());

        ImageView btnBack = findViewById(R.id.btn_back_arbol);
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        configurarNavegacion();
        resaltarNavActivo(R.id.cl_nav_arbol);
    }

    // =================================================================
    //  ASEGURA YO
    // =================================================================

    private void asegurarYo(boolean guardarSiLoCrea) {
        // Returns early when any YO exists, so calling it again never adds a second one.
        for (Nodo n : nodos) if (REL_YO.equals(n.relacion)) return;
        Nodo yo = new Nodo();
        // YO always gets id 1. nuevoId starts from the current time in milliseconds, far above 1,
        // and it also skips any id already in the list.
        yo.id = 1L; yo.parentId = -1;
        yo.correo = correo; yo.relacion = REL_YO; yo.enApp = true;
        // The session name wins. Otherwise the local user record by email supplies name, surname
        // and photo, and with neither the name stays null, which Nodo.label turns into "".
        String nombreSesion = prefs.getString("user_name", "");
        if (nombreSesion != null && !nombreSesion.isEmpty()) {
            yo.nombre = nombreSesion;
        } else {
            GestorBaseDatos.Usuario u = db.obtenerUsuarioPorCorreo(correo);
            if (u != null) { yo.nombre = u.nombre; yo.apellidos = u.apellidos; yo.foto = u.imagen; }
        }
        // Inserted at index 0, so YO is first in the list and is the leftmost node of generation
        // row 0.
        nodos.add(0, yo);
        // Persists at once, which includes an upload to the server, unless the tree could not be
        // loaded: a tree holding only YO would then replace the account's tree.
        if (guardarSiLoCrea) guardar();
    }

    /**
     * Returns the first YO, or null while nodos is empty, which is the case until a server load
     * completes.
     */
    private Nodo nodoYo() {
        for (Nodo n : nodos) if (REL_YO.equals(n.relacion)) return n;
        return null;
    }

    // =================================================================
    //  DIBUJO
    // =================================================================

    private void dibujar() {
        // The whole chart is rebuilt on every call. The old ArbolView is dropped and the new one
        // starts scrolled to the top-left.
        contenedor.removeAllViews();
        // Passes the live list, so the new view shows the current state, and the long-press
        // handler as a method reference.
        ArbolView av = new ArbolView(this, nodos, this::onLongPress);
        contenedor.addView(av, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void onLongPress(View v, Nodo n) {
        // YO gets no menu, so the user's own node can never be removed from the tree.
        if (REL_YO.equals(n.relacion)) return;
        PopupMenu pm = new PopupMenu(this, v);
        // Item id 1 is the value the click listener checks below.
        pm.getMenu().add(0, 1, 0, "Eliminar del árbol");
        pm.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                // Removal waits for confirmation. eliminar runs before guardar so the saved and
                // uploaded data no longer has the removed nodes, then dibujar shows the result.
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Eliminar")
                        .setMessage("¿Eliminar a " + n.nombre + " y sus descendientes?")
                        .setPositiveButton("Eliminar", (d, w) -> { eliminar(n.id); guardar(); dibujar(); })
                        .setNegativeButton("Cancelar", null).show();
            }
            return true;
        });
        pm.show();
    }

    /**
     * Removes the node and every descendant reached through parentId, except YO, which stays
     * with its own descendants. It also removes any Pareja or Pareja Tío whose partner
     * (parentId2) is in that set, along with that partner's own parentId descendants. The
     * partner check is a single pass in list order.
     */
    private void eliminar(long id) {
        // Example: removing Hijo/a 10 collects 10 and a Nieto/a whose parentId is 10; a Pareja
        // whose parentId2 is 10 is then collected too, along with that Pareja's own parentId
        // children.
        Set<Long> aBorrar = new HashSet<>();
        recogerSubarbol(id, aBorrar);
        for (Nodo n : nodos)
            if (!aBorrar.contains(n.id) && (REL_PAREJA.equals(n.relacion) || REL_PAREJA_TIO.equals(n.relacion))
                    && aBorrar.contains(n.parentId2))
                recogerSubarbol(n.id, aBorrar);
        // Removal waits until collection ends, so the list is never modified while recogerSubarbol
        // is iterating it.
        nodos.removeIf(n -> aBorrar.contains(n.id));
        // A survivor can still point into the deleted set: YO through parentId, or a child whose
        // second parent was deleted through parentId2. Those links are reset to -1.
        for (Nodo n : nodos) {
            if (aBorrar.contains(n.parentId)) n.parentId = -1;
            if (aBorrar.contains(n.parentId2)) n.parentId2 = -1;
        }
    }

    /**
     * Depth-first over parentId links only. A child that points here through parentId2 alone is
     * not collected; eliminar keeps it and resets that link. Each call scans the whole list.
     */
    private void recogerSubarbol(long id, Set<Long> set) {
        set.add(id);
        // The set check stops the recursion on nodes already collected, including on a parentId
        // cycle. YO is never collected, so removing an ancestor keeps the user's own node.
        for (Nodo n : nodos)
            if (n.parentId == id && !set.contains(n.id) && !REL_YO.equals(n.relacion)) recogerSubarbol(n.id, set);
    }

    // =================================================================
    //  DIÁLOGO AÑADIR
    // =================================================================

    private void dialogoAnadir() {
        // While the tree is still being seeded from the server there is no YO to connect to yet.
        if (nodoYo() == null) { Toast.makeText(this, "Cargando el árbol…", Toast.LENGTH_SHORT).show(); return; }
        // Cleared before the dialog opens so a photo from an earlier dialog is not reused.
        fotoTemp = "";
        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_anadir_familiar, null);

        Spinner spRel        = dv.findViewById(R.id.sp_relacion_familiar);
        Spinner spDeQuien    = dv.findViewById(R.id.sp_de_quien);
        TextView tvDeQuienLabel = dv.findViewById(R.id.tv_conectar_label);

        // FREEMIUM
        boolean esPremium = com.melsavio.memories.utils.PremiumLimits.esPremium(this);
        // rels holds the stored relation values and decides which ones the user may add: 17 with
        // premium, 10 without (no Nieto/a, Bisnieto/a, Abuelo/a, Bisabuelo/a, Tatarabuelo/a,
        // Primo/a 2º or Primo/a 3º).
        final String[] rels = esPremium ? new String[]{
                REL_PADRE, REL_MADRE, REL_PAREJA, REL_HIJO, REL_HERMANO, REL_NIETO,
                REL_BISNIETO, REL_ABUELO, REL_BISABUELO, REL_TATARABUELO,
                REL_TIO, REL_PAREJA_TIO, REL_SOBRINO, REL_PRIMO1, REL_PRIMO2, REL_PRIMO3, REL_OTRO
        } : new String[]{
                REL_PADRE, REL_MADRE, REL_PAREJA, REL_HIJO, REL_HERMANO,
                REL_TIO, REL_PAREJA_TIO, REL_SOBRINO, REL_PRIMO1, REL_OTRO
        };
        // Localized labels in the same order as rels, so the spinner position indexes straight
        // back into rels.
        final String[] relsDisplay = new String[rels.length];
        for (int i = 0; i < rels.length; i++) relsDisplay[i] = localizeRelacion(rels[i]);
        spRel.setAdapter(simpleAdapter(relsDisplay));

        // One-element arrays act as mutable boxes, since lambdas and anonymous classes can only
        // capture effectively final locals. The reference starts at YO.
        final long[] deQuienId = { nodoYo().id };
        // Maps each position of the reference spinner to a node id; actualizarSpinner refills it
        // whenever the candidate list changes.
        final long[][] idsSpinner = { new long[0] };

        // Rebuilds the reference spinner for the chosen relation. Most cases offer a preferred
        // group and fall back to YO when that group is empty; for example, Nieto/a with no Hijo/a
        // in the tree offers only YO.
        final Runnable actualizarSpinner = () -> {
            String rel = rels[spRel.getSelectedItemPosition()];
            List<Nodo> opciones = null;
            String label = null;

            switch (rel) {
                case REL_NIETO:
                    label = "¿Nieto/a de quién? (elige su padre/madre)";
                    opciones = filtrarPorRelacion(REL_HIJO);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_YO);
                    break;
                case REL_BISNIETO:
                    label = "¿Bisnieto/a de quién? (elige su padre/madre)";
                    opciones = filtrarPorRelacion(REL_NIETO);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_HIJO);
                    break;
                case REL_TIO:
                    label = "¿Tío/a por parte de quién? (elige tu padre o madre)";
                    opciones = filtrarPorRelacion(REL_PADRE, REL_MADRE);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_YO);
                    break;
                case REL_PAREJA_TIO:
                    label = "¿Pareja de qué tío/a?";
                    opciones = filtrarPorRelacion(REL_TIO);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_YO);
                    break;
                case REL_SOBRINO:
                    label = "¿Sobrino/a de quién? (elige el hermano/a padre/madre)";
                    opciones = filtrarPorRelacion(REL_HERMANO);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_YO);
                    break;
                case REL_PRIMO1:
                    label = "¿Primo/a de quién? (elige su padre, que es tu tío/a)";
                    opciones = filtrarPorRelacion(REL_TIO, REL_PAREJA_TIO);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_YO);
                    break;
                case REL_PRIMO2:
                    label = "¿Primo/a 2º de quién? (elige su padre/madre)";
                    opciones = filtrarPorRelacion(REL_PRIMO1, REL_TIO);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_YO);
                    break;
                case REL_PRIMO3:
                    label = "¿Primo/a 3º de quién? (elige su padre/madre)";
                    opciones = filtrarPorRelacion(REL_PRIMO2, REL_PRIMO1);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_YO);
                    break;
                // No fallback is needed here or for Hijo/a and Pareja, because YO is among the
                // candidates and always exists while the dialog is open.
                case REL_HERMANO:
                    label = "¿Hermano/a de quién?";
                    opciones = filtrarPorRelacion(REL_YO, REL_HERMANO);
                    break;
                case REL_HIJO:
                    label = "¿Hijo/a de quién?";
                    opciones = filtrarPorRelacion(REL_YO, REL_PAREJA, REL_HERMANO, REL_HIJO);
                    break;
                // The fallback is Padre/Madre rather than YO. With no parents either, the list is
                // empty, the selector is hidden and YO becomes the reference.
                case REL_BISABUELO:
                    label = "¿Bisabuelo/a de quién? (elige el abuelo/a)";
                    opciones = filtrarPorRelacion(REL_ABUELO);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_PADRE, REL_MADRE);
                    break;
                case REL_TATARABUELO:
                    label = "¿Tatarabuelo/a de quién? (elige el bisabuelo/a)";
                    opciones = filtrarPorRelacion(REL_BISABUELO);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_ABUELO);
                    break;
                case REL_ABUELO:
                    label = "¿Abuelo/a de quién? (elige tu padre o tu madre)";
                    opciones = filtrarPorRelacion(REL_PADRE, REL_MADRE);
                    if (opciones.isEmpty()) opciones = filtrarPorRelacion(REL_YO);
                    break;
                // No label, so the selector is hidden. asignarParentsYReconectar ignores the
                // reference for these two relations anyway.
                case REL_PADRE:
                case REL_MADRE:
                    break;
                case REL_PAREJA:
                    label = "¿Pareja de quién?";
                    opciones = filtrarPorRelacion(REL_YO, REL_HIJO, REL_HERMANO);
                    break;
                // Otro and any unmatched value may connect to any node, YO included; the list is a
                // copy, so spinner data never aliases nodos.
                default:
                    label = "¿Conectar con quién?";
                    opciones = new ArrayList<>(nodos);
                    break;
            }

            // The selector shows only when there is a prompt and at least one candidate; otherwise
            // it is hidden and the reference falls back to YO.
            if (label != null && opciones != null && !opciones.isEmpty()) {
                tvDeQuienLabel.setText(label);
                tvDeQuienLabel.setVisibility(View.VISIBLE);
                spDeQuien.setVisibility(View.VISIBLE);
                // Setting a new adapter puts the selection back at position 0. deQuienId is set to
                // the first id directly so it matches even before any selection callback runs.
                idsSpinner[0] = rellenarSpinnerConLista(spDeQuien, opciones);
                if (idsSpinner[0].length > 0) deQuienId[0] = idsSpinner[0][0];
            } else {
                tvDeQuienLabel.setVisibility(View.GONE);
                spDeQuien.setVisibility(View.GONE);
                deQuienId[0] = nodoYo().id;
                idsSpinner[0] = new long[]{ nodoYo().id };
            }
        };

        // Picking another relation recomputes the candidate list and resets the reference to its
        // first entry.
        spRel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { actualizarSpinner.run(); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        spDeQuien.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The bounds check keeps a position from indexing past the id array that is
                // current now.
                if (pos < idsSpinner[0].length) deQuienId[0] = idsSpinner[0][pos];
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // Initial run for the relation at position 0 (Padre), which leaves the selector hidden and
        // the reference at YO.
        actualizarSpinner.run();

        RadioGroup rg       = dv.findViewById(R.id.rg_tipo_miembro);
        RadioButton rbApp   = dv.findViewById(R.id.rb_registrado_app);
        LinearLayout llApp  = dv.findViewById(R.id.ll_datos_app);
        LinearLayout llMan  = dv.findViewById(R.id.ll_datos_manual);
        EditText etCorreo   = dv.findViewById(R.id.et_correo_familiar);
        EditText etNombre   = dv.findViewById(R.id.et_nombre_manual);
        EditText etApell    = dv.findViewById(R.id.et_apellidos_manual);
        // Published on the field so the picker callback can show the chosen photo in this dialog.
        ivFotoDialog        = dv.findViewById(R.id.iv_foto_preview_familiar);
        Button btnFoto      = dv.findViewById(R.id.btn_seleccionar_foto_familiar);

        // Switches between the email block and the manual name block; the radio group's starting
        // state comes from the layout.
        rg.setOnCheckedChangeListener((g, cid) -> {
            llApp.setVisibility(cid == R.id.rb_registrado_app ? View.VISIBLE : View.GONE);
            llMan.setVisibility(cid == R.id.rb_registrado_app ? View.GONE : View.VISIBLE);
        });
        // Restricts the system picker to image MIME types.
        if (btnFoto != null) btnFoto.setOnClickListener(v -> pickerFoto.launch("image/*"));

        String tituloDialogo = esPremium
                ? getString(R.string.arbol_titulo_premium)
                : getString(R.string.arbol_titulo_free);

        // AlertDialog buttons dismiss the dialog after their listener runs, so on a validation
        // error below the dialog still closes and what was typed is lost.
        new MaterialAlertDialogBuilder(this)
                .setTitle(tituloDialogo)
                .setView(dv)
                .setPositiveButton(getString(R.string.arbol_btn_anadir), (d, w) -> {
                    // Relation and reference are read when the button is pressed, so they reflect
                    // the final spinner choices.
                    String rel        = rels[spRel.getSelectedItemPosition()];
                    long   refId      = deQuienId[0];
                    if (rbApp.isChecked()) {
                        String c = etCorreo.getText().toString().trim();
                        // Returns before guardar and dibujar, so nothing is added or saved.
                        if (c.isEmpty()) { Toast.makeText(this, "Introduce un correo", Toast.LENGTH_SHORT).show(); return; }
                        añadirPorCorreo(c, rel, refId);
                    } else {
                        String nom = etNombre.getText().toString().trim();
                        if (nom.isEmpty()) { Toast.makeText(this, "Introduce el nombre", Toast.LENGTH_SHORT).show(); return; }
                        // Only manual entries take the picked photo; members found by email take
                        // the photo from their local user record.
                        añadirManual(nom, etApell.getText().toString().trim(), fotoTemp, rel, refId);
                    }
                    // Also runs when añadirPorCorreo refused a duplicate, in which case the
                    // unchanged list is saved and uploaded again.
                    guardar(); dibujar();
                })
                .setNegativeButton(getString(R.string.cancelar), null)
                .show();
    }

    /**
     * Maps a stored relation value to its string resource. null gives "", and Otro or any unknown
     * value gives the generic label. Canvas2D calls it for the badges through its activity
     * context.
     */
    private String localizeRelacion(String rel) {
        if (rel == null) return "";
        switch (rel) {
            case REL_YO:           return getString(R.string.rol_yo);
            case REL_PADRE:        return getString(R.string.rol_padre);
            case REL_MADRE:        return getString(R.string.rol_madre);
            case REL_PAREJA:       return getString(R.string.rol_pareja);
            case REL_HIJO:         return getString(R.string.rol_hijo);
            case REL_HERMANO:      return getString(R.string.rol_hermano);
            case REL_NIETO:        return getString(R.string.rol_nieto);
            case REL_BISNIETO:     return getString(R.string.rol_bisnieto);
            case REL_ABUELO:       return getString(R.string.rol_abuelo);
            case REL_BISABUELO:    return getString(R.string.rol_bisabuelo);
            case REL_TATARABUELO:  return getString(R.string.rol_tatarabuelo);
            case REL_TIO:          return getString(R.string.rol_tio);
            case REL_PAREJA_TIO:   return getString(R.string.rol_pareja_tio);
            case REL_SOBRINO:      return getString(R.string.rol_sobrino);
            case REL_PRIMO1:       return getString(R.string.rol_primo1);
            case REL_PRIMO2:       return getString(R.string.rol_primo2);
            case REL_PRIMO3:       return getString(R.string.rol_primo3);
            default:               return getString(R.string.rol_otro);
        }
    }

    // =================================================================
    //  HELPER PARENTESCO COMPARTIDO
    // =================================================================

    private void asignarProgenitor(Nodo hijo, long progenitorId) {
        // Fills the first free parent slot and ignores a node passed as its own parent. Example:
        // YO with no parents gets Padre 500 in parentId, then Madre 600 in parentId2; a third
        // parent 700 changes nothing because both slots are taken.
        if (hijo == null || progenitorId == hijo.id) return;
        if (hijo.parentId  == -1)          hijo.parentId  = progenitorId;
        else if (hijo.parentId  != progenitorId && hijo.parentId2 == -1) hijo.parentId2 = progenitorId;
    }

    // =================================================================
    //  PARENTESCO SEGUN RELACION
    // =================================================================

    private void asignarParentsYReconectar(Nodo nuevo, long refId) {
        // An unknown reference id falls back to YO. dialogoAnadir only opens once YO exists, so
        // ref is not null after this line.
        Nodo ref = buscarNodoPorId(refId);
        if (ref == null) ref = nodoYo();

        switch (nuevo.relacion) {

            // The reference is ignored: the new parent becomes a progenitor of YO and of every
            // Hermano/a already in the list. nuevo is not in the list yet, so the loop never
            // touches it.
            case REL_PADRE:
            case REL_MADRE:
                nuevo.parentId = -1;
                asignarProgenitor(nodoYo(), nuevo.id);
                for (Nodo n : nodos)
                    if (REL_HERMANO.equals(n.relacion)) asignarProgenitor(n, nuevo.id);
                break;

            // A partner is kept off the parent links, and its partner goes in parentId2; onDraw
            // reads that as a couple line rather than a parent arrow.
            case REL_PAREJA:
                nuevo.parentId = -1;
                nuevo.parentId2 = ref.id;
                break;

            // Shares both parents with the reference. Example: YO with parents 500 and 600 gives
            // the new sibling 500 and 600; if YO has none yet, a Padre or Madre added later
            // reaches the sibling through the Padre/Madre case.
            case REL_HERMANO:
                nuevo.parentId  = ref.parentId;
                nuevo.parentId2 = ref.parentId2;
                break;

            case REL_HIJO: {
                nuevo.parentId = ref.id;
                // The second parent is the first Pareja or Pareja Tío pointing at the reference,
                // if there is one. A Pareja reference points at its partner through parentId2.
                Nodo parejaDeRef = REL_PAREJA.equals(ref.relacion) ? buscarNodoPorId(ref.parentId2) : buscarParejaDeNodo(ref.id);
                if (parejaDeRef != null) nuevo.parentId2 = parejaDeRef.id;
                break;
            }

            // Only one parent is set; a partner of the chosen parent is not linked as parentId2.
            case REL_NIETO:
            case REL_BISNIETO:
                nuevo.parentId = ref.id;
                break;

            // The new ancestor has no parent. The reference becomes its child only if the
            // reference had no parent before.
            case REL_ABUELO:
            case REL_BISABUELO:
            case REL_TATARABUELO:
                nuevo.parentId = -1;
                if (ref != null) reconectarComoHijoDeNuevo(ref, nuevo);
                break;

            // A tío/tía shares only the chosen parent's first parent. Example: Padre with parentId
            // 900 gives the new Tío/a parentId 900; if that Padre has no parent, the Tío/a starts
            // with -1 and can be attached later when an Abuelo/a is added.
            case REL_TIO:
                nuevo.parentId = ref.parentId;
                break;

            // Same shape as Pareja: no parent of its own and the tío or tía in parentId2.
            case REL_PAREJA_TIO:
                nuevo.parentId = -1;
                nuevo.parentId2 = ref.id;
                break;

            // The chosen Hermano/a becomes the only parent.
            case REL_SOBRINO:
                nuevo.parentId = ref.id;
                break;

            // The reference is either the Tío/a or the Pareja Tío/a. Example: choosing Pareja
            // Tío/a 800 whose parentId2 is 700 gives the cousin parentId 700 and parentId2 800;
            // choosing Tío/a 700 gives the same when 800 is its partner.
            case REL_PRIMO1: {
                Nodo tio, parejaTio;
                if (REL_TIO.equals(ref.relacion)) {
                    tio = ref;
                    parejaTio = buscarParejaDelTio(ref.id);
                } else {
                    parejaTio = ref;
                    tio = buscarNodoPorId(ref.parentId2);
                    if (tio == null) tio = ref;
                }
                nuevo.parentId = tio.id;
                if (parejaTio != null) nuevo.parentId2 = parejaTio.id;
                break;
            }

            // Second and third cousins hang from the chosen node through parentId only.
            case REL_PRIMO2:
            case REL_PRIMO3:
                nuevo.parentId = ref.id;
                break;

            // Otro, and any relation not listed above, becomes a child of the reference.
            default:
                nuevo.parentId = ref.id;
                break;
        }
    }

    /** Pone a nuevoPadre como parentId de hijo si no tenia padre, y reconecta los tios. */
    private void reconectarComoHijoDeNuevo(Nodo hijo, Nodo nuevoPadre) {
        // solo reconecta como hijo de nuevoPadre si aun no tiene a nadie
        if (hijo.parentId == -1) hijo.parentId = nuevoPadre.id;

        // oldParent is read after the assignment above. If the parent had no parent, oldParent is
        // -1 and every Tío/a with no parent moves under the new ancestor; if it already had parent
        // 950, Tío/a nodes under 950 move to the new node.
        if (REL_PADRE.equals(hijo.relacion) || REL_MADRE.equals(hijo.relacion)) {
            long oldParent = (hijo.parentId != nuevoPadre.id) ? hijo.parentId : -1;
            for (Nodo n : nodos)
                if (REL_TIO.equals(n.relacion) && n.parentId == oldParent && n.parentId != nuevoPadre.id)
                    n.parentId = nuevoPadre.id;
        }
    }

    /**
     * Returns the first Pareja or Pareja Tío/a in list order whose partner link is nodoId, or
     * null.
     */
    private Nodo buscarParejaDeNodo(long nodoId) {
        for (Nodo n : nodos)
            if ((REL_PAREJA.equals(n.relacion) || REL_PAREJA_TIO.equals(n.relacion))
                    && n.parentId2 == nodoId) return n;
        return null;
    }

    /**
     * Like buscarParejaDeNodo but matches only Pareja Tío/a nodes.
     */
    private Nodo buscarParejaDelTio(long tioId) {
        for (Nodo n : nodos)
            if (REL_PAREJA_TIO.equals(n.relacion) && n.parentId2 == tioId) return n;
        return null;
    }

    // =================================================================
    //  AÑADIR
    // =================================================================

    private void añadirPorCorreo(String c, String rel, long refId) {
        // Email duplicates are caught without regard to case; nodes with a null correo never
        // match. The check does not apply to manual entries.
        for (Nodo n : nodos) if (c.equalsIgnoreCase(n.correo)) { Toast.makeText(this, "Ya está en el árbol", Toast.LENGTH_SHORT).show(); return; }
        Nodo n = new Nodo();
        n.id = nuevoId(); n.correo = c; n.relacion = rel;
        // The local user database decides enApp: a match copies name, surname and photo, and
        // without one the email stands in as the display name.
        GestorBaseDatos.Usuario u = db.obtenerUsuarioPorCorreo(c);
        if (u != null) { n.nombre = u.nombre; n.apellidos = u.apellidos; n.foto = u.imagen; n.enApp = true; }
        else { n.nombre = c; n.enApp = false; Toast.makeText(this, "No registrado en Memfeel", Toast.LENGTH_SHORT).show(); }
        // Links are set before the node joins the list, so the searches and loops inside never
        // meet the new node itself.
        asignarParentsYReconectar(n, refId);
        nodos.add(n);
    }

    /**
     * Manual entries have no email and no duplicate check, so the same person can be added twice.
     */
    private void añadirManual(String nom, String ap, String foto, String rel, long refId) {
        Nodo n = new Nodo();
        n.id = nuevoId(); n.nombre = nom; n.apellidos = ap; n.foto = foto; n.relacion = rel; n.enApp = false;
        asignarParentsYReconectar(n, refId);
        nodos.add(n);
    }

    /**
     * Starts at the current time in milliseconds and bumps by one until no node holds the id,
     * scanning again after each bump. Example: with 1000 taken, a node added in that same
     * millisecond gets 1001.
     */
    private long nuevoId() { long id = System.currentTimeMillis(); boolean c; do { c = false; for (Nodo n : nodos) if (n.id == id) { id++; c = true; break; } } while (c); return id; }

    // =================================================================
    //  HELPERS UI
    // =================================================================

    private List<Nodo> filtrarPorRelacion(String... relaciones) {
        // Keeps the order of nodos and returns a new list each time, so callers may replace it
        // freely.
        Set<String> set = new HashSet<>(Arrays.asList(relaciones));
        List<Nodo> result = new ArrayList<>();
        for (Nodo n : nodos) if (set.contains(n.relacion)) result.add(n);
        return result;
    }

    /**
     * Labels read "name [relation]" and use the raw stored relation rather than the localized one;
     * with no name, the relation also stands in as the name. ids[i] is the node shown at position
     * i.
     */
    private long[] rellenarSpinnerConLista(Spinner sp, List<Nodo> lista) {
        List<String> labels = new ArrayList<>();
        long[] ids = new long[lista.size()];
        for (int i = 0; i < lista.size(); i++) {
            Nodo n = lista.get(i);
            String nombre = n.nombre != null && !n.nombre.isEmpty() ? n.nombre : n.relacion;
            labels.add(nombre + " [" + n.relacion + "]");
            ids[i] = n.id;
        }
        sp.setAdapter(simpleAdapter(labels.toArray(new String[0])));
        return ids;
    }

    /**
     * Linear search returning the first match, or null; a -1 link finds nothing unless some node
     * has id -1.
     */
    private Nodo buscarNodoPorId(long id) {
        for (Nodo n : nodos) if (n.id == id) return n;
        return null;
    }

    /**
     * Uses the themed item layout for the closed spinner and the themed dropdown layout for its
     * open list.
     */
    private ArrayAdapter<String> simpleAdapter(String[] items) {
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, R.layout.spinner_item_themed, items);
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item_themed);
        return ad;
    }

    // =================================================================
    //  PERSISTENCIA
    // =================================================================

    private String prefKeyArbol() { return PREF_KEY + (correo != null ? correo : ""); }

    /**
     * Local first, so the device copy is current even when the upload fails; the failure toast is
     * on for user edits.
     */
    private void guardar() {
        guardarLocal();
        enviarAlServidor(true);
    }

    /**
     * Writes every node field. A null correo is stored as JSON null, and other null strings are
     * stored as "" so leerLocal never has to handle a missing text field.
     */
    private void guardarLocal() {
        try {
            JSONArray arr = new JSONArray();
            for (Nodo n : nodos) {
                JSONObject o = new JSONObject();
                o.put("id", n.id); o.put("parentId", n.parentId); o.put("parentId2", n.parentId2);
                o.put("correo", n.correo == null ? JSONObject.NULL : n.correo);
                o.put("nombre", n.nombre == null ? "" : n.nombre);
                o.put("apellidos", n.apellidos == null ? "" : n.apellidos);
                o.put("relacion", n.relacion == null ? "" : n.relacion);
                o.put("foto", n.foto == null ? "" : n.foto);
                o.put("enApp", n.enApp);
                arr.put(o);
            }
            // apply() writes to disk in the background. Any JSON exception above skips this line,
            // so the previously stored tree stays.
            prefs.edit().putString(prefKeyArbol(), arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * A missing or empty key gives an empty list, which makes cargar load from the server. A parse
     * error partway returns the nodes read before it.
     */
    private List<Nodo> leerLocal() {
        List<Nodo> out = new ArrayList<>();
        String json = prefs.getString(prefKeyArbol(), null);
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Nodo n = new Nodo();
                // Defaults match a fresh Nodo: no parents (-1), empty texts and enApp false.
                n.id        = o.optLong("id", System.currentTimeMillis());
                n.parentId  = o.optLong("parentId", -1);
                n.parentId2 = o.optLong("parentId2", -1);
                // isNull is checked first, because optString would turn a JSON null into the text
                // "null" instead of Java null.
                n.correo    = o.isNull("correo") ? null : o.optString("correo", null);
                n.nombre    = o.optString("nombre", "");
                n.apellidos = o.optString("apellidos", "");
                n.relacion  = o.optString("relacion", "");
                n.foto      = o.optString("foto", "");
                n.enApp     = o.optBoolean("enApp", false);
                out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Uploads the whole list each time. The response body is ignored, so server-side changes never
     * reach the device from here.
     */
    private void enviarAlServidor(boolean avisarSiFalla) {
        List<RemoteFamilyMember> lista = new ArrayList<>();
        for (Nodo n : nodos) lista.add(toRemote(n));
        // Retrofit delivers these callbacks on the Android main thread, which is why they can show
        // a Toast directly.
        ApiClient.getApi(this).familySync(new FamilySyncRequest(lista))
                .enqueue(new Callback<List<RemoteFamilyMember>>() {
                    @Override public void onResponse(Call<List<RemoteFamilyMember>> c,
                                                     Response<List<RemoteFamilyMember>> r) { /* local = fuente de verdad */ }
                    // Only network or I/O failures arrive here; an HTTP error status goes to
                    // onResponse and is ignored. With a stored tree, the next cargar uploads it
                    // again.
                    @Override public void onFailure(Call<List<RemoteFamilyMember>> c, Throwable t) {
                        if (avisarSiFalla)
                            Toast.makeText(MiArbolFamiliarActivity.this,
                                    "Guardado en el dispositivo. Se sincronizará con el servidor al reconectar.",
                                    Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Local data wins whenever any exists. The server is only asked for the tree when nothing is
     * stored for this account.
     */
    private void cargar() {
        nodos.clear();
        nodos.addAll(leerLocal());
        if (!nodos.isEmpty()) {
            // asegurarYo(true) saves and uploads only if it had to create YO; the silent upload
            // that follows always runs, so a new YO can be uploaded twice.
            asegurarYo(true); dibujar(); configurarLeyenda();
            enviarAlServidor(false); // sube local al servidor en silencio
        } else {
            sembrarDesdeApi();
        }
    }

    /**
     * Asynchronous: nothing is drawn until a callback runs, and dialogoAnadir refuses to open
     * during that time because there is no YO.
     */
    private void sembrarDesdeApi() {
        ApiClient.getApi(this).familyList().enqueue(new Callback<List<RemoteFamilyMember>>() {
            @Override public void onResponse(Call<List<RemoteFamilyMember>> c, Response<List<RemoteFamilyMember>> r) {
                // Cleared again so the reply replaces whatever the list holds when it arrives.
                nodos.clear();
                boolean ok = r.isSuccessful() && r.body() != null;
                if (ok) for (RemoteFamilyMember m : r.body()) nodos.add(fromRemote(m));
                // The list is replaced only when the reply arrives. An unsuccessful reply leaves
                // it empty and YO is added on screen only: nothing is stored or uploaded, so the
                // next launch loads the tree from the server again.
                asegurarYo(ok); if (ok) guardarLocal(); dibujar(); configurarLeyenda();
            }
            @Override public void onFailure(Call<List<RemoteFamilyMember>> c, Throwable t) {
                // After a failed fetch YO is shown but not saved, so the YO-only tree neither
                // replaces the server's nor makes later launches take the local branch of cargar.
                nodos.clear(); asegurarYo(false); dibujar(); configurarLeyenda();
            }
        });
    }

    /**
     * Any non-positive link, -1 included, is sent as null, which is how the server model expresses
     * "no parent".
     */
    private RemoteFamilyMember toRemote(Nodo n) {
        RemoteFamilyMember m = new RemoteFamilyMember();
        m.node_id = n.id;
        m.parent_node_id  = n.parentId  > 0 ? n.parentId  : null;
        m.parent_node_id2 = n.parentId2 > 0 ? n.parentId2 : null;
        m.nombre = n.nombre; m.apellidos = n.apellidos; m.email = n.correo;
        m.relacion = n.relacion; m.foto = n.foto; m.en_app = n.enApp;
        return m;
    }

    /**
     * Converts server nulls back to the local conventions: -1 links, "" texts, and null for a
     * missing or empty email.
     */
    private Nodo fromRemote(RemoteFamilyMember m) {
        Nodo n = new Nodo();
        n.id        = m.node_id;
        n.parentId  = m.parent_node_id  != null ? m.parent_node_id  : -1;
        n.parentId2 = m.parent_node_id2 != null ? m.parent_node_id2 : -1;
        n.correo    = (m.email == null || m.email.isEmpty()) ? null : m.email;
        n.nombre    = m.nombre != null ? m.nombre : "";
        n.apellidos = m.apellidos != null ? m.apellidos : "";
        n.relacion  = m.relacion != null ? m.relacion : "";
        n.foto      = m.foto != null ? m.foto : "";
        n.enApp     = m.en_app;
        return n;
    }

    // =================================================================
    //  NAVEGACION
    // =================================================================

    private void configurarNavegacion() {
        // Each tab starts its screen without animation, suppresses the transition and finishes
        // this activity so screens do not pile up on the back stack; the tree tab is the current
        // screen and does nothing.
        ConstraintLayout ni = findViewById(R.id.cl_nav_inicio);
        ConstraintLayout np = findViewById(R.id.cl_nav_perfil);
        ConstraintLayout ng = findViewById(R.id.cl_nav_grupo);
        ConstraintLayout nc = findViewById(R.id.cl_nav_calendario);
        ConstraintLayout nl = findViewById(R.id.cl_nav_legado);
        ConstraintLayout na = findViewById(R.id.cl_nav_arbol);
        if (ni != null) ni.setOnClickListener(v -> { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)); overridePendingTransition(0,0); finish(); });
        if (np != null) np.setOnClickListener(v -> { startActivity(new Intent(this, PerfilActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)); overridePendingTransition(0,0); finish(); });
        if (ng != null) ng.setOnClickListener(v -> { startActivity(new Intent(this, GrupoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)); overridePendingTransition(0,0); finish(); });
        if (nc != null) nc.setOnClickListener(v -> { startActivity(new Intent(this, CalendarioActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)); overridePendingTransition(0,0); finish(); });
        if (nl != null) nl.setOnClickListener(v -> { startActivity(new Intent(this, MiLegadoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)); overridePendingTransition(0,0); finish(); });
        if (na != null) na.setOnClickListener(v -> {});
    }

    // =================================================================
    //  LEYENDA
    // =================================================================

    private void configurarLeyenda() {
        // The entries repeat the colors colorOf uses for the same relations, and Primos takes
        // Primo/a 1º's color; change both places together or the legend and the badges disagree.
        LinearLayout ll = findViewById(R.id.ll_leyenda_inner);
        if (ll == null) return;
        // Called several times during startup, so the old chips are removed first.
        ll.removeAllViews();
        String[][] items = {
                {"Tú",         "#1565C0"},
                {"Padre",      "#2E7D32"},
                {"Madre",      "#558B2F"},
                {"Pareja",     "#AD1457"},
                {"Hijo/a",     "#F9A825"},
                {"Hermano/a",  "#00838F"},
                {"Abuelo/a",   "#6A1B9A"},
                {"Bisabuelo/a","#4527A0"},
                {"Tío/a",      "#00695C"},
                {"Sobrino/a",  "#FF8F00"},
                {"Primos",     "#5E35B1"},
        };
        for (String[] item : items) ll.addView(crearChip(item[0], Color.parseColor(item[1])));
    }

    /**
     * A chip is a rounded pill with a faint tint of the color (alpha 30) and a stronger outline
     * (alpha 80), holding a solid dot and a lightened label.
     */
    private View crearChip(String label, int color) {
        LinearLayout chip = new LinearLayout(this);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(dp(10), dp(5), dp(10), dp(5));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(20));
        bg.setColor(Color.argb(30, Color.red(color), Color.green(color), Color.blue(color)));
        // Stroke width is 1 pixel, not converted to dp.
        bg.setStroke(1, Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
        chip.setBackground(bg);
        LinearLayout.LayoutParams lpChip = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpChip.setMarginEnd(dp(6)); chip.setLayoutParams(lpChip);
        View dot = new View(this);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL); dotBg.setColor(color);
        dot.setBackground(dotBg);
        LinearLayout.LayoutParams lpDot = new LinearLayout.LayoutParams(dp(9), dp(9));
        lpDot.setMarginEnd(dp(6)); dot.setLayoutParams(lpDot);
        TextView tv = new TextView(this);
        tv.setText(label); tv.setTextSize(11);
        tv.setTextColor(lighten(color)); tv.setSingleLine(true);
        chip.addView(dot); chip.addView(tv); return chip;
    }

    /**
     * In HSV, brightness rises by 0.45 up to 1 and saturation drops by 0.2 down to 0. Example:
     * brightness 0.5 and saturation 0.9 become 0.95 and 0.7.
     */
    private int lighten(int color) {
        float[] hsv = new float[3]; Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(1f, hsv[2] + 0.45f); hsv[1] = Math.max(0f, hsv[1] - 0.2f);
        return Color.HSVToColor(hsv);
    }

    /**
     * Converts dp to pixels for this display, rounding to the nearest pixel.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // =================================================================
    //  MODELO NODO
    // =================================================================

    public static class Nodo {
        /**
         * Unique within the list: YO uses 1, added nodes come from nuevoId, and loaded nodes keep
         * their stored or server ids.
         */
        public long   id;
        public long   parentId  = -1;   // padre/padre principal
        public long   parentId2 = -1;   // otro padre/pareja compartida (-1 = ninguno)
        /**
         * relacion holds one of the REL_ values, or "" for an entry loaded without one; correo
         * stays null for manual entries.
         */
        public String nombre, apellidos, relacion, foto, correo;
        /**
         * True for YO and for members found in the local user database by email.
         */
        public boolean enApp;

        /**
         * Name alone when the surname is empty; otherwise name and surname on two lines. Null
         * fields count as "".
         */
        public String label() {
            String nombre = this.nombre != null ? this.nombre : "";
            String apellido = apellidos != null ? apellidos : "";
            return apellido.isEmpty() ? nombre : nombre + "\n" + apellido;
        }
    }

    // =================================================================
    //  ARBOL VIEW  (ScrollView)
    // =================================================================

    public static class ArbolView extends ScrollView {

        /**
         * Sizes in dp; Canvas2D converts them to pixels with the display density.
         */
        private static final int NODE_DP   = 80;
        private static final int H_GAP_DP  = 20;
        private static final int V_GAP_DP  = 80;
        private static final int LABEL_DP  = 36;
        private static final int MARGIN_DP = 40;

        /**
         * The activity's live list, passed unchanged to Canvas2D; the view reads it only while
         * being built and drawn.
         */
        private final List<Nodo> nodos;
        private final LongPressListener listener;

        /**
         * Called with the long-pressed node view, which the activity uses as the popup menu
         * anchor.
         */
        interface LongPressListener { void onPress(View v, Nodo n); }

        /**
         * The content is built once here, so later changes to the list need dibujar to create a
         * new ArbolView.
         */
        public ArbolView(Context ctx, List<Nodo> nodos, LongPressListener l) {
            super(ctx);
            this.nodos    = nodos;
            this.listener = l;
            setOverScrollMode(OVER_SCROLL_ALWAYS);
            construir();
        }

        private void construir() {
            // A horizontal scroller inside this vertical ScrollView gives two-axis panning over
            // the canvas.
            HorizontalScrollView hsv = new HorizontalScrollView(getContext());
            hsv.setOverScrollMode(OVER_SCROLL_ALWAYS);
            hsv.setHorizontalScrollBarEnabled(true);
            Canvas2D c2d = new Canvas2D(getContext(), nodos, listener,
                    NODE_DP, H_GAP_DP, V_GAP_DP, LABEL_DP, MARGIN_DP);
            hsv.addView(c2d);
            addView(hsv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    // =================================================================
    //  CANVAS 2D
    // =================================================================

    public static class Canvas2D extends FrameLayout {

        /**
         * Shared list from the activity; onDraw iterates it directly, so the lines follow the
         * current list order.
         */
        private final List<Nodo> nodos;
        private final ArbolView.LongPressListener listener;
        /**
         * Sizes in dp, converted on each use through dp or dpf.
         */
        private final int nodeDP, hGapDP, vGapDP, labelDP, marginDP;

        // posicion centro de cada nodo (px)
        private final Map<Long, float[]> centers = new HashMap<>();

        // paints
        private final Paint pLine    = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pDash    = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pArrow   = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pPair    = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pHeart   = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Canvas2D(Context ctx, List<Nodo> nodos, ArbolView.LongPressListener listener,
                        int nodeDP, int hGapDP, int vGapDP, int labelDP, int marginDP) {
            super(ctx);
            this.nodos    = nodos;
            this.listener = listener;
            this.nodeDP   = nodeDP; this.hGapDP = hGapDP;
            this.vGapDP   = vGapDP; this.labelDP = labelDP; this.marginDP = marginDP;
            // ViewGroups skip onDraw by default; without this the connector lines would not be
            // drawn.
            setWillNotDraw(false);
            initPaints();
            // A private no-argument method, distinct from View.layout(int, int, int, int). It runs
            // once, so the positions are fixed for this view's lifetime.
            layout();
        }

        /**
         * Rounded pixels for layout sizes; dpf keeps the fraction for strokes and path geometry.
         */
        private int dp(int v) { return Math.round(v * getContext().getResources().getDisplayMetrics().density); }
        private float dpf(float v) { return v * getContext().getResources().getDisplayMetrics().density; }

        private void initPaints() {
            // Color, alpha and width are set on pLine before each use in onDraw and
            // drawDualParent.
            pLine.setStyle(Paint.Style.STROKE);
            pLine.setStrokeJoin(Paint.Join.ROUND);
            pLine.setStrokeCap(Paint.Cap.ROUND);

            pDash.setStyle(Paint.Style.STROKE);
            pDash.setStrokeCap(Paint.Cap.ROUND);
            pDash.setPathEffect(new android.graphics.DashPathEffect(
                    new float[]{dpf(9), dpf(6)}, 0));

            pArrow.setStyle(Paint.Style.STROKE);
            pArrow.setStrokeCap(Paint.Cap.ROUND);
            pArrow.setStrokeWidth(dpf(2.5f));

            // Dashed stroke for couple lines, used by drawCoupleLine for both partners and
            // parents.
            pPair.setStyle(Paint.Style.STROKE);
            pPair.setStrokeCap(Paint.Cap.ROUND);
            pPair.setStrokeWidth(dpf(2f));
            pPair.setColor(Color.parseColor("#AD1457"));
            pPair.setAlpha(180);
            pPair.setPathEffect(new android.graphics.DashPathEffect(
                    new float[]{dpf(8), dpf(5)}, 0));

            pHeart.setColor(Color.parseColor("#AD1457"));
            pHeart.setAlpha(200); pHeart.setStyle(Paint.Style.FILL);
        }

        // ------------------------------------------------------------------
        // AGRUPAR POR GENERACION y POSICIONAR
        // ------------------------------------------------------------------

        private void layout() {
            // Clears positions and child views from any earlier call before placing nodes again.
            centers.clear(); removeAllViews();
            // With no nodes the minimum size stays unset, so onMeasure measures a canvas of zero
            // size.
            if (nodos.isEmpty()) return;

            int nodePx  = dp(nodeDP),  hGapPx = dp(hGapDP),
                    vGapPx  = dp(vGapDP),  labelPx= dp(labelDP),
                    marginPx= dp(marginDP);
            // Each row is the node circle plus the band for the badge and name below it.
            int rowH    = nodePx + labelPx;

            // agrupar por generacion
            Map<Integer, List<Nodo>> byGen = new LinkedHashMap<>();
            // The range starts at 0, so row 0 is always inside it; YO always sits there anyway.
            int minGen = 0, maxGen = 0;
            for (Nodo n : nodos) {
                int g = generacion(n.relacion);
                if (g < minGen) minGen = g;
                if (g > maxGen) maxGen = g;
                // Each generation's row keeps the nodes in list order.
                byGen.computeIfAbsent(g, k -> new ArrayList<>()).add(n);
            }

            // The widest row decides the canvas width; every other row is centered within it.
            int maxCols = 1;
            for (Map.Entry<Integer, List<Nodo>> e : byGen.entrySet())
                if (e.getValue().size() > maxCols) maxCols = e.getValue().size();

            // Example at density 1: 5 nodes give (80+20)*5+80 = 580, raised to the 700 minimum; 10
            // nodes give 1080.
            int totalW = (nodePx + hGapPx) * maxCols + marginPx * 2;
            int minCanvasW = dp(700);
            if (totalW < minCanvasW) totalW = minCanvasW;
            // Every generation between min and max gets a row, even an empty one. Example:
            // generations -2 to 1 give 4*(116+80)+80 = 864 at density 1.
            int totalH = (maxGen - minGen + 1) * (rowH + vGapPx) + marginPx * 2;

            // These minimums are the size onMeasure reports.
            setMinimumWidth(totalW); setMinimumHeight(totalH);

            for (int gen = minGen; gen <= maxGen; gen++) {
                List<Nodo> fila = byGen.get(gen);
                // An empty generation draws nothing but keeps its vertical space, because topY
                // depends on gen - minGen.
                if (fila == null) continue;
                int count  = fila.size();
                int filaW  = count * nodePx + (count - 1) * hGapPx;
                // Centers the row. Example at density 1: width 700 and 3 nodes give filaW
                // 3*80+2*20 = 280 and startX 210.
                int startX = (totalW - filaW) / 2;
                int topY   = marginPx + (gen - minGen) * (rowH + vGapPx);

                // etiqueta de generacion
                addGenLabel(gen, topY, nodePx);

                for (int i = 0; i < count; i++) {
                    Nodo nodo = fila.get(i);
                    // Continuing the example, the first center x is 210+40 = 250 and the second is
                    // 350.
                    int cx = startX + i * (nodePx + hGapPx) + nodePx / 2;
                    int cy = topY + nodePx / 2;
                    // Keyed by id; onDraw looks parents up here, so a link to an id not on the
                    // canvas simply draws nothing.
                    centers.put(nodo.id, new float[]{cx, cy});

                    View v = buildNodeView(nodo, nodePx);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            nodePx + dp(20), rowH);
                    lp.leftMargin = cx - nodePx / 2 - dp(10);
                    lp.topMargin  = topY;
                    addView(v, lp);
                }
            }
        }

        /**
         * Only generations -4 to 3 have a label. The text sits at the left edge at the row's top
         * and is as tall as the circle.
         */
        private void addGenLabel(int gen, int topY, int nodePx) {
            int txtRes;
            switch (gen) {
                case -4: txtRes = R.string.gen_tatarabuelos; break;
                case -3: txtRes = R.string.gen_bisabuelos; break;
                case -2: txtRes = R.string.gen_abuelos; break;
                case -1: txtRes = R.string.gen_padres_tios; break;
                case  0: txtRes = R.string.gen_tu_generacion; break;
                case  1: txtRes = R.string.gen_hijos; break;
                case  2: txtRes = R.string.gen_nietos; break;
                case  3: txtRes = R.string.gen_bisnietos; break;
                default: txtRes = 0;
            }
            // txtRes 0 marks a generation without a label, so nothing is added for it.
            String txt = (txtRes != 0) ? getContext().getString(txtRes) : null;
            if (txt == null) return;
            TextView tv = new TextView(getContext());
            tv.setText(txt);
            tv.setTextSize(8.5f);
            tv.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.texto_secundario));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setAlpha(0.85f);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(70), nodePx);
            lp.leftMargin = dp(4); lp.topMargin = topY;
            addView(tv, lp);
        }

        /**
         * Stacks the circular photo, the relation badge and the name; the badge and the photo
         * border share the relation's color.
         */
        private View buildNodeView(Nodo n, int nodePx) {
            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);

            int color = colorOf(n.relacion);

            com.google.android.material.imageview.ShapeableImageView siv =
                    new com.google.android.material.imageview.ShapeableImageView(getContext());
            LinearLayout.LayoutParams ivP = new LinearLayout.LayoutParams(nodePx, nodePx);
            siv.setLayoutParams(ivP);
            // A corner size of half the view's size on every corner makes the square image a
            // circle.
            com.google.android.material.shape.ShapeAppearanceModel sm =
                    new com.google.android.material.shape.ShapeAppearanceModel.Builder()
                            .setAllCornerSizes(new com.google.android.material.shape.RelativeCornerSize(0.5f))
                            .build();
            siv.setShapeAppearanceModel(sm);
            siv.setStrokeColor(ColorStateList.valueOf(color));
            siv.setStrokeWidth(dpf(2.5f));
            if (n.foto != null && !n.foto.isEmpty()) {
                // A string that cannot be decoded throws, and the placeholder is shown.
                try { byte[] d = Base64.decode(n.foto, Base64.DEFAULT);
                    siv.setImageBitmap(BitmapFactory.decodeByteArray(d, 0, d.length)); }
                catch (Exception e) { siv.setImageResource(R.drawable.placeholder); }
            } else siv.setImageResource(R.drawable.placeholder);

            // badge relacion
            TextView badge = new TextView(getContext());
            // Requires that the context is the activity itself, as dibujar passes it; any other
            // context makes this cast throw.
            MiArbolFamiliarActivity host = (MiArbolFamiliarActivity) getContext();
            badge.setText(host.localizeRelacion(n.relacion));
            badge.setTextSize(7.5f);
            // Dark badge colors get white text and light ones get dark text, based on isDark.
            badge.setTextColor(isDark(color) ? Color.WHITE : Color.parseColor("#1A1A2E"));
            badge.setGravity(Gravity.CENTER); badge.setSingleLine(true);
            badge.setEllipsize(android.text.TextUtils.TruncateAt.END);
            badge.setPadding(dp(4), dp(1), dp(4), dp(1));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10)); bg.setColor(color);
            badge.setBackground(bg);
            LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative margin pulls the badge 8 dp up onto the bottom edge of the photo.
            lpb.gravity = Gravity.CENTER_HORIZONTAL; lpb.topMargin = dp(-8);
            badge.setLayoutParams(lpb);

            // nombre
            TextView tvN = new TextView(getContext());
            tvN.setText(n.label());
            tvN.setTextSize(9f);
            tvN.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.texto_principal));
            tvN.setGravity(Gravity.CENTER); tvN.setMaxLines(2);
            tvN.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // 18 dp wider than the circle, just inside the 20 dp extra width that layout gives the
            // node view.
            LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(
                    nodePx + dp(18), LinearLayout.LayoutParams.WRAP_CONTENT);
            lpn.gravity = Gravity.CENTER_HORIZONTAL; lpn.topMargin = dp(2);
            tvN.setLayoutParams(lpn);

            ll.addView(siv); ll.addView(badge); ll.addView(tvN);
            ll.setClickable(true); ll.setFocusable(true);
            // Resolves the theme's borderless ripple so a long press shows touch feedback.
            android.util.TypedValue tv = new android.util.TypedValue();
            getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, tv, true);
            ll.setBackgroundResource(tv.resourceId);
            // Returning true consumes the long press so no click follows it.
            ll.setOnLongClickListener(v -> { listener.onPress(v, n); return true; });
            return ll;
        }

        // ------------------------------------------------------------------
        // DIBUJO DE LINEAS
        // ------------------------------------------------------------------

        @Override
        protected void onDraw(Canvas canvas) {
            // A ViewGroup draws its own content before its children, so the node views paint over
            // any line that passes beneath them.
            super.onDraw(canvas);
            if (centers.isEmpty()) return;

            // Keys of couple lines already drawn, so two partner nodes that point at each other
            // produce one line.
            Set<String> parejasDibujadas = new HashSet<>();

            for (Nodo n : nodos) {
                float[] hijo = centers.get(n.id);
                if (hijo == null) continue;

                // Partner nodes never get a parent arrow, even if their parentId is set; only the
                // couple line is drawn for them.
                boolean esPareja = REL_PAREJA.equals(n.relacion) || REL_PAREJA_TIO.equals(n.relacion);

                if (esPareja) {
                    float[] ma = null;
                    if (n.parentId2 != -1) {
                        ma = centers.get(n.parentId2);
                    }
                    // A partner with no link, or whose partner is not on the canvas, draws
                    // nothing.
                    if (ma == null) continue;
                    // The key is ordered, so ids 700 and 500 give "500_700" from either side.
                    String key = Math.min(n.id, n.parentId2) + "_" + Math.max(n.id, n.parentId2);
                    if (!parejasDibujadas.add(key)) continue;
                    drawCoupleLine(canvas, ma, hijo);
                    continue;
                }

                float[] pa = null, ma = null;
                if (n.parentId  != -1) pa = centers.get(n.parentId);
                if (n.parentId2 != -1) ma = centers.get(n.parentId2);

                // With both parents placed, the child gets one drop from the middle between them;
                // with one, a connector from that parent; with none, nothing.
                if (pa != null && ma != null) {
                    drawDualParent(canvas, pa, ma, hijo, colorOf(n.relacion));
                } else {
                    float[] padre = pa != null ? pa : ma;
                    if (padre == null) continue;
                    int color = colorOf(n.relacion);
                    // setColor also replaces alpha, so the alpha has to be set after the color.
                    pLine.setColor(color); pLine.setAlpha(210); pLine.setStrokeWidth(dpf(2.4f));
                    drawConnector(canvas, padre[0], padre[1], hijo[0], hijo[1], pLine, color);
                }
            }
        }

        /** Linea rosa que une dos nodos de pareja a la misma altura + corazon. */
        private void drawCoupleLine(Canvas canvas, float[] a, float[] b) {
            // Each end stops 0.4 of the node size from a center, just inside the circle's edge.
            // Example at density 1: centers 250 and 350 give a line from 282 to 318 with the dot
            // at 300.
            int nodePx = dp(nodeDP);
            float y = (a[1] + b[1]) / 2f;
            // Empieza y termina justo en los bordes de los nodos de la pareja
            float lx = Math.min(a[0], b[0]) + nodePx * 0.4f;
            float rx = Math.max(a[0], b[0]) - nodePx * 0.4f;
            // Centers closer than 0.8 node widths would reverse the ends, so the line is skipped
            // and only the dot is drawn.
            if (rx > lx) canvas.drawLine(lx, y, rx, y, pPair);
            drawHeartMark(canvas, (a[0] + b[0]) / 2f, y);
        }

        /** Drop line desde el punto medio entre los padres hasta hijo[0]. */
        private void drawDualParent(Canvas canvas, float[] a, float[] b,
                                    float[] hijo, int color) {
            int nodePx = dp(nodeDP);
            float yPair = (a[1] + b[1]) / 2f;
            float midX  = (a[0] + b[0]) / 2f;

            // The parents' couple line is drawn again for every child they share; both parents do
            // not need to be partner nodes.
            drawCoupleLine(canvas, a, b);

            // linea vertical desde el midpoint de los padres al hijo
            pLine.setColor(color); pLine.setAlpha(210); pLine.setStrokeWidth(dpf(2.4f));
            // Example at density 1: parents at y 80 give srcY 104, and a child one row lower at y
            // 276 gives dstY 239.2.
            float srcY = yPair + nodePx * 0.3f;
            float dstY = hijo[1] - nodePx * 0.46f;
            // Drawn only when the child is lower than the parents; a child in the same row gets
            // the couple line but no drop.
            if (dstY > srcY) drawSmoothDrop(canvas, midX, srcY, hijo[0], dstY, pLine, color);
        }

        private void drawHeartMark(Canvas canvas, float cx, float cy) {
            // A 3.5 dp filled dot marks the middle of a couple line.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.parseColor("#AD1457")); p.setAlpha(200); p.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, dpf(3.5f), p);
        }

        /**
         * Linea vertical suave con esquinas redondeadas entre padre y nodo hijo,
         * terminando en una flecha clara que apunta directamente al circulo del hijo.
         */
        private void drawConnector(Canvas canvas, float x1, float y1,
                                   float x2, float y2, Paint p, int color) {
            int   nodePx = dp(nodeDP);
            // The line starts just below the parent circle and ends just above the child circle,
            // each 0.45 node sizes from the center.
            float srcY   = y1 + nodePx * 0.45f;
            float dstY   = y2 - nodePx * 0.45f;  // justo encima del circulo

            // Fallback si esta practicamente en la misma fila
            if (Math.abs(y1 - y2) < dp(5)) {
                canvas.drawLine(x1, y1, x2, y2, p);
                return;
            }

            // Siempre trazamos de arriba a abajo (padre arriba, hijo abajo)
            float topY, botY, topX, botX;
            // When the child is above the parent, the ends are swapped so the path still runs
            // downward; the arrowhead then lands on the parent's node.
            if (dstY < srcY) { topY = dstY; botY = srcY; topX = x2; botX = x1; }
            else             { topY = srcY; botY = dstY; topX = x1; botX = x2; }

            drawSmoothDrop(canvas, topX, topY, botX, botY, p, color);
        }

        /**
         * Traza una linea que baja desde (tx,ty) hasta (bx,by) usando curvas
         * bezier cuadraticas para las esquinas, y dibuja una flecha grande en (bx,by).
         */
        private void drawSmoothDrop(Canvas canvas, float tx, float ty,
                                    float bx, float by, Paint p, int color) {
            // The horizontal part of the S runs halfway between the two ends.
            float midY = (ty + by) / 2f;

            Path path = new Path();
            path.moveTo(tx, ty);

            // Ends less than 1 dp apart horizontally get a straight vertical line instead of
            // corners.
            if (Math.abs(bx - tx) < dpf(1f)) {
                // Linea recta
                path.lineTo(bx, by - dpf(1f));
            } else {
                // Curva en forma de S: baja, da la vuelta y baja al hijo
                float r   = Math.min(dpf(20f), Math.min(Math.abs(bx - tx), Math.abs(by - ty)) / 2f);
                // +1 when the child is to the right, so both corners turn toward it.
                int   dir = bx > tx ? 1 : -1;

                path.lineTo(tx, midY - r);
                path.quadTo(tx, midY, tx + dir * r, midY);   // codo 1
                path.lineTo(bx - dir * r, midY);
                path.quadTo(bx, midY, bx, midY + r);          // codo 2
                path.lineTo(bx, by - dpf(1f));
            }

            canvas.drawPath(path, p);
            // The arrow runs from 10 dp above the end down to it, so it always points straight
            // down onto the lower node.
            drawArrow(canvas, bx, by - dpf(10f), bx, by, color);
        }

        /** Flecha triangular rellena apuntando de (fx,fy) a (tx,ty). */
        private void drawArrow(Canvas canvas, float fx, float fy,
                               float tx, float ty, int color) {
            // Points straight down give an angle of π/2; the two base corners sit 10 dp back from
            // the tip, 0.4 radians either side of the line.
            float angle = (float) Math.atan2(ty - fy, tx - fx);
            float len   = dpf(10f);
            float spread = 0.4f;

            // A fresh fill paint in the connector's color, nearly opaque.
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(color); fill.setAlpha(245); fill.setStyle(Paint.Style.FILL);

            Path tri = new Path();
            tri.moveTo(tx, ty);
            tri.lineTo(tx - len * (float) Math.cos(angle - spread),
                    ty - len * (float) Math.sin(angle - spread));
            tri.lineTo(tx - len * (float) Math.cos(angle + spread),
                    ty - len * (float) Math.sin(angle + spread));
            tri.close();
            canvas.drawPath(tri, fill);
        }

        // ------------------------------------------------------------------

        private static int colorOf(String rel) {
            // null, Otro and any unknown value share the same default color.
            if (rel == null) return Color.parseColor("#546E7A");
            switch (rel) {
                case REL_YO:          return Color.parseColor("#1565C0");
                case REL_PADRE:       return Color.parseColor("#2E7D32");
                case REL_MADRE:       return Color.parseColor("#558B2F");
                case REL_PAREJA:      return Color.parseColor("#AD1457");
                case REL_HIJO:        return Color.parseColor("#F9A825");
                case REL_HERMANO:     return Color.parseColor("#00838F");
                case REL_NIETO:       return Color.parseColor("#E65100");
                case REL_BISNIETO:    return Color.parseColor("#BF360C");
                case REL_ABUELO:      return Color.parseColor("#6A1B9A");
                case REL_BISABUELO:   return Color.parseColor("#4527A0");
                case REL_TATARABUELO: return Color.parseColor("#283593");
                case REL_TIO:         return Color.parseColor("#00695C");
                case REL_PAREJA_TIO:  return Color.parseColor("#00897B");
                case REL_SOBRINO:     return Color.parseColor("#FF8F00");
                case REL_PRIMO1:      return Color.parseColor("#5E35B1");
                case REL_PRIMO2:      return Color.parseColor("#7B1FA2");
                case REL_PRIMO3:      return Color.parseColor("#880E4F");
                default:              return Color.parseColor("#546E7A");
            }
        }

        private static boolean isDark(int color) {
            // Weighted brightness from 0 to 1 with green weighted most; below 0.55 counts as dark.
            return (Color.red(color) * 0.299 + Color.green(color) * 0.587
                    + Color.blue(color) * 0.114) / 255 < 0.55;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // The parent's size limits are ignored and the canvas always asks for its full
            // computed size, so the enclosing scroll views can pan over all of it.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(getMinimumWidth(),  MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMinimumHeight(), MeasureSpec.EXACTLY));
        }
    }
}
