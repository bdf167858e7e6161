/*
 * Loads a community's current name and description from the server into two text fields when the
 * screen opens, lets the user pick a new photo and banner from the gallery, and sends an update
 * built from those fields on save. Each picked image is decoded once, previewed right away and
 * kept as a Base64 string in a field until guardar reads it. The nested adapter renders user
 * records from the miembros list, hiding the delete button on the row whose email matches
 * adminCorreo.
 */
package com.melsavio.memories.activities.comunidad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.R;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.Community;
import com.melsavio.memories.data.remote.model.ComunidadRequest;
import com.melsavio.memories.database.GestorBaseDatos;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits a community's name and description. Current values are loaded from the server by id, and
 * those two fields are sent back on save, with the photo and banner when new ones were picked.
 */
public class EditarComunidadActivity extends BaseActivity {

    /**
     * Request codes handed to the gallery picker; onActivityResult compares against them to decide
     * whether the picked picture becomes the photo or the banner.
     */
    private static final int REQ_FOTO   = 200;
    private static final int REQ_BANNER = 201;

    private ImageButton btnAtras;
    private ImageView ivFoto, ivBanner;
    private EditText etNombre, etDesc;
    private Button btnCambiarFoto, btnCambiarBanner;
    private MaterialButton btnGuardar;
    private RecyclerView rvMiembros;

    private GestorBaseDatos db;
    private long comunidadId;
    private String correoUsuario;
    /**
     * Base64 of the latest picked photo and banner. They stay null until a pick succeeds, and
     * guardar copies them into the request unchanged.
     */
    private String imagenBase64 = null;
    private String bannerBase64 = null;
    private String adminCorreo = null;

    private MiembrosAdapter miembrosAdapter;
    private final List<GestorBaseDatos.Usuario> miembros = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_editar_comunidad);
        db = new GestorBaseDatos(this);

        // A missing extra leaves -1, which after the int cast is the id sent in both server calls.
        comunidadId  = getIntent().getLongExtra("comunidad_id", -1);
        correoUsuario = getIntent().getStringExtra("correo_usuario");

        enlazarVistas();
        // Views must be bound first, because the callback of cargarDatos writes into etNombre and
        // etDesc.
        cargarDatos();

        btnAtras.setOnClickListener(v -> finish());
        btnCambiarFoto.setOnClickListener(v -> seleccionarImagen(REQ_FOTO));
        btnCambiarBanner.setOnClickListener(v -> seleccionarImagen(REQ_BANNER));
        btnGuardar.setOnClickListener(v -> guardar());
    }

    private void enlazarVistas() {
        btnAtras         = findViewById(R.id.btn_atras);
        ivFoto           = findViewById(R.id.iv_foto_edit);
        ivBanner         = findViewById(R.id.iv_banner_edit);
        etNombre         = findViewById(R.id.et_nombre_edit);
        etDesc           = findViewById(R.id.et_desc_edit);
        btnCambiarFoto   = findViewById(R.id.btn_cambiar_foto_edit);
        btnCambiarBanner = findViewById(R.id.btn_cambiar_banner);
        btnGuardar       = findViewById(R.id.btn_guardar_comunidad);
    }

    /**
     * Fetches the community asynchronously. An error status, an empty body or a network failure
     * shows a toast and closes the screen, so editing only goes on once values are loaded. A null
     * name or description becomes empty text rather than the word null.
     */
    private void cargarDatos() {
        ApiClient.getApi(this).communityDetalle((int) comunidadId).enqueue(new Callback<Community>() {
            @Override
            public void onResponse(Call<Community> call, Response<Community> resp) {
                Community comunidad = resp.body();
                if (!resp.isSuccessful() || comunidad == null) {
                    Toast.makeText(EditarComunidadActivity.this, "Comunidad no encontrada", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                etNombre.setText(comunidad.name != null ? comunidad.name : "");
                etDesc.setText(comunidad.description != null ? comunidad.description : "");
            }
            @Override
            public void onFailure(Call<Community> call, Throwable t) {
                Toast.makeText(EditarComunidadActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Validates the trimmed name, then sends name, description and any picked images. Example: a
     * name of three spaces trims to empty and stops here with a toast, and no request is made. The
     * save button is disabled for the call and re-enabled in both callbacks, so a second tap
     * cannot send a duplicate update. Success returns RESULT_OK to the caller and closes; an HTTP
     * error keeps the screen open and shows the status, e.g. "No se pudo guardar (403)".
     */
    private void guardar() {
        String nombre = etNombre.getText().toString().trim();
        String desc   = etDesc.getText().toString().trim();
        if (nombre.isEmpty()) {
            Toast.makeText(this, "El nombre no puede estar vacío", Toast.LENGTH_SHORT).show();
            return;
        }
        btnGuardar.setEnabled(false);
        ComunidadRequest peticion = new ComunidadRequest(nombre, desc);
        // null (nothing picked) leaves the current image as it is
        peticion.imagen = imagenBase64;
        peticion.banner = bannerBase64;
        ApiClient.getApi(this).communityActualizar((int) comunidadId, peticion)
                .enqueue(new Callback<Community>() {
            @Override
            public void onResponse(Call<Community> call, Response<Community> resp) {
                btnGuardar.setEnabled(true);
                if (resp.isSuccessful()) {
                    Toast.makeText(EditarComunidadActivity.this, "Cambios guardados", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(EditarComunidadActivity.this, "No se pudo guardar (" + resp.code() + ")", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<Community> call, Throwable t) {
                btnGuardar.setEnabled(true);
                Toast.makeText(EditarComunidadActivity.this, "Sin conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the system gallery picker; the request code comes back unchanged in onActivityResult.
     */
    private void seleccionarImagen(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker or getting no data keeps the previous choice and preview.
        if (resultCode != RESULT_OK || data == null) return;

        Uri uri = data.getData();
        if (uri == null) return;

        // try-with-resources closes the stream whether decoding succeeds or throws. Any exception
        // while opening, decoding or converting only shows a toast and leaves both Base64 fields
        // as they were.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            // Preview and upload come from the same decoded bitmap, so what is shown matches what
            // is sent.
            String b64 = AppUtils.bitmapToBase64Max5MB(bmp);

            if (requestCode == REQ_FOTO) {
                ivFoto.setImageBitmap(bmp);
                // Clearing padding lets the picked photo use the view's whole area.
                ivFoto.setPadding(0, 0, 0, 0);
                imagenBase64 = b64;
            } else if (requestCode == REQ_BANNER) {
                ivBanner.setImageBitmap(bmp);
                bannerBase64 = b64;
            }
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo cargar la imagen", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Base64 that cannot be parsed throws and is ignored, leaving the view's current image. Bytes
     * that are not an image decode to null, which clears the view.
     */
    private void aplicarBase64(ImageView imageView, String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (Exception ignored) {}
    }

    /**
     * Rows come from the activity's miembros list, and getItemCount reads its size on each call,
     * so any change to that list must be followed by a notify call.
     */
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
            GestorBaseDatos.Usuario u = miembros.get(position);
            // Example: nombre "A" with null apellidos gives "A ", which the trim below turns into
            // "A". A null or empty nombre falls back to the email.
            String nombre = (u.nombre != null && !u.nombre.isEmpty())
                    ? u.nombre + " " + (u.apellidos != null ? u.apellidos : "")
                    : u.correo;
            holder.tvNombre.setText(nombre.trim());
            holder.tvCorreo.setText(u.correo);

            if (u.imagen != null && !u.imagen.isEmpty()) {
                aplicarBase64(holder.ivFoto, u.imagen);
            } else {
                holder.ivFoto.setImageResource(R.drawable.perfil);
            }

            // The admin row is matched by email, not by id, and only that row hides its delete
            // button.
            boolean esAdmin = u.correo.equals(adminCorreo);
            holder.btnEliminar.setVisibility(esAdmin ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() { return miembros.size(); }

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
