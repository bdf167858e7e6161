/*
 * Builds the social screen, with four server-backed lists: friends, friend requests received,
 * friend requests sent, and communities. onResume reloads all four through asynchronous API calls,
 * and each callback either fills its RecyclerView or shows that section's empty-state text. The
 * friend and request rows carry buttons that call the API and then reload the affected lists, so
 * the screen stays in step with the server after each action. A search dialog sends a new request
 * in two calls: it looks the user up by email, then sends the request to that user's id. A bottom
 * navigation bar and a settings icon lead to the other screens.
 */
package com.melsavio.memories.activities.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.activities.comunidad.ComunidadActivity;
import com.melsavio.memories.activities.comunidad.CrearComunidadActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.Community;
import com.melsavio.memories.data.remote.model.PeticionRequest;
import com.melsavio.memories.data.remote.model.RemotePeticion;
import com.melsavio.memories.data.remote.model.RemoteUser;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen holding the user's friends, pending requests and communities; inner adapters call back
 * into the activity's load and dialog methods, so they are non-static inner classes tied to this
 * instance.
 */
public class GrupoActivity extends BaseActivity {

    /**
     * Friends list and its empty-state label; only one of the two is visible at a time after a
     * load.
     */
    private RecyclerView rvAmigos;
    private TextView tvSinAmigos;
    private AmigosAdapter amigosAdapter;

    /**
     * Received-requests list and its empty-state label; the adapter is rebuilt on every successful
     * non-empty load.
     */
    private RecyclerView rvSolicitudesPendientes;
    private TextView tvSinSolicitudes;
    private SolicitudesAdapter solicitudesAdapter;

    private Button btnBuscarAmigo;
    private ImageView ivConfiguracion;
    /**
     * Opens the settings screen and reacts when it returns RESULT_OK.
     */
    private ActivityResultLauncher<Intent> ajustesLauncher;

    /**
     * Communities list, its empty-state label, and the button that opens community creation; the
     * button may be absent from the layout, so it is null-checked before use.
     */
    private RecyclerView rvComunidades;
    private TextView tvSinComunidades;
    private MaterialButton btnCrearComunidad;

    /**
     * Sent-requests list; unlike the other lists, its adapter is created once and then refreshed
     * in place.
     */
    private RecyclerView rvSolicitudesEnviadas;
    private TextView tvSinSolicitudesEnviadas;
    private SolicitudesEnviadasAdapter solicitudesEnviadasAdapter;

    /**
     * Email read from shared preferences in onCreate and forwarded as an extra to the community
     * screens.
     */
    private String correoUsuario;
    /**
     * Backing list shared by reference with solicitudesEnviadasAdapter, so loads must change its
     * contents rather than replace the field.
     */
    private List<RemotePeticion> listaSolicitudesEnviadas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the sent-requests adapter and the navigation are set up, because
        // both read fields that enlazarVistas assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_grupo);

        // Stored user email; getString returns the given default when the key has never been
        // written.
        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        correoUsuario = prefs.getString("correo_usuario", "");

        // Registration happens in onCreate because the Activity Result API requires a launcher to
        // be registered before the activity is started.
        ajustesLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // Rebuilds the activity so onCreate and onResume run again and every
                        // section is bound and reloaded from scratch.
                        recreate();
                    }
                }
        );

        enlazarVistas();
        configurarRecyclerSolicitudesEnviadas();
        configurarNavegacion();
        resaltarNavActivo(R.id.cl_nav_grupo);

        // Opens the email dialog whose positive button ends in procesarSolicitudAmistad.
        btnBuscarAmigo.setOnClickListener(v -> mostrarDialogoBusqueda());

        if (btnCrearComunidad != null) {
            btnCrearComunidad.setOnClickListener(v -> {
                // Passes the user's email to the creation screen; the new community appears here
                // once onResume reloads the list on return.
                Intent intent = new Intent(this, CrearComunidadActivity.class);
                intent.putExtra("correo_usuario", correoUsuario);
                startActivity(intent);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes back to the foreground, all four sections are fetched again,
        // so changes made on other screens, such as a created community or accepted request, show
        // up without a manual refresh.
        cargarAmigos();
        cargarSolicitudesPendientes();
        cargarSolicitudesEnviadas();
        cargarComunidades();
    }

    private void mostrarSeccionAmigosProximamente() {
        String msg = "Disponible próximamente";
        if (rvAmigos != null) rvAmigos.setVisibility(View.GONE);
        if (rvSolicitudesPendientes != null) rvSolicitudesPendientes.setVisibility(View.GONE);
        if (rvSolicitudesEnviadas != null) rvSolicitudesEnviadas.setVisibility(View.GONE);

        if (tvSinAmigos != null) { tvSinAmigos.setText(msg); tvSinAmigos.setVisibility(View.VISIBLE); }
        if (tvSinSolicitudes != null) { tvSinSolicitudes.setText(msg); tvSinSolicitudes.setVisibility(View.VISIBLE); }
        if (tvSinSolicitudesEnviadas != null) { tvSinSolicitudesEnviadas.setText(msg); tvSinSolicitudesEnviadas.setVisibility(View.VISIBLE); }
    }

    // ── Vistas ────────────────────────────────────────────────────────────────

    private void enlazarVistas() {
        // Looks up every view this screen uses; the list and label fields are read later from the
        // network callbacks, which run after this method has finished.
        rvAmigos = findViewById(R.id.rv_amigos);
        rvSolicitudesPendientes = findViewById(R.id.rv_solicitudes);

        tvSinAmigos = findViewById(R.id.tv_sin_amigos);
        tvSinSolicitudes = findViewById(R.id.tv_sin_solicitudes);

        btnBuscarAmigo = findViewById(R.id.btn_buscar_amigo);
        ivConfiguracion = findViewById(R.id.iv_configuracion);

        rvComunidades = findViewById(R.id.rv_comunidades);
        tvSinComunidades = findViewById(R.id.tv_sin_comunidades);
        btnCrearComunidad = findViewById(R.id.btn_crear_comunidad);

        rvSolicitudesEnviadas = findViewById(R.id.rv_solicitudes_enviadas);
        tvSinSolicitudesEnviadas = findViewById(R.id.tv_sin_solicitudes_enviadas);
        rvComunidades.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() { return false; }
        });


        // Stops activity creation with an exception if the layout lacks any of the four lists,
        // since the load callbacks call methods on them directly.
        if (rvAmigos == null || rvSolicitudesPendientes == null
                || rvComunidades == null || rvSolicitudesEnviadas == null)
            throw new RuntimeException("ERROR: faltan RecyclerViews en act_grupo.xml");

        rvAmigos.setLayoutManager(new LinearLayoutManager(this));
        rvSolicitudesPendientes.setLayoutManager(new LinearLayoutManager(this));
        rvComunidades.setLayoutManager(new LinearLayoutManager(this));
        rvSolicitudesEnviadas.setLayoutManager(new LinearLayoutManager(this));
    }

    // ── Cargar amigos ─────────────────────────────────────────────────────────

    private void cargarAmigos() {
        // Retrofit's enqueue runs the request off the main thread and delivers the callback on the
        // Android main thread, so the callbacks can touch views directly.
        ApiClient.getApi(this).amigoList().enqueue(new Callback<List<RemoteUser>>() {
            @Override
            public void onResponse(@NonNull Call<List<RemoteUser>> call,
                                   @NonNull Response<List<RemoteUser>> resp) {
                // A non-2xx status or an empty body is treated the same as an empty list, which
                // shows the "no friends" label.
                List<RemoteUser> amigos = resp.isSuccessful() && resp.body() != null
                        ? resp.body() : new ArrayList<>();
                if (amigos.isEmpty()) {
                    tvSinAmigos.setVisibility(View.VISIBLE);
                    rvAmigos.setVisibility(View.GONE);
                } else {
                    tvSinAmigos.setVisibility(View.GONE);
                    rvAmigos.setVisibility(View.VISIBLE);
                    // A fresh adapter is built on every non-empty load, so each reload rebinds all
                    // rows from the new server list.
                    amigosAdapter = new AmigosAdapter(amigos);
                    rvAmigos.setAdapter(amigosAdapter);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<RemoteUser>> call, @NonNull Throwable t) {
                // A network failure shows the empty-state label, so the screen never shows a stale
                // or half-filled list after an error.
                tvSinAmigos.setVisibility(View.VISIBLE);
                rvAmigos.setVisibility(View.GONE);
            }
        });
    }

    // ── Cargar solicitudes pendientes (recibidas) ─────────────────────────────

    private void cargarSolicitudesPendientes() {
        // The "recibidas" argument asks for requests addressed to the current user;
        // cargarSolicitudesEnviadas uses "enviadas" for the other direction.
        ApiClient.getApi(this).peticionList("recibidas").enqueue(new Callback<List<RemotePeticion>>() {
            @Override
            public void onResponse(@NonNull Call<List<RemotePeticion>> call,
                                   @NonNull Response<List<RemotePeticion>> resp) {
                List<RemotePeticion> solicitudes = resp.isSuccessful() && resp.body() != null
                        ? resp.body() : new ArrayList<>();
                // Same rule as the friends list: an error status or a null body counts as no
                // requests.
                if (solicitudes.isEmpty()) {
                    tvSinSolicitudes.setVisibility(View.VISIBLE);
                    rvSolicitudesPendientes.setVisibility(View.GONE);
                } else {
                    tvSinSolicitudes.setVisibility(View.GONE);
                    rvSolicitudesPendientes.setVisibility(View.VISIBLE);
                    solicitudesAdapter = new SolicitudesAdapter(solicitudes);
                    rvSolicitudesPendientes.setAdapter(solicitudesAdapter);
                }
            }

            // On a network failure this section keeps whatever it showed before.
            @Override
            public void onFailure(@NonNull Call<List<RemotePeticion>> call, @NonNull Throwable t) {}
        });
    }

    // ── Cargar solicitudes enviadas ───────────────────────────────────────────

    private void cargarSolicitudesEnviadas() {
        // Fills the shared listaSolicitudesEnviadas in place instead of building a new adapter
        // each time.
        ApiClient.getApi(this).peticionList("enviadas").enqueue(new Callback<List<RemotePeticion>>() {
            @Override
            public void onResponse(@NonNull Call<List<RemotePeticion>> call,
                                   @NonNull Response<List<RemotePeticion>> resp) {
                // Clearing first means an error response or a null body leaves the list empty
                // rather than keeping the old entries, so the empty label shows.
                listaSolicitudesEnviadas.clear();
                if (resp.isSuccessful() && resp.body() != null)
                    listaSolicitudesEnviadas.addAll(resp.body());

                // If the adapter exists, notifyDataSetChanged redraws every row from the refilled
                // shared list; otherwise the recycler is set up bound to that same list.
                if (solicitudesEnviadasAdapter == null)
                    configurarRecyclerSolicitudesEnviadas();
                else
                    solicitudesEnviadasAdapter.notifyDataSetChanged();

                // Visibility is decided after the adapter refresh, so a list that went from two
                // requests to zero swaps to the empty label.
                if (listaSolicitudesEnviadas.isEmpty()) {
                    tvSinSolicitudesEnviadas.setVisibility(View.VISIBLE);
                    rvSolicitudesEnviadas.setVisibility(View.GONE);
                } else {
                    tvSinSolicitudesEnviadas.setVisibility(View.GONE);
                    rvSolicitudesEnviadas.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<RemotePeticion>> call, @NonNull Throwable t) {}
        });
    }

    // ── Diálogo búsqueda ──────────────────────────────────────────────────────

    private void mostrarDialogoBusqueda() {
        // Inflating with a null parent is intended here, since AlertDialog supplies the container
        // for the custom view.
        @SuppressLint("InflateParams")
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_buscar_amigo, null);
        EditText etCorreo = dialogView.findViewById(R.id.et_correo_busqueda);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.anadir_amigo)
                .setView(dialogView)
                .setPositiveButton(R.string.enviar_solicitud, (dlg, which) -> {
                    // Surrounding spaces are trimmed before the text is checked, so input made
                    // only of spaces reaches procesarSolicitudAmistad as empty.
                    String textoBuscado = etCorreo.getText().toString().trim();
                    procesarSolicitudAmistad(textoBuscado);
                })
                .setNegativeButton(R.string.cancelar, null)
                .create();

        // getWindow may be null before the dialog is shown, hence the check before the background
        // is applied.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialogo);
        dialog.show();
    }

    /**
     * Sends a friend request in two chained calls: it resolves the email to a user, then posts a
     * request carrying that user's id. Blank input stops early with a hint toast, and no request
     * is made.
     */
    private void procesarSolicitudAmistad(String email) {
        if (email.isEmpty()) {
            Toast.makeText(this, getString(R.string.instruccion_buscar_amigo), Toast.LENGTH_SHORT).show();
            return;
        }

        // Busca el usuario por email en el backend
        ApiClient.getApi(this).userBuscar(email).enqueue(new Callback<RemoteUser>() {
            @Override
            public void onResponse(@NonNull Call<RemoteUser> call,
                                   @NonNull Response<RemoteUser> resp) {
                // Any non-2xx status or empty body is reported as "user not found", with no
                // distinction between the two.
                if (!resp.isSuccessful() || resp.body() == null) {
                    Toast.makeText(GrupoActivity.this,
                            "No se encontró ningún usuario con ese correo", Toast.LENGTH_SHORT).show();
                    return;
                }
                RemoteUser destino = resp.body();

                // The second call is made only after the lookup succeeds, because the request body
                // needs the user id returned by the first call.
                ApiClient.getApi(GrupoActivity.this)
                        .peticionEnviar(new PeticionRequest(destino.id))
                        .enqueue(new Callback<okhttp3.ResponseBody>() {
                            @Override
                            public void onResponse(@NonNull Call<okhttp3.ResponseBody> call,
                                                   @NonNull Response<okhttp3.ResponseBody> response) {
                                // On success, only the sent-requests section is reloaded, so the
                                // new request appears under "enviadas".
                                if (response.isSuccessful()) {
                                    Toast.makeText(GrupoActivity.this,
                                            getString(R.string.enviar_solicitud) + " → "
                                                    + destino.nombreCompleto(), Toast.LENGTH_SHORT).show();
                                    cargarSolicitudesEnviadas();
                                } else if (response.code() == 422) {
                                    Toast.makeText(GrupoActivity.this,
                                            "Ya existe una solicitud pendiente con " + destino.nombreCompleto(),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(GrupoActivity.this,
                                            "No se pudo enviar la solicitud (" + response.code() + ")",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<okhttp3.ResponseBody> call,
                                                  @NonNull Throwable t) {
                                Toast.makeText(GrupoActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
                            }
                        });
            }

            @Override
            public void onFailure(@NonNull Call<RemoteUser> call, @NonNull Throwable t) {
                // A failure of the lookup call itself, with no response at all, shows the
                // no-connection toast.
                Toast.makeText(GrupoActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ── Eliminar amigo ────────────────────────────────────────────────────────

    private void confirmarEliminarAmigo(RemoteUser amigo, int position) {
        // Asks for confirmation, then deletes the friend by id. A successful response shows a
        // toast and reloads the whole friends list; an error status or a network failure changes
        // nothing on screen.
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.btn_eliminar))
                .setMessage("¿Seguro que quieres eliminar a " + amigo.nombreCompleto() + " de tus amigos?")
                .setPositiveButton(getString(R.string.btn_eliminar), (dialog, which) ->
                        ApiClient.getApi(this).amigoEliminar(amigo.id)
                                .enqueue(new Callback<okhttp3.ResponseBody>() {
                                    @Override
                                    public void onResponse(@NonNull Call<okhttp3.ResponseBody> call,
                                                           @NonNull Response<okhttp3.ResponseBody> response) {
                                        if (response.isSuccessful()) {
                                            Toast.makeText(GrupoActivity.this,
                                                    amigo.name + " eliminado", Toast.LENGTH_SHORT).show();
                                            // The list is fetched again instead of removing the
                                            // row locally, so the rows match the server after
                                            // deletion.
                                            cargarAmigos();
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<okhttp3.ResponseBody> call,
                                                          @NonNull Throwable t) {}
                                }))
                .setNegativeButton(getString(R.string.cancelar), null)
                .show();
    }

    // ── Foto helper ───────────────────────────────────────────────────────────

    private void cargarFotoRemota(ImageView iv, String url) {
        if (url != null && url.startsWith("http")) {
            Glide.with(this).load(url).placeholder(R.drawable.perfil).circleCrop().into(iv);
        } else {
            // A load still running on a recycled row must not replace the default picture later.
            Glide.with(this).clear(iv);
            iv.setImageResource(R.drawable.perfil);
        }
    }

    // ── Cargar comunidades ────────────────────────────────────────────────────

    private void cargarComunidades() {
        // Guards the callback below, which writes to rvComunidades.
        if (rvComunidades == null) return;
        ApiClient.getApi(this).communityList().enqueue(new Callback<List<Community>>() {
            @Override
            public void onResponse(@NonNull Call<List<Community>> call,
                                   @NonNull Response<List<Community>> resp) {
                List<Community> comunidades = resp.isSuccessful() && resp.body() != null
                        ? resp.body() : new ArrayList<>();
                // An error status, a null body or an empty list all show the "no communities"
                // label.
                if (comunidades.isEmpty()) {
                    tvSinComunidades.setVisibility(View.VISIBLE);
                    rvComunidades.setVisibility(View.GONE);
                } else {
                    tvSinComunidades.setVisibility(View.GONE);
                    rvComunidades.setVisibility(View.VISIBLE);
                    // A new adapter is bound on every non-empty load, as with the friends list.
                    rvComunidades.setAdapter(new ComunidadesAdapter(comunidades));
                    // Fuerza un nuevo layout tras asignar el adaptador
                    rvComunidades.post(() -> rvComunidades.requestLayout());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Community>> call, @NonNull Throwable t) {
                // A network failure falls back to the empty-state label, as the friends section
                // does.
                tvSinComunidades.setVisibility(View.VISIBLE);
                rvComunidades.setVisibility(View.GONE);
            }
        });
    }

    // ── Adaptador amigos ──────────────────────────────────────────────────────

    private class AmigosAdapter extends RecyclerView.Adapter<AmigosAdapter.VH> {

        /**
         * Friends adapter; it stores the list passed in by reference and never changes it, so each
         * reload supplies a new adapter.
         */
        private final List<RemoteUser> lista;

        AmigosAdapter(List<RemoteUser> lista) { this.lista = lista; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_amigo, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // A row shows the full name, the email (blank when missing) and the photo; every field
            // is set on each bind, so a recycled row never keeps old values.
            RemoteUser amigo = lista.get(position);
            holder.tvNombre.setText(amigo.nombreCompleto());
            holder.tvCorreo.setText(amigo.email != null ? amigo.email : "");
            cargarFotoRemota(holder.ivFoto, amigo.foto_perfil_url);
            // The lambda captures this row's RemoteUser, so the dialog and the delete call act on
            // the friend shown when the row was bound.
            holder.btnEliminar.setOnClickListener(v ->
                    confirmarEliminarAmigo(amigo, position));
        }

        @Override
        public int getItemCount() { return lista.size(); }

        /**
         * Holds the row's subviews, looked up once per inflated row rather than on every bind.
         */
        class VH extends RecyclerView.ViewHolder {
            ImageView ivFoto;
            TextView tvNombre, tvCorreo;
            Button btnEliminar;

            VH(@NonNull View v) {
                super(v);
                ivFoto     = v.findViewById(R.id.iv_amigo_foto);
                tvNombre   = v.findViewById(R.id.tv_amigo_nombre);
                tvCorreo   = v.findViewById(R.id.tv_amigo_correo);
                btnEliminar = v.findViewById(R.id.btn_eliminar_amigo);
            }
        }
    }

    // ── Adaptador solicitudes recibidas ───────────────────────────────────────

    private class SolicitudesAdapter extends RecyclerView.Adapter<SolicitudesAdapter.VH> {

        /**
         * Received-requests adapter; each entry's emisor is the user who sent the request and may
         * be null.
         */
        private final List<RemotePeticion> lista;

        SolicitudesAdapter(List<RemotePeticion> lista) { this.lista = lista; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_solicitud, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Both button listeners below capture this request's id and sender, so they act on the
            // entry bound at this position.
            RemotePeticion p = lista.get(position);
            RemoteUser emisor = p.emisor;

            if (emisor != null) {
                holder.tvNombre.setText(emisor.nombreCompleto());
                holder.tvCorreo.setText(emisor.email != null ? emisor.email : "");
                cargarFotoRemota(holder.ivFoto, emisor.foto_perfil_url);
            } else {
                // A recycled row would otherwise keep the previous sender's name, email and photo.
                holder.tvNombre.setText("—");
                holder.tvCorreo.setText("");
                cargarFotoRemota(holder.ivFoto, null);
            }

            // Accepting a request posts to the server with the request id; the buttons are active
            // whether or not a sender is present.
            holder.btnAceptar.setOnClickListener(v ->
                    ApiClient.getApi(GrupoActivity.this).peticionAceptar(p.id)
                            .enqueue(new Callback<okhttp3.ResponseBody>() {
                                @Override
                                public void onResponse(@NonNull Call<okhttp3.ResponseBody> call,
                                                       @NonNull Response<okhttp3.ResponseBody> response) {
                                    if (response.isSuccessful()) {
                                        Toast.makeText(GrupoActivity.this,
                                                "Ahora sois amigos con " + (emisor != null ? emisor.name : ""),
                                                Toast.LENGTH_SHORT).show();
                                        // Both sections are reloaded because an accepted request
                                        // leaves the pending list and its sender joins the friends
                                        // list.
                                        cargarAmigos();
                                        cargarSolicitudesPendientes();
                                    } else {
                                        // Error statuses show the generic error string; network
                                        // failures show the no-connection toast.
                                        Toast.makeText(GrupoActivity.this,
                                                getString(R.string.error_generico), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<okhttp3.ResponseBody> call,
                                                      @NonNull Throwable t) {
                                    Toast.makeText(GrupoActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
                                }
                            }));

            // Rejecting follows the same pattern as accepting, but only the pending list is
            // reloaded, since friendships do not change.
            holder.btnRechazar.setOnClickListener(v ->
                    ApiClient.getApi(GrupoActivity.this).peticionRechazar(p.id)
                            .enqueue(new Callback<okhttp3.ResponseBody>() {
                                @Override
                                public void onResponse(@NonNull Call<okhttp3.ResponseBody> call,
                                                       @NonNull Response<okhttp3.ResponseBody> response) {
                                    if (response.isSuccessful()) {
                                        Toast.makeText(GrupoActivity.this,
                                                getString(R.string.btn_rechazar), Toast.LENGTH_SHORT).show();
                                        cargarSolicitudesPendientes();
                                    } else {
                                        Toast.makeText(GrupoActivity.this,
                                                getString(R.string.error_generico), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<okhttp3.ResponseBody> call,
                                                      @NonNull Throwable t) {
                                    Toast.makeText(GrupoActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
                                }
                            }));
        }

        @Override
        public int getItemCount() { return lista.size(); }

        /**
         * Row views for a received request; the accept and reject buttons get new listeners on
         * every bind.
         */
        class VH extends RecyclerView.ViewHolder {
            ImageView ivFoto;
            TextView tvNombre, tvCorreo;
            Button btnAceptar, btnRechazar;

            VH(@NonNull View v) {
                super(v);
                ivFoto      = v.findViewById(R.id.iv_solicitud_foto);
                tvNombre    = v.findViewById(R.id.tv_solicitud_nombre);
                tvCorreo    = v.findViewById(R.id.tv_solicitud_correo);
                btnAceptar  = v.findViewById(R.id.btn_aceptar_solicitud);
                btnRechazar = v.findViewById(R.id.btn_rechazar_solicitud);
            }
        }
    }

    // ── Adaptador comunidades ─────────────────────────────────────────────────

    private class ComunidadesAdapter
            extends RecyclerView.Adapter<ComunidadesAdapter.VH> {

        /**
         * Communities adapter; a row tap opens that community's screen.
         */
        private final List<Community> lista;

        ComunidadesAdapter(List<Community> lista) { this.lista = lista; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comunidad, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            Community comunidad = lista.get(position);

            holder.tvNombre.setText(comunidad.name);
            holder.tvDesc.setText(comunidad.description != null ? comunidad.description : "");

            // Member count with singular or plural text: null members gives "0 miembros", one
            // member gives "1 miembro", three give "3 miembros".
            int n = comunidad.members != null ? comunidad.members.size() : 0;
            holder.tvMiembros.setText(n + (n == 1 ? " miembro" : " miembros"));
            // Every row uses the same bundled image; nothing is loaded from the network for
            // communities.
            holder.ivComunidad.setImageResource(R.drawable.comunidad);

            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(GrupoActivity.this, ComunidadActivity.class);
                // The id is stored as a long extra, so the receiving screen must read it as a long
                // to find it.
                intent.putExtra("comunidad_id", (long) comunidad.id);
                // The user's email is forwarded so the community screen gets the same identity as
                // this one.
                intent.putExtra("correo_usuario", correoUsuario);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() { return lista.size(); }

        class VH extends RecyclerView.ViewHolder {
            ImageView ivComunidad;
            TextView tvNombre, tvDesc, tvMiembros;

            VH(@NonNull View v) {
                super(v);
                ivComunidad = v.findViewById(R.id.iv_comunidad);
                tvNombre    = v.findViewById(R.id.tv_nombre_comunidad);
                tvDesc      = v.findViewById(R.id.tv_desc_comunidad);
                tvMiembros  = v.findViewById(R.id.tv_miembros_count);
            }
        }
    }

    // ── Adaptador solicitudes enviadas ────────────────────────────────────────

    private class SolicitudesEnviadasAdapter
            extends RecyclerView.Adapter<SolicitudesEnviadasAdapter.ViewHolder> {

        /**
         * Sent-requests adapter; it holds the activity's listaSolicitudesEnviadas itself, so clear
         * and addAll in the loader change what it shows, after notifyDataSetChanged.
         */
        private final List<RemotePeticion> lista;

        public SolicitudesEnviadasAdapter(List<RemotePeticion> lista) { this.lista = lista; }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_solicitud_enviada, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            RemotePeticion p = lista.get(position);
            RemoteUser receptor = p.receptor;

            // Only the recipient's name is shown, or a dash when receptor is null; the layout for
            // this row has no photo or email.
            holder.tvNombre.setText(receptor != null ? receptor.nombreCompleto() : "—");

            // Cancelling deletes the request on the server by id; only a 2xx response triggers the
            // toast and a reload.
            holder.btnCancelar.setOnClickListener(v ->
                    ApiClient.getApi(GrupoActivity.this).peticionCancelar(p.id)
                            .enqueue(new Callback<okhttp3.ResponseBody>() {
                                @Override
                                public void onResponse(@NonNull Call<okhttp3.ResponseBody> call,
                                                       @NonNull Response<okhttp3.ResponseBody> response) {
                                    if (response.isSuccessful()) {
                                        Toast.makeText(GrupoActivity.this,
                                                getString(R.string.cancelar), Toast.LENGTH_SHORT).show();
                                        // The reload refills the shared list in place and
                                        // refreshes this same adapter, instead of creating a new
                                        // one.
                                        cargarSolicitudesEnviadas();
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<okhttp3.ResponseBody> call,
                                                      @NonNull Throwable t) {}
                            }));
        }

        @Override
        public int getItemCount() { return lista.size(); }

        /**
         * Row views for a sent request: the recipient's name and the cancel button.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvNombre;
            Button btnCancelar;

            ViewHolder(@NonNull View v) {
                super(v);
                tvNombre    = v.findViewById(R.id.tv_nombre_solicitud_enviada);
                btnCancelar = v.findViewById(R.id.btn_cancelar_solicitud);
            }
        }
    }

    /**
     * Binds the sent-requests recycler to a new adapter over the shared list. It is called from
     * onCreate, and from the load callback when no adapter exists yet; it needs
     * rvSolicitudesEnviadas, which enlazarVistas sets.
     */
    private void configurarRecyclerSolicitudesEnviadas() {
        solicitudesEnviadasAdapter = new SolicitudesEnviadasAdapter(listaSolicitudesEnviadas);
        rvSolicitudesEnviadas.setLayoutManager(new LinearLayoutManager(this));
        rvSolicitudesEnviadas.setAdapter(solicitudesEnviadasAdapter);
    }

    // ── Navegación ────────────────────────────────────────────────────────────

    private void configurarNavegacion() {
        // Wires the bottom bar. Home, profile and calendar are used without null checks, so the
        // layout must contain them, while the legacy and tree tabs and the settings icon are
        // optional.
        ConstraintLayout navInicio = findViewById(R.id.cl_nav_inicio);
        ConstraintLayout navPerfil = findViewById(R.id.cl_nav_perfil);
        ConstraintLayout navGrupo = findViewById(R.id.cl_nav_grupo);
        ConstraintLayout navCalendario = findViewById(R.id.cl_nav_calendario);
        ConstraintLayout navLegado = findViewById(R.id.cl_nav_legado);
        ConstraintLayout navArbol  = findViewById(R.id.cl_nav_arbol);

        // Opens the screen without calling finish, so pressing back from it returns here.
        if (navLegado != null)
            navLegado.setOnClickListener(v -> {
                startActivity(new Intent(this, MiLegadoActivity.class)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION));
                // A zero enter and exit animation, together with FLAG_ACTIVITY_NO_ANIMATION, makes
                // the tab switch instant.
                overridePendingTransition(0, 0);
            });

        if (navArbol != null)
            navArbol.setOnClickListener(v -> {
                startActivity(new Intent(this, MiArbolFamiliarActivity.class)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION));
                overridePendingTransition(0, 0);
            });

        // Settings opens through the launcher rather than startActivity, so a RESULT_OK return
        // triggers the recreate set up in onCreate.
        if (ivConfiguracion != null)
            ivConfiguracion.setOnClickListener(v ->
                    ajustesLauncher.launch(new Intent(this, AjustesActivity.class)));

        // Home, profile and calendar call finish, so this screen leaves the back stack and the
        // tabs do not pile up as back-stack entries.
        navInicio.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        });
        navPerfil.setOnClickListener(v -> {
            Intent intent = new Intent(this, PerfilActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        });
        // The current tab gets an empty listener, so tapping it does nothing instead of reopening
        // this screen.
        navGrupo.setOnClickListener(v -> { });
        navCalendario.setOnClickListener(v -> {
            Intent intent = new Intent(this, CalendarioActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        });
    }
}
