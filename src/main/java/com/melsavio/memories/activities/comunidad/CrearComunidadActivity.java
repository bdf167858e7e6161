/*
 * Collects a name, description, optional photo and a set of friends, then creates a community on
 * the server. The friend picker fetches friends from the server on each opening and keeps the
 * chosen emails in correosSeleccionados. The photo picker stores the chosen image as Base64 in
 * imagenBase64. ejecutarCreacion sends the name, description and photo in one request, and only
 * after the server returns the new community are the selected friends invited, each through an
 * email lookup followed by an invite call. The screen finishes with RESULT_OK right after those
 * calls are queued.
 */
package com.melsavio.memories.activities.comunidad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;


import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.R;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.ApiService;
import com.melsavio.memories.data.remote.model.Community;
import com.melsavio.memories.data.remote.model.CommunityInviteRequest;
import com.melsavio.memories.data.remote.model.ComunidadRequest;
import com.melsavio.memories.data.remote.model.RemoteUser;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CrearComunidadActivity extends BaseActivity {

    private EditText etNombre, etDesc;
    private ImageView ivFoto;
    private Button btnCambiarFoto, btnSeleccionarAmigos, btnCrear;
    private ImageButton btnAtras;
    /**
     * Empty means no photo was chosen, and the request then carries null.
     */
    private String imagenBase64 = "";
    /**
     * Holds friend emails, not ids. Ids are resolved only at invite time.
     */
    private List<String> correosSeleccionados = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_crear_comunidad);

        etNombre = findViewById(R.id.et_nombre_comunidad);
        etDesc = findViewById(R.id.et_desc_comunidad);
        ivFoto = findViewById(R.id.iv_foto_comunidad);
        btnSeleccionarAmigos = findViewById(R.id.btn_seleccionar_amigos);
        btnCrear = findViewById(R.id.btn_confirmar_crear_comunidad);
        btnCambiarFoto = findViewById(R.id.btn_cambiar_foto_comunidad);
        btnAtras = findViewById(R.id.btn_atras);

        btnSeleccionarAmigos.setOnClickListener(v -> abrirSelectorAmigos());
        btnCambiarFoto.setOnClickListener(v -> seleccionarImagen());
        btnCrear.setOnClickListener(v -> ejecutarCreacion());
        btnAtras.setOnClickListener(v -> finish());
    }

    private void abrirSelectorAmigos() {
        // Los amigos viven en el servidor, como en GrupoActivity y GestionarMiembrosActivity
        ApiClient.getApi(this).amigoList().enqueue(new Callback<List<RemoteUser>>() {
            @Override
            public void onResponse(Call<List<RemoteUser>> call, Response<List<RemoteUser>> resp) {
                // An error status or empty body falls back to an empty list, which the picker
                // reports as having no friends to invite. Only a network failure shows the
                // connection message.
                List<RemoteUser> listaAmigos = (resp.isSuccessful() && resp.body() != null) ? resp.body() : new ArrayList<>();
                mostrarSelectorAmigos(listaAmigos);
            }
            @Override
            public void onFailure(Call<List<RemoteUser>> call, Throwable t) {
                Toast.makeText(CrearComunidadActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void mostrarSelectorAmigos(List<RemoteUser> listaAmigos) {
        if (listaAmigos.isEmpty()) {
            Toast.makeText(this, "Aún no tienes amigos para invitar", Toast.LENGTH_SHORT).show();
            return;
        }

        // Names and ticks share indexes with listaAmigos, so the dialog's position maps back to
        // the right friend's email.
        String[] nombres = new String[listaAmigos.size()];
        // correosSeleccionados is kept across openings, so earlier selections start ticked and
        // cannot be added twice.
        boolean[] checks = new boolean[listaAmigos.size()];
        for (int i = 0; i < listaAmigos.size(); i++) {
            nombres[i] = listaAmigos.get(i).nombreCompleto();
            checks[i] = correosSeleccionados.contains(listaAmigos.get(i).email);
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.comunidad_invitar_amigos))
                .setMultiChoiceItems(nombres, checks, (dialog, which, isChecked) -> {
                    String correo = listaAmigos.get(which).email;
                    if (isChecked) correosSeleccionados.add(correo);
                    else correosSeleccionados.remove(correo);
                })
                .setPositiveButton("Listo", (d, w) -> btnSeleccionarAmigos.setText(correosSeleccionados.size() + " invitados"))
                .show();
    }

    private void ejecutarCreacion() {
        // The name is trimmed, so whitespace-only input counts as empty and is rejected. The
        // description may be empty.
        String nombre = etNombre.getText().toString().trim();
        String desc   = etDesc.getText().toString().trim();

        if (nombre.isEmpty()) {
            Toast.makeText(this, "Ponle un nombre a la comunidad", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled during the request so repeated taps cannot send it twice. Both callbacks
        // re-enable it.
        btnCrear.setEnabled(false);
        ApiService api = ApiClient.getApi(this);
        ComunidadRequest peticion = new ComunidadRequest(nombre, desc);
        // La foto elegida va con la comunidad; los amigos se invitan cuando ya existe
        peticion.imagen = imagenBase64 == null || imagenBase64.isEmpty() ? null : imagenBase64;
        api.communityCreate(peticion).enqueue(new Callback<Community>() {
            @Override
            public void onResponse(Call<Community> call, Response<Community> resp) {
                btnCrear.setEnabled(true);
                if (resp.isSuccessful() && resp.body() != null) {
                    Toast.makeText(CrearComunidadActivity.this, "¡Comunidad creada!", Toast.LENGTH_SHORT).show();
                    // Invites need the id the server returns, so they can only start after
                    // creation succeeds. The activity finishes without waiting for them.
                    invitarSeleccionados(api, resp.body().id);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(CrearComunidadActivity.this,
                            "No se pudo crear la comunidad (" + resp.code() + ")", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<Community> call, Throwable t) {
                btnCrear.setEnabled(true);
                Toast.makeText(CrearComunidadActivity.this,
                        "Sin conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Invita a la comunidad nueva a los amigos elegidos; el servidor los identifica por su id. */
    private void invitarSeleccionados(ApiService api, int comunidadId) {
        // Each email is first resolved to a user with userBuscar. A failed lookup or empty body
        // skips that friend, and invite results are not reported to the user.
        for (String correo : correosSeleccionados) {
            api.userBuscar(correo).enqueue(new Callback<RemoteUser>() {
                @Override
                public void onResponse(Call<RemoteUser> call, Response<RemoteUser> resp) {
                    if (!resp.isSuccessful() || resp.body() == null) return;
                    api.communityInvite(comunidadId, new CommunityInviteRequest(resp.body().id))
                            .enqueue(new Callback<ResponseBody>() {
                                @Override public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) { }
                                @Override public void onFailure(Call<ResponseBody> c, Throwable t) { }
                            });
                }
                @Override
                public void onFailure(Call<RemoteUser> call, Throwable t) { }
            });
        }
    }

    private void seleccionarImagen() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 100 ties this pick to the check in onActivityResult.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { //Toma la foto elegida, la muestra en pantalla (quitándole el padding para que se vea bien) y guarda su versión convertida en texto
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves the current photo and imagenBase64 as they are.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // If opening the stream throws, the user is told and the previous photo and
            // imagenBase64 stay as they were.
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                ivFoto.setImageBitmap(bitmap);
                ivFoto.setPadding(0, 0, 0, 0); // Quitar padding para que se vea bien
                // Replaces any earlier choice. This is the value ejecutarCreacion sends.
                imagenBase64 = AppUtils.bitmapToBase64Max5MB(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "No se pudo cargar la imagen", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
