/*
 * Shows one community fetched from the server by the id in the starting intent: its name,
 * description, member count and a list of its posts, with member actions in a popup menu. onCreate
 * registers the result launchers, binds the views and starts the first load. cargarDatosComunidad
 * then fills comunidadRemota and esAdministrador, which the menu, the members dialog and the leave
 * or delete flow read later. Returning from the camera screen always reloads, while returning from
 * the edit or member-management screens reloads only on RESULT_OK. Leaving or deleting calls one
 * of two endpoints and, on success, finishes with RESULT_OK.
 */
package com.melsavio.memories.activities.comunidad;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.menu.CamaraActivity;
import com.melsavio.memories.adapters.MuroMixtoAdapter;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.ApiService;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.data.remote.model.Community;
import com.melsavio.memories.data.remote.model.CommunityMember;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.RemoteUser;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.models.ItemMuro;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ComunidadActivity extends BaseActivity {

    private ImageView ivPortada, ivPerfil;
    private TextView tvNombre, tvMiembros, tvDesc;
    private RecyclerView rvPublicaciones;
    private ImageButton btnAtras, btnOpciones;

    private GestorBaseDatos db;
    private String correoUsuario;
    private long   comunidadId;
    /**
     * Last community received from the server. It is null until the first load succeeds, and until
     * then the members dialog shows an empty list.
     */
    private Community comunidadRemota;
    /**
     * True when the session user's id equals the community's created_by. It stays false until a
     * load succeeds, so the admin menu group is hidden and the exit flow is a plain leave.
     */
    private boolean esAdministrador = false;

    private ActivityResultLauncher<Intent> camaraLauncher;
    private ActivityResultLauncher<Intent> editarLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comunidad);
        db = new GestorBaseDatos(this);

        // A missing extra gives -1, which is still sent to the server. A missing email gives null,
        // which is passed on to child screens and to the wall adapter.
        comunidadId   = getIntent().getLongExtra("comunidad_id", -1);
        correoUsuario = getIntent().getStringExtra("correo_usuario");

        // Launchers must be registered here in onCreate, because registerForActivityResult has to
        // run before the activity starts. The load must come after enlazarVistas, since its
        // callback writes to the bound text views and list.
        configurarLaunchers();
        enlazarVistas();
        cargarDatosComunidad();

        btnAtras.setOnClickListener(v -> finish());
        btnOpciones.setOnClickListener(this::mostrarMenuOpciones);

        FloatingActionButton fab = findViewById(R.id.fab_nuevo_post_comunidad);
        fab.setOnClickListener(v -> {
            Intent intent = new Intent(this, CamaraActivity.class);
            intent.putExtra("comunidad_id",   comunidadId);
            intent.putExtra("correo_usuario", correoUsuario);
            camaraLauncher.launch(intent);
        });
    }

    private void configurarLaunchers() {
        // Reloads on any result, including a cancel, so a post made from the camera screen shows
        // up on return.
        camaraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> cargarDatosComunidad()
        );
        // The edit screen and the member-management screen share this launcher, so either one
        // signals changes by returning RESULT_OK.
        editarLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // Hubo cambios: refrescamos datos.
                        cargarDatosComunidad();
                    }
                }
        );
    }

    private void enlazarVistas() {
        ivPortada      = findViewById(R.id.iv_portada_comunidad);
        ivPerfil       = findViewById(R.id.iv_perfil_comunidad);
        tvNombre       = findViewById(R.id.tv_nombre_detalle);
        tvMiembros     = findViewById(R.id.tv_miembros_detalle);
        tvDesc         = findViewById(R.id.tv_desc_detalle);
        rvPublicaciones= findViewById(R.id.rv_publicaciones_comunidad);
        btnAtras       = findViewById(R.id.btn_atras);
        btnOpciones    = findViewById(R.id.btn_opciones_comunidad);
        // Posts are laid out in a vertical list. The adapter is set only once posts arrive from
        // the server.
        rvPublicaciones.setLayoutManager(new LinearLayoutManager(this));
    }

    /** PopupMenu inflado desde XML (R.menu.menu_opciones_comunidad). */
    private void mostrarMenuOpciones(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.menu_opciones_comunidad, popup.getMenu());

        Menu menu = popup.getMenu();
        // The menu is rebuilt on every tap, so the admin group follows the flag from the latest
        // successful load.
        menu.setGroupVisible(R.id.acciones_admin, esAdministrador);

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.opcion_editar) {
                Intent intent = new Intent(this, EditarComunidadActivity.class);
                intent.putExtra("comunidad_id",   comunidadId);
                intent.putExtra("correo_usuario", correoUsuario);
                editarLauncher.launch(intent);
                return true;
            } else if (id == R.id.opcion_ver_miembros) {
                mostrarDialogoMiembros();
                return true;
            } else if (id == R.id.opcion_abandonar) {
                confirmarAbandono();
                return true;
            } else if (id == R.id.opcion_gestionar_miembros) {
                Intent intent = new Intent(this, GestionarMiembrosActivity.class);
                intent.putExtra("comunidad_id",   comunidadId);
                intent.putExtra("correo_usuario", correoUsuario);
                editarLauncher.launch(intent);
                return true;
            }
            // Ids not matched above are left unhandled by returning false.
            return false;
        });
        popup.show();
    }

    /** Diálogo para que cualquier miembro pueda ver quiénes participan. */
    private void mostrarDialogoMiembros() {
        // Reads members from the last loaded community instead of asking the server again, so the
        // list can be stale after changes made elsewhere.
        List<CommunityMember> miembros = comunidadRemota != null
                && comunidadRemota.members != null
                ? comunidadRemota.members : new ArrayList<>();

        // Inflated with a null parent because the dialog provides its own container.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_lista_miembros, null);
        RecyclerView rv = dialogView.findViewById(R.id.rv_miembros_lista);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new MiembrosVerAdapter(miembros));

        new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setPositiveButton("Cerrar", null)
                .show();
    }

    /** Confirma la salida (o eliminación si es admin) y la ejecuta. */
    private void confirmarAbandono() {
        // Admin here means the creator, for whom the same action deletes the community, so the
        // title, message and button wording change with it.
        String titulo  = esAdministrador ? "Eliminar comunidad" : "Abandonar comunidad";
        String mensaje = esAdministrador
                ? "Eres el creador. Al salir, la comunidad se eliminará para todos. ¿Continuar?"
                : "¿Estás seguro de que quieres salir de esta comunidad?";

        new MaterialAlertDialogBuilder(this)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(esAdministrador ? "Sí, eliminar" : "Sí, salir",
                        (d, w) -> ejecutarSalida())
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void ejecutarSalida() {
        ApiService api = ApiClient.getApi(this);
        Callback<ResponseBody> cb = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                // Only a 2xx reply finishes the screen with RESULT_OK so the caller can refresh.
                // Any other status keeps the user here and shows the code, for example "No se pudo
                // completar (403)".
                if (resp.isSuccessful()) {
                    Toast.makeText(ComunidadActivity.this,
                            esAdministrador ? "Comunidad eliminada" : "Has salido de la comunidad",
                            Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(ComunidadActivity.this,
                            "No se pudo completar (" + resp.code() + ")", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(ComunidadActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
            }
        };
        // The flag at the moment of confirmation picks the endpoint: delete for the creator, leave
        // for everyone else. Both use the same callback.
        if (esAdministrador) {
            api.communityEliminar((int) comunidadId).enqueue(cb);
        } else {
            api.communityAbandonar((int) comunidadId).enqueue(cb);
        }
    }

    private void cargarDatosComunidad() {
        ApiService api = ApiClient.getApi(this);
        // Each successful reply replaces the whole screen state: comunidadRemota, the admin flag,
        // the texts and the post adapter.
        api.communityDetalle((int) comunidadId).enqueue(new Callback<Community>() {
            @Override
            public void onResponse(Call<Community> call, Response<Community> resp) {
                Community c = resp.body();
                // A failed status or an empty body leaves the previous data and the admin flag
                // untouched.
                if (!resp.isSuccessful() || c == null) {
                    Toast.makeText(ComunidadActivity.this,
                            "No se pudo cargar la comunidad", Toast.LENGTH_SHORT).show();
                    return;
                }
                comunidadRemota = c;

                int miId = new SessionManager(ComunidadActivity.this).getUserId();
                // A new SessionManager is read on each load. For example, created_by 7 and session
                // id 7 make the user admin, which enables the admin menu items and turns leaving
                // into deletion.
                esAdministrador = c.created_by == miId;

                tvNombre.setText(c.name != null ? c.name : "");
                tvDesc.setText(c.description != null ? c.description : "");

                int n = c.members != null ? c.members.size() : 0;
                // One member reads "1 miembro", while 0 or 3 read "0 miembros" or "3 miembros". A
                // null member list counts as 0.
                tvMiembros.setText(n + (n == 1 ? " miembro" : " miembros"));

                mostrarPublicacionesComunidad(c.publicaciones);
            }
            @Override
            public void onFailure(Call<Community> call, Throwable t) {
                Toast.makeText(ComunidadActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void mostrarPublicacionesComunidad(List<Publicacion> pubs) {
        // A null or empty post list hides the list but keeps whatever adapter was set before.
        if (pubs == null || pubs.isEmpty()) {
            rvPublicaciones.setVisibility(View.GONE);
            return;
        }
        rvPublicaciones.setVisibility(View.VISIBLE);

        List<ItemMuro> listaItems = new ArrayList<>();
        for (Publicacion p : pubs) {
            String fecha = p.fecha != null ? p.fecha : "";
            // Each post is wrapped as one wall item with its date, an empty string when absent,
            // and a null third value.
            listaItems.add(new ItemMuro(fecha, mapearPublicacionComunidad(p), null));
        }
        // A new adapter is built on every reload and replaces the previous one.
        rvPublicaciones.setAdapter(new MuroMixtoAdapter(listaItems, this, correoUsuario));
    }

    private GestorBaseDatos.Publicacion mapearPublicacionComunidad(Publicacion p) {
        // Converts a server post into the local Publicacion model so the shared wall adapter can
        // render it. Null text fields become empty strings.
        String autor = p.user != null ? p.user.nombreCompleto() : "";
        String img = "";
        // urlfoto_url is used when it is non-empty. Otherwise the first entry of images is used if
        // its url is non-null, and failing both the image is empty. For example, an empty
        // urlfoto_url with images [a.jpg] gives a.jpg.
        if (p.urlfoto_url != null && !p.urlfoto_url.isEmpty()) img = p.urlfoto_url;
        else if (p.images != null && !p.images.isEmpty()
                && p.images.get(0).url != null) img = p.images.get(0).url;

        // Title and body are both derived by AppUtils from the single contenido field.
        return new GestorBaseDatos.Publicacion
                (
                        p.id, autor, AppUtils.tituloDeContenido(p.contenido), AppUtils.cuerpoDeContenido(p.contenido),
                        img, p.categoria != null ? p.categoria : "", p.emocion != null ? p.emocion : "",
                        p.fecha != null ? p.fecha : "", "", p.visibility != null ? p.visibility : "",
                        "", null
                );
    }


    /**
     * Decodes a Base64 string into a bitmap for the given view. Null or empty input leaves the
     * view unchanged, and decode exceptions are only printed.
     */
    private void cargarImagen(ImageView iv, String base64) {
        if (base64 != null && !base64.isEmpty()) {
            try {
                byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                iv.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /** Adapter de sólo lectura para el diálogo "Ver miembros". */
    private class MiembrosVerAdapter extends RecyclerView.Adapter<MiembrosVerAdapter.ViewHolder> {

        /**
         * Backed by the list given at construction, which the adapter only reads.
         */
        private final List<CommunityMember> miembros;

        MiembrosVerAdapter(List<CommunityMember> miembros) {
            this.miembros = miembros;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_miembro_editar, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CommunityMember m = miembros.get(position);
            RemoteUser u = m.user;
            // The shown name falls back to the email when the user is missing or the name is
            // empty, and admins get a suffix. For example, a member with role "ADMIN" and no name
            // shows its email followed by "  · admin".
            String nombre = u != null ? u.nombreCompleto() : "";
            String correo = u != null && u.email != null ? u.email : "";

            if (nombre == null || nombre.isEmpty()) nombre = correo;
            if ("admin".equalsIgnoreCase(m.role)) nombre += "  · admin";

            holder.tvNombre.setText(nombre);
            holder.tvCorreo.setText(correo);
            // The remove button in the row layout is hidden, so this list only displays members.
            holder.btnEliminar.setVisibility(View.GONE);

            String fotoUrl = u != null ? u.foto_perfil_url : null;
            if (fotoUrl != null && !fotoUrl.isEmpty()) {
                // Glide shows the default avatar while loading and on error, cropped to a circle.
                Glide.with(ComunidadActivity.this)
                        .load(fotoUrl)
                        .placeholder(R.drawable.perfil)
                        .error(R.drawable.perfil)
                        .circleCrop()
                        .into(holder.ivFoto);
            } else {
                // Rows are recycled, so this branch must cancel a pending load and reset the
                // image, or a previous member's photo could stay visible or arrive later.
                Glide.with(ComunidadActivity.this).clear(holder.ivFoto);
                holder.ivFoto.setImageResource(R.drawable.perfil);
            }
        }

        @Override
        public int getItemCount() { return miembros.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivFoto;
            TextView  tvNombre, tvCorreo;
            View      btnEliminar;
            /**
             * Looks up the row views once per holder so binding does not search the layout each
             * time.
             */
            ViewHolder(View v) {
                super(v);
                ivFoto      = v.findViewById(R.id.iv_miembro_foto);
                tvNombre    = v.findViewById(R.id.tv_miembro_nombre);
                tvCorreo    = v.findViewById(R.id.tv_miembro_correo);
                btnEliminar = v.findViewById(R.id.btn_eliminar_miembro);
            }
        }

    }
}
