/*
 * Shows a community's members fetched from the server and lets the user invite friends who are not
 * yet members or remove anyone but the creator. The member list and the creator id are fields
 * replaced by each detail response, and the adapter reads them at bind time. Each answered invite
 * or removal triggers a fresh fetch, so the list shows the server's state rather than a local
 * edit. Changes are sent as they are made, so the save button only returns RESULT_OK and closes.
 */
package com.melsavio.memories.activities.comunidad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.R;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.Community;
import com.melsavio.memories.data.remote.model.CommunityInviteRequest;
import com.melsavio.memories.data.remote.model.CommunityMember;
import com.melsavio.memories.data.remote.model.RemoteUser;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GestionarMiembrosActivity extends BaseActivity {

    private ImageButton btnAtras;
    private MaterialButton btnInvitar, btnGuardar;
    private RecyclerView rvMiembros;

    /**
     * Read from a long extra and narrowed to int; a missing extra gives -1.
     */
    private int comunidadId;
    /**
     * Stays -1 until the detail arrives. Until then, eliminarMiembro and the admin check in the
     * adapter compare user ids against -1.
     */
    private int creatorId = -1;

    private MiembrosAdapter adapter;
    /**
     * Refilled on each detail response. The invite dialog also filters against it, so friends are
     * only excluded once members have loaded.
     */
    private final List<RemoteUser> miembrosEnPantalla = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gestionar_miembros_comunidad);

        comunidadId = (int) getIntent().getLongExtra("comunidad_id", -1);

        enlazarVistas();
        cargarMiembros();

        btnAtras.setOnClickListener(v -> finish());
        btnInvitar.setOnClickListener(v -> mostrarDialogoInvitar());
        btnGuardar.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    private void enlazarVistas() {
        btnAtras = findViewById(R.id.btn_atras);
        btnInvitar = findViewById(R.id.btn_invitar_amigos);
        btnGuardar = findViewById(R.id.btn_guardar_gestion);
        rvMiembros = findViewById(R.id.rv_miembros_edit);

        rvMiembros.setLayoutManager(new LinearLayoutManager(this));
        rvMiembros.setNestedScrollingEnabled(false);
        adapter = new MiembrosAdapter();
        rvMiembros.setAdapter(adapter);
    }

    /**
     * The list is cleared before the status check, so an HTTP error or empty body shows an empty
     * list and keeps the previous creatorId. A network failure instead keeps the old list and only
     * shows a toast. Members with a null user are skipped; three entries with one null user give
     * two rows.
     */
    private void cargarMiembros() {
        ApiClient.getApi(this).communityDetalle(comunidadId).enqueue(new Callback<Community>() {
            @Override
            public void onResponse(Call<Community> call, Response<Community> resp) {
                miembrosEnPantalla.clear();
                if (resp.isSuccessful() && resp.body() != null) {
                    Community comunidad = resp.body();
                    creatorId = comunidad.created_by;
                    if (comunidad.members != null) {
                        for (CommunityMember m : comunidad.members) {
                            if (m.user != null) miembrosEnPantalla.add(m.user);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<Community> call, Throwable t) {
                Toast.makeText(GestionarMiembrosActivity.this, "Sin conexión con el servidor.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void mostrarDialogoInvitar() {
        ApiClient.getApi(this).amigoList().enqueue(new Callback<List<RemoteUser>>() {
            @Override
            public void onResponse(Call<List<RemoteUser>> call, Response<List<RemoteUser>> resp) {
                // A failed or empty friends response counts as no friends, which ends in the "no
                // friends available" toast rather than an error message.
                List<RemoteUser> amigos = (resp.isSuccessful() && resp.body() != null) ? resp.body() : new ArrayList<>();

                // Amigos que todavía no son miembros de la comunidad
                final List<RemoteUser> candidatos = new ArrayList<>();
                // Keeps friends whose id matches no displayed member. Example: friend ids 1, 2, 3
                // against member ids 2, 5 leave candidates 1 and 3.
                for (RemoteUser amigo : amigos) {
                    boolean yaEsta = false;
                    for (RemoteUser m : miembrosEnPantalla) {
                        if (m.id == amigo.id) { yaEsta = true; break; }
                    }
                    if (!yaEsta) candidatos.add(amigo);
                }

                if (candidatos.isEmpty()) {
                    Toast.makeText(GestionarMiembrosActivity.this, "No hay amigos disponibles para invitar", Toast.LENGTH_SHORT).show();
                    return;
                }

                String[] nombres = new String[candidatos.size()];
                // Every box starts unchecked; the selection is tracked in seleccionados, not read
                // back from this array.
                boolean[] checks = new boolean[candidatos.size()];
                for (int i = 0; i < candidatos.size(); i++) {
                    nombres[i] = candidatos.get(i).nombreCompleto();
                }

                final List<RemoteUser> seleccionados = new ArrayList<>();
                new MaterialAlertDialogBuilder(GestionarMiembrosActivity.this)
                        .setTitle("Invitar a la comunidad")
                        .setMultiChoiceItems(nombres, checks, (dialog, which, isChecked) -> {
                            // The object removed is the same one added from candidatos, so
                            // toggling a box off takes that friend out again.
                            if (isChecked) seleccionados.add(candidatos.get(which));
                            else seleccionados.remove(candidatos.get(which));
                        })
                        .setPositiveButton("Añadir", (dialog, which) -> {
                            // One request per selected friend. Each answer starts its own reload,
                            // so three friends cause three invite calls and three detail fetches.
                            for (RemoteUser u : seleccionados) invitar(u.id);
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            }

            @Override
            public void onFailure(Call<List<RemoteUser>> call, Throwable t) {
                Toast.makeText(GestionarMiembrosActivity.this, "Sin conexión. No se pudieron cargar tus amigos.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void invitar(int userId) {
        ApiClient.getApi(this).communityInvite(comunidadId, new CommunityInviteRequest(userId))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                        // Reloads after any HTTP answer, success or error, without a message; only
                        // a network failure shows a toast.
                        cargarMiembros();
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(GestionarMiembrosActivity.this, "No se pudo invitar (sin conexión).", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void eliminarMiembro(RemoteUser u) {
        // Blocks the creator before any request is made, the same rule that hides the delete
        // button in the adapter.
        if (u.id == creatorId) {
            Toast.makeText(this, "No puedes eliminar al administrador", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.getApi(this).communityRemoveMember(comunidadId, u.id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                // Only a successful answer reports the removal; an error shows its status code.
                Toast.makeText(GestionarMiembrosActivity.this, resp.isSuccessful() ? "Miembro eliminado"
                        : "No se pudo eliminar (" + resp.code() + ")", Toast.LENGTH_SHORT).show();
                // Refetching after either answer means a failed removal still leaves the list
                // showing the server's current members.
                cargarMiembros();
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(GestionarMiembrosActivity.this, "No se pudo eliminar (sin conexión).", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class MiembrosAdapter extends RecyclerView.Adapter<MiembrosAdapter.VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_miembro_editar, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            RemoteUser u = miembrosEnPantalla.get(position);
            holder.tvNombre.setText(u.nombreCompleto());
            holder.tvCorreo.setText(u.email != null ? u.email : "");

            // El creador de la comunidad no se puede eliminar
            final boolean esAdmin = (u.id == creatorId);
            holder.btnEliminar.setVisibility(esAdmin ? View.GONE : View.VISIBLE);
            // The listener is set again on every bind, so a recycled row removes the member now
            // bound to it and not an earlier one.
            holder.btnEliminar.setOnClickListener(v -> eliminarMiembro(u));

            if (u.foto_perfil_url != null && !u.foto_perfil_url.isEmpty()) {
                // The placeholder shows while loading, and error swaps a failed load for the same
                // default picture.
                Glide.with(holder.ivFoto.getContext())
                        .load(u.foto_perfil_url)
                        .placeholder(R.drawable.perfil)
                        .error(R.drawable.perfil)
                        .into(holder.ivFoto);
            } else {
                // Cancelling a pending load and resetting the picture stops a recycled row from
                // keeping, or later getting, the previous member's photo.
                Glide.with(holder.ivFoto.getContext()).clear(holder.ivFoto);
                holder.ivFoto.setImageResource(R.drawable.perfil);
            }
        }

        @Override
        public int getItemCount() { return miembrosEnPantalla.size(); }

        class VH extends RecyclerView.ViewHolder {
            ImageView ivFoto;
            TextView tvNombre, tvCorreo;
            ImageButton btnEliminar;

            VH(@NonNull View v) {
                super(v);
                ivFoto      = v.findViewById(R.id.iv_miembro_foto);
                tvNombre    = v.findViewById(R.id.tv_miembro_nombre);
                tvCorreo    = v.findViewById(R.id.tv_miembro_correo);
                btnEliminar = v.findViewById(R.id.btn_eliminar_miembro);
            }
        }
    }
}
