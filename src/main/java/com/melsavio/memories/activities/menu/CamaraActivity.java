/*
 * Builds the screen where a user writes and publishes a memory: title, description, hashtags,
 * emotion, category, privacy, tagged friends, and images or videos from the document picker.
 * Picked files are read into memory as Base64 MediaItems in listaMedia, which MediaAdapter shares.
 * Plan limits from PremiumLimits and RecompensasLogros are checked as items, tags and friends are
 * added. publicar validates the form and sends a CrearPublicacionRequest with only the images
 * through ApiClient. On success it updates the daily counters, may link the post to a community,
 * and finalizarPublicacion resets everything and leaves. onCreate must load esPremium, MAX_BYTES
 * and emocionesDiario before the configurar methods that read them.
 */
package com.melsavio.memories.activities.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.activities.premium.PremiumActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.CrearPublicacionRequest;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.RemoteUser;
import com.melsavio.memories.utils.AppUtils;
import com.melsavio.memories.utils.FasesLanzamiento;
import com.melsavio.memories.utils.PremiumLimits;
import com.melsavio.memories.utils.PrivacidadPublicacion;
import com.melsavio.memories.utils.RecompensasLogros;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CamaraActivity extends BaseActivity {

    private EditText etTitulo, etDescripcion;
    /**
     * Shows characters used earlier today plus the current description length, written by
     * actualizarUIContador.
     */
    private TextView tvContadorCaracteres; // contador X / 25000 caracteres

    private Spinner spinnerTema, spinnerEmocion;
    private Spinner spinnerPrivacidad;
    private Button btnPublicar, btnSeleccionarAmigos;
    private View cardAnadirMedia;
    private LinearLayout llSeccionAmigos;
    private RecyclerView rvAmigosSeleccionados, rvMultimedia;
    private AmigosSeleccionadosAdapter adapterAmigos;
    /**
     * Pending location search; each qualifying keystroke replaces it and posts it to
     * handlerBusqueda.
     */
    private Runnable runnableBusqueda;

    private AutoCompleteTextView etUbicacion;
    /**
     * Labels for spinnerEmocion; each position also indexes coloresDiario, and position 0 is the
     * placeholder that publicar rejects.
     */
    private String[] emocionesDiario;

    private ArrayAdapter<String> adapterUbicacion;

    /**
     * The same list instance is held by MediaAdapter, so adds, removals and clear act on one list
     * here and in the adapter; its total size is what MAX_BYTES is checked against.
     */
    private final List<MediaItem> listaMedia = new ArrayList<>();

    // LIMITE DE TAMAÑO TOTAL de la publicacion
    private long MAX_BYTES = 200L * 1024 * 1024; // 200 MB por defecto, en onCreate se toma el valor del plan
    /**
     * Read once in onCreate; decides whether the daily photo, post and tag limits apply and
     * whether limit dialogs offer an upgrade button.
     */
    private boolean esPremium = false;

    // LIMITE DIARIO DE CARACTERES
    private static final int  MAX_CARACTERES_DIARIOS = 25000;
    /**
     * Characters used in descriptions published earlier today, loaded by
     * configurarLimiteCaracteres; the text being typed is added on top and is never stored here.
     */
    private int  caracteresUsadosHoy = 0;
    /**
     * Per-instance flag, so the 80% toast shows at most once each time the screen opens; the 100%
     * toast has no such flag.
     */
    private boolean aviso80Mostrado  = false;

    // HASHTAGS SELECCIONADOS (con límite según plan)
    private final LinkedHashSet<String> hashtagsSeleccionados = new LinkedHashSet<>();

    /**
     * Index-aligned with emocionesDiario: emotion position i uses coloresDiario[i] for its text,
     * its dropdown background and the screen border, so the emotion array must not be longer than
     * this one.
     */
    private final String[] coloresDiario = {"#FFFFFF", "#ffde59", "#7ed957", "#ff66c4", "#ff3131", "#8c52ff", "#004aad"};
    /**
     * Main-looper handler used only to delay location searches; removing all its callbacks cancels
     * the pending search.
     */
    private Handler handlerBusqueda = new Handler(Looper.getMainLooper());

    /**
     * Same instance as AmigosSeleccionadosAdapter's list; the friends dialog and the adapter's
     * remove button both edit it, and publicar turns it into visible_to.
     */
    private List<RemoteUser> amigosSeleccionados = new ArrayList<>();

    /**
     * Registered in configurarSelectores during onCreate, because the Activity Result API needs
     * registration before the activity starts; cardAnadirMedia launches it.
     */
    private ActivityResultLauncher<String[]> selectorMedia;

    /**
     * Backs the first location adapter; buscarEnNominatim installs a new adapter with its results
     * instead of filling this list.
     */
    private List<String> listaSugerencias = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_camara);

        // Plan values and emotion labels are read first because the spinner setup and the media
        // limit checks use them.
        emocionesDiario = getResources().getStringArray(R.array.emociones_diario);
        esPremium = PremiumLimits.esPremium(this);
        MAX_BYTES = PremiumLimits.getMaxBytesPost(this);

        // Must run before every configurar method, since they use the view fields; several of them
        // null-check the views they treat as optional.
        inicializarVistas();
        configurarSelectores();
        configurarSpinners();
        configurarBotones();
        configurarNavegacion();
        configurarAutocompletado();
        configurarRecyclerViewAmigos();
        configurarRecyclerViewMedia();

        // Installs the description length filter and the suggestion chips; finalizarPublicacion
        // runs configurarHashtags again after clearing the chips.
        configurarLimiteCaracteres();
        configurarHashtags();
    }

    /**
     * Only looks up views; spinnerPrivacidad, llSeccionAmigos, rvMultimedia and others are
     * null-checked where they are used.
     */
    private void inicializarVistas() {
        etTitulo         = findViewById(R.id.etTitulo);
        etDescripcion    = findViewById(R.id.etDescripcion);
        tvContadorCaracteres = findViewById(R.id.tv_contador_caracteres);
        spinnerTema      = findViewById(R.id.spinnerTema);
        spinnerEmocion   = findViewById(R.id.spinnerEmocion);
        spinnerPrivacidad = findViewById(R.id.spinnerPrivacidad);
        btnPublicar      = findViewById(R.id.btnPublicar);
        cardAnadirMedia  = findViewById(R.id.cardAnadirMedia);
        btnSeleccionarAmigos   = findViewById(R.id.btnSeleccionarAmigos);
        etUbicacion            = findViewById(R.id.etUbicacion);
        llSeccionAmigos        = findViewById(R.id.llSeccionAmigos);
        rvAmigosSeleccionados  = findViewById(R.id.rvAmigosSeleccionados);
        rvMultimedia           = findViewById(R.id.rvMultimedia);
    }

    /**
     * Counts are kept per account: both keys end with the stored email, so users on one device
     * have separate counters. When the stored date is not today, the count restarts at 0 and
     * today's date is written.
     */
    private void configurarLimiteCaracteres() {
        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String correo = prefs.getString("correo_usuario", "");
        String keyFecha = "fecha_caracteres_" + correo;
        String keyChars = "caracteres_hoy_"    + correo;

        // Leer fecha y contador del dia
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String fechaGuardada = prefs.getString(keyFecha, "");
        // Dates are compared as yyyy-MM-dd strings; any other stored date, or none, resets the
        // counter.
        if (!hoy.equals(fechaGuardada)) {
            caracteresUsadosHoy = 0;
            prefs.edit().putString(keyFecha, hoy).putInt(keyChars, 0).apply();
        } else {
            caracteresUsadosHoy = prefs.getInt(keyChars, 0);
        }

        // The filter caps this description at what is left for today, computed only once here.
        // Example: 24 000 used earlier gives a cap of 1 000; 25 000 or more gives 0, so nothing
        // can be typed.
        int disponibles = Math.max(0, MAX_CARACTERES_DIARIOS - caracteresUsadosHoy);
        etDescripcion.setFilters(new InputFilter[]{new InputFilter.LengthFilter(disponibles)});
        // Shows the stored count before any typing, so the label is right from the start.
        actualizarUIContador(0);

        etDescripcion.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Thresholds: (int)(25000 * 0.80) = 20000. With 19 500 used earlier, typing 500
                // characters reaches 20 000 and shows the long warning once. Reaching 25 000 shows
                // the short toast, which repeats on every later change while the total stays
                // there.
                int escritos = s.length();
                actualizarUIContador(escritos);

                int total = caracteresUsadosHoy + escritos;
                if (total >= MAX_CARACTERES_DIARIOS) {
                    Toast.makeText(CamaraActivity.this,
                            "Has alcanzado el límite diario de 25.000 caracteres.", Toast.LENGTH_SHORT).show();
                } else if (total >= (int)(MAX_CARACTERES_DIARIOS * 0.80) && !aviso80Mostrado) {
                    Toast.makeText(CamaraActivity.this,
                            "¡Aviso! Te queda menos del 20% de caracteres por hoy.", Toast.LENGTH_LONG).show();
                    aviso80Mostrado = true;
                }
            }
        });
    }

    /**
     * Same thresholds as the watcher: red at 25 000 or more, orange from 20 000, grey below.
     * Returns quietly when the layout has no counter view.
     */
    private void actualizarUIContador(int escritos) {
        if (tvContadorCaracteres == null) return;
        int total = caracteresUsadosHoy + escritos;
        tvContadorCaracteres.setText(total + " / " + MAX_CARACTERES_DIARIOS + " caracteres hoy");
        if (total >= MAX_CARACTERES_DIARIOS) {
            tvContadorCaracteres.setTextColor(Color.parseColor("#EF5350")); // rojo
        } else if (total >= (int)(MAX_CARACTERES_DIARIOS * 0.80)) {
            tvContadorCaracteres.setTextColor(Color.parseColor("#FFA726")); // naranja
        } else {
            tvContadorCaracteres.setTextColor(Color.parseColor("#90A4AE")); // gris normal
        }
    }

    /**
     * For each picked document, a MIME type starting with "video" takes the video path; anything
     * else, including an unknown type, takes the image path.
     */
    private void configurarSelectores() {
        // El selector acepta multiples imagenes Y videos a la vez
        selectorMedia = registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments(),
                uris -> {
                    if (uris == null || uris.isEmpty()) return;
                    for (Uri uri : uris) {
                        String mime = getContentResolver().getType(uri);
                        boolean esVideo = mime != null && mime.startsWith("video");
                        if (esVideo) {
                            // A false return means a limit dialog was shown. The loop stops, so
                            // later files are not tried, but items already added in this batch
                            // stay.
                            if (!procesarVideo(uri)) break; // limite superado
                        } else {
                            if (!procesarImagen(uri)) break;
                        }
                    }
                    // The list view and the size label are refreshed once, after the whole batch.
                    mediaAdapter.notifyDataSetChanged();
                    actualizarContadorMedia();
                });
    }

    // Comprime imagen a max 5 MB
    private boolean procesarImagen(Uri uri) {
        // Checks run before any decoding: first the Free daily photo quota, then the post size,
        // where every image counts a flat 5 MB. Any exception while decoding or encoding shows a
        // toast and still returns true, so the batch goes on to the next file.
        try {
            // 1) Limite diario de fotos (plan Free)
            if (!esPremium) {
                int yaSubidasHoy  = PremiumLimits.getFotosSubidasHoy(this);
                int limFotos      = RecompensasLogros.getLimiteFotosDia(this);
                // Counts photos uploaded earlier today, photos already in this post, and this one.
                // Example: limit 5, 3 uploaded today and 1 in the list gives 5, which is allowed;
                // the next image would give 6 and opens the dialog.
                int totalTrasSubir = yaSubidasHoy + contarFotosActuales() + 1;
                if (totalTrasSubir > limFotos) {
                    mostrarDialogoPlanMejora();
                    return false;
                }
            }

            // 2) Limite de tamaño por publicación
            long estimadoBytesPost = 5L * 1024 * 1024; // 5 MB por imagen
            // Example with the default 200 MB and only images: the 40th image brings the total to
            // exactly 200 MB and passes; the 41st would need 205 MB and is refused.
            if (tamanoTotalActual() + estimadoBytesPost > MAX_BYTES) {
                mostrarDialogoPlanMejora();
                return false;
            }

            // 3) Cargar y comprimir la imagen
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            // ARGB_8888 decodes at full colour; AppUtils.bitmapToBase64Max5MB does the
            // compression.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                bitmap = android.graphics.BitmapFactory.decodeStream(is, null, opts);
            }

            String b64 = AppUtils.bitmapToBase64Max5MB(bitmap);
            // Only the Base64 string is kept, so the bitmap is freed at once. If decodeStream
            // returned null, the failure ends in the catch block by this call at the latest.
            bitmap.recycle();

            // The Uri is stored with the data; images preview from the Base64, while videos use
            // the Uri for their first frame and for playback.
            listaMedia.add(new MediaItem(MediaItem.TIPO_IMAGEN, b64, uri));
            snack("Imagen añadida (5 MB de cuota)");
        } catch (Exception e) {
            Toast.makeText(this, "Error al cargar imagen", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Checks the size reported by the provider before reading. If that size is unknown,
     * obtenerTamano gives 0, so the bytes actually read are checked against the limit again. The
     * file is read into memory and Base64-encoded, which is about 4/3 of its size.
     */
    private boolean procesarVideo(Uri uri) {
        try {
            // Comprobar tamaño ANTES de cargar ningún bloque en memoria
            long fileSize = obtenerTamano(uri);
            // Example: with 150 MB already used and a reported 60 MB video, 210 MB is over the
            // default 200 MB, so nothing is read.
            if (tamanoTotalActual() + fileSize > MAX_BYTES) {
                mostrarDialogoPlanMejora();
                return false;
            }

            // Reads in 8 KB blocks into memory; baos.size() is the byte count read so far.
            byte[] buffer = new byte[8192];
            int n;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The list does not change while the file is read, so its size is summed once.
            long yaOcupado = tamanoTotalActual();
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                // Reading stops once the bytes read pass the limit, whatever size was reported.
                while ((n = is.read(buffer)) != -1 && yaOcupado + baos.size() <= MAX_BYTES)
                    baos.write(buffer, 0, n);
            }
            // The loop checks the limit before writing each block, so it can end up to one block
            // past the limit; any file larger than its reported size is caught here, and nothing
            // is added.
            if (yaOcupado + baos.size() > MAX_BYTES) {
                mostrarDialogoPlanMejora();
                return false;
            }
            // Example: a 3 MB video becomes about 4 MB of Base64 text, which getSizeBytes later
            // counts back as about 3 MB.
            String b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);
            listaMedia.add(new MediaItem(MediaItem.TIPO_VIDEO, b64, uri));
            // The size shown is the raw bytes read, in MB with one decimal; the decimal separator
            // follows the device locale.
            snack(String.format(Locale.getDefault(), "Vídeo de %.1f MB añadido", baos.size() / (1024.0*1024)));
        } catch (Exception e) {
            Toast.makeText(this, "Error al cargar vídeo", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Reads OpenableColumns.SIZE from the first row the provider returns. A null or empty cursor,
     * or any exception, gives 0, and procesarVideo then relies on its byte count instead.
     */
    private long obtenerTamano(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                return cursor.getLong(idx);
            }
        } catch (Exception ignored) {}
        return 0;
    }

    // Devuelve el total de bytes ocupados por todo el contenido multimedia actual
    private long tamanoTotalActual() {
        // Sum of getSizeBytes, so each image weighs a flat 5 MB and each video its Base64-based
        // estimate.
        long total = 0;
        for (MediaItem m : listaMedia) total += m.getSizeBytes();
        return total;
    }

    // Cuenta cuántas fotos hay actualmente en la lista de multimedia
    private int contarFotosActuales() {
        // Counts only TIPO_IMAGEN items; used for the daily photo quota both before adding and
        // after publishing.
        int n = 0;
        for (MediaItem item : listaMedia) {
            if (MediaItem.TIPO_IMAGEN.equals(item.tipo)) n++;
        }
        return n;
    }

    /**
     * The message text is fixed; the positive button opens PremiumActivity.
     */
    private void mostrarDialogoLimiteEtiquetas() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Etiquetas limitadas")
                .setMessage("Plan Free: puedes etiquetar como máximo a 3 personas por publicación.\n\n" +
                        "Hazte Premium para etiquetar sin límite.")
                .setNegativeButton("Entendido", null)
                .setPositiveButton("Hazte Premium", (d, w) ->
                        startActivity(new Intent(this, PremiumActivity.class)))
                .show();
    }

    /**
     * Premium users get a size-only message with no upgrade button. For Free users the quota is
     * read again; the title says the photos are used up only when today's uploads already reach
     * the limit, and the last sentence depends on whether MIS_LOGROS is available.
     */
    private void mostrarDialogoPlanMejora() {
        String titulo;
        String mensaje;
        if (esPremium) {
            titulo  = "Límite por publicación";
            mensaje = "Has alcanzado el límite de 200 MB por publicación.";
        } else {
            int subidasHoy = PremiumLimits.getFotosSubidasHoy(this);
            int limFotos   = RecompensasLogros.getLimiteFotosDia(this);
            mensaje = "Plan Free:\n" +
                    "• Máximo " + limFotos + " fotos al día (subidas hoy: " + subidasHoy + ")\n" +
                    "• Máximo 15 MB por publicación\n\n" +
                    (FasesLanzamiento.disponible(FasesLanzamiento.Seccion.MIS_LOGROS)
                        ? "Desbloquea logros para aumentar tu límite o hazte Premium para fotos ilimitadas."
                        : "Hazte Premium para subir fotos sin límite.");
            titulo  = subidasHoy >= limFotos ? "Has agotado tus fotos de hoy" : "Límite del plan Free";
        }
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton("Entendido", null);
        if (!esPremium) {
            b.setPositiveButton("Hazte Premium", (d, w) ->
                    startActivity(new Intent(this, PremiumActivity.class)));
        }
        b.show();
    }

    /**
     * Looks the label up on each call and hides both the label and the list when there is no
     * media. Example: two images and one 3.2 MB video with the default limit give "2 fotos, 1
     * vídeo — 13.2 MB / 200 MB".
     */
    private void actualizarContadorMedia() {
        TextView tvContador = findViewById(R.id.tv_contador_media);
        if (tvContador == null) return;

        int imgs = 0, vids = 0;
        for (MediaItem item : listaMedia) {
            // Any item that is not an image is counted as a video.
            if (MediaItem.TIPO_IMAGEN.equals(item.tipo)) imgs++;
            else vids++;
        }

        String textoMb = String.format(Locale.getDefault(), "%.1f", tamanoTotalActual() / (1024.0*1024));
        // Integer division, so a limit that is not a whole number of MB is rounded down.
        long maxMb = MAX_BYTES / (1024L * 1024);
        String texto = imgs + " foto" + (imgs != 1 ? "s" : "")
                + (vids > 0 ? ", " + vids + " vídeo" + (vids == 1 ? "" : "s") : "")
                + " — " + textoMb + " MB / " + maxMb + " MB";

        tvContador.setText(texto);
        boolean hayMedia = !listaMedia.isEmpty();
        tvContador.setVisibility(hayMedia ? View.VISIBLE : View.GONE);
        if (rvMultimedia != null) rvMultimedia.setVisibility(hayMedia ? View.VISIBLE : View.GONE);
    }

    /**
     * The adapter wraps listaMedia itself, not a copy, so callers only notify it after changing
     * the list. The selector callback uses mediaAdapter directly, so it must exist before the user
     * picks anything.
     */
    private void configurarRecyclerViewMedia() {
        if (rvMultimedia == null) return;
        mediaAdapter = new MediaAdapter(listaMedia);
        rvMultimedia.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvMultimedia.setAdapter(mediaAdapter);
    }

    // ADAPTER PARA LA MULTIMEDIA
    public static class MediaItem {
        /**
         * Holds one attached file: its type tag, its full content as Base64 text and the Uri it
         * came from. Type tags are compared with equals everywhere in this class.
         */
        public static final String TIPO_IMAGEN = "imagen";
        public static final String TIPO_VIDEO  = "video";

        public final String tipo;
        public final String base64;
        public final Uri uriOriginal;

        public MediaItem(String tipo, String base64, Uri uri) {
            this.tipo = tipo;
            this.base64 = base64;
            this.uriOriginal = uri;
        }

        // Para las imagenes, lo suyo es contar 5MB.
        public long getSizeBytes() {
            // Images report a flat 5 MB, the same estimate procesarImagen checks. Example: a video
            // whose Base64 text has 4 000 000 characters reports 3 000 000 bytes.
            if (MediaItem.TIPO_IMAGEN.equals(tipo)) {
                return 5L * 1024 * 1024; // 5 MB
            }
            // Videos: tamaño real aproximado a partir de la longitud en Base64
            return base64 != null ? (long)(base64.length() * 0.75) : 0;
        }
    }

    /**
     * Created in configurarRecyclerViewMedia; code that changes listaMedia later notifies it.
     */
    private MediaAdapter mediaAdapter;

    /**
     * Shows one preview per item in listaMedia, each with a delete button. Images are decoded from
     * the stored Base64. Videos show a placeholder until their first frame loads, and a tap opens
     * them in an external player.
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.VH> {
        private final List<MediaItem> lista;

        MediaAdapter(List<MediaItem> lista) { this.lista = lista; }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_media_preview, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Bind also runs for recycled holders, so the overlay, the image and both click
            // listeners are set on every bind.
            MediaItem item = lista.get(position);

            if (MediaItem.TIPO_IMAGEN.equals(item.tipo)) {
                // Mostrar imagenes desde Base64
                try {
                    // If decoding fails, the placeholder is shown instead.
                    byte[] decoded = android.util.Base64.decode(item.base64, android.util.Base64.DEFAULT);
                    Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    holder.ivPreview.setImageBitmap(bmp);
                } catch (Exception e) {
                    holder.ivPreview.setImageResource(R.drawable.placeholder_post);
                }
                if (holder.ivPlayOverlay != null) holder.ivPlayOverlay.setVisibility(View.GONE);
                // A holder recycled from a video must not keep that video's click.
                holder.ivPreview.setOnClickListener(null);
            } else {
                // videos
                holder.ivPreview.setImageResource(R.drawable.placeholder_post);
                // The placeholder is set first, so a recycled holder does not keep the previous
                // item's picture while the frame loads.
                if (holder.ivPlayOverlay != null) holder.ivPlayOverlay.setVisibility(View.VISIBLE);

                // Mostrar primer frame
                new Thread(() -> {
                    // The first frame is taken off the main thread and set on the UI thread, only
                    // if the holder still shows this item. The retriever is always released.
                    android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(CamaraActivity.this, item.uriOriginal);
                        Bitmap frame = retriever.getFrameAtTime(0);
                        if (frame != null) {
                            runOnUiThread(() -> {
                                int p = holder.getAdapterPosition();
                                if (p != RecyclerView.NO_POSITION && lista.get(p) == item) holder.ivPreview.setImageBitmap(frame);
                            });
                        }
                    } catch (Exception ignored) {
                    } finally {
                        try { retriever.release(); } catch (Exception ignored) {}
                    }
                }).start();

                // Click para reproducir
                holder.ivPreview.setOnClickListener(v -> {
                    // FLAG_GRANT_READ_URI_PERMISSION passes this activity's read access to the
                    // content Uri on to the player app.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(item.uriOriginal, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                });
            }

            // Eliminar
            holder.ivEliminar.setOnClickListener(v -> {
                // The position is read at click time because earlier removals shift the items.
                // After removal the following rows are rebound and the size label is updated.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    lista.remove(pos);
                    notifyItemRemoved(pos);
                    notifyItemRangeChanged(pos, lista.size());
                    actualizarContadorMedia();
                }
            });
        }

        @Override public int getItemCount() { return lista.size(); }

        class VH extends RecyclerView.ViewHolder {
            ImageView ivPreview, ivPlayOverlay, ivEliminar;
            VH(View v) {
                super(v);
                ivPreview     = v.findViewById(R.id.iv_media_preview);
                ivPlayOverlay = v.findViewById(R.id.iv_media_play_overlay);
                ivEliminar    = v.findViewById(R.id.iv_media_eliminar);
            }
        }
    }

    /**
     * Perceived brightness with weights 0.299, 0.587 and 0.114 on 0–255 channels; below 0.5 counts
     * as dark. Example: "#004aad" gives (0 + 43.4 + 19.7) / 255 ≈ 0.25, dark, so white text;
     * "#ffde59" gives about 0.85, light, so black text. Null, empty or unparsable input counts as
     * light.
     */
    public static boolean esColorOscuro(String hexColor) {
        if (hexColor == null || hexColor.isEmpty()) return false;
        try {
            int color = Color.parseColor(hexColor);
            int r = Color.red(color); int g = Color.green(color); int b = Color.blue(color);
            return ((0.299 * r + 0.587 * g + 0.114 * b) / 255) < 0.5;
        } catch (Exception e) { return false; }
    }

    private void configurarSpinners() {
        // The category labels come from R.array.array_emociones, while publicar maps the chosen
        // position into FiltroPublicacionesPanel.CATEGORIAS, so both arrays must share order and
        // length.
        String[] categorias = getResources().getStringArray(R.array.array_emociones);
        ArrayAdapter<String> adapterTema = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, categorias);
        adapterTema.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTema.setAdapter(adapterTema);

        ArrayAdapter<String> adapterEmocion = new ArrayAdapter<String>(this,
                R.layout.item_spinner_emocion, emocionesDiario) {

            // In the closed spinner, white uses the theme's main text colour and every other
            // colour uses PerfilActivity.getDarkerColor of its hex value.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                String hex = coloresDiario[position];
                tv.setTextColor(hex.equalsIgnoreCase("#FFFFFF")
                        ? getResources().getColor(R.color.texto_principal, getTheme())
                        : PerfilActivity.getDarkerColor(hex));
                return view;
            }

            // Each dropdown row is inflated anew without reusing convertView. Its background is
            // the emotion colour, and esColorOscuro picks black or white text.
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_emocion, parent, false);
                TextView tv = (TextView) view;
                tv.setTextSize(18); tv.setPadding(40, 40, 40, 40);
                String hex = coloresDiario[position];
                tv.setBackgroundColor(Color.parseColor(hex));
                tv.setTextColor(esColorOscuro(hex) ? Color.WHITE : Color.BLACK);
                tv.setText(getItem(position));
                return view;
            }
        };
        spinnerEmocion.setAdapter(adapterEmocion);

        spinnerEmocion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Picking an emotion restyles the frame with that emotion's colour.
                cambiarColorPantalla(coloresDiario[pos]);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        if (spinnerPrivacidad != null) {
            // PrivacidadPublicacion.opciones supplies the labels; publicar later turns the chosen
            // position into an API value with PrivacidadPublicacion.valor.
            String[] opcionesPrivacidad = PrivacidadPublicacion.opciones(this, true);
            ArrayAdapter<String> adapterPrivacidad = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, opcionesPrivacidad);
            adapterPrivacidad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPrivacidad.setAdapter(adapterPrivacidad);
            spinnerPrivacidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                    // Only the custom option shows the friends section. Switching away hides it
                    // but keeps amigosSeleccionados; publicar sends visible_to only when the value
                    // is "custom".
                    if (llSeccionAmigos != null)
                        llSeccionAmigos.setVisibility(pos == PrivacidadPublicacion.POS_PERSONALIZADO ? View.VISIBLE : View.GONE);
                }
                @Override public void onNothingSelected(AdapterView<?> p) {}
            });
        }
    }

    private void configurarRecyclerViewAmigos() {
        if (rvAmigosSeleccionados == null) return;
        // A vertical list over amigosSeleccionados itself; it is skipped when the layout has no
        // such list.
        adapterAmigos = new AmigosSeleccionadosAdapter(amigosSeleccionados);
        rvAmigosSeleccionados.setLayoutManager(new LinearLayoutManager(this));
        rvAmigosSeleccionados.setAdapter(adapterAmigos);
    }

    private void configurarBotones() {
        if (cardAnadirMedia != null) {
            // Acepta imagenes y videos
            cardAnadirMedia.setOnClickListener(v ->
                    selectorMedia.launch(new String[]{"image/*", "video/*"}));
        }
        btnPublicar.setOnClickListener(v -> publicar());
        if (btnSeleccionarAmigos != null)
            btnSeleccionarAmigos.setOnClickListener(v -> mostrarDialogoSeleccionAmigos());
    }

    private void mostrarDialogoSeleccionAmigos() {
        // Carga los amigos desde el backend
        Toast.makeText(this, "Cargando amigos…", Toast.LENGTH_SHORT).show();
        // Each opening fetches the friend list again. An unsuccessful response or an empty body is
        // treated like having no friends; only a network failure shows the connection message.
        ApiClient.getApi(this).amigoList().enqueue(new Callback<List<RemoteUser>>() {
            @Override
            public void onResponse(Call<List<RemoteUser>> call, Response<List<RemoteUser>> resp) {
                List<RemoteUser> todosLosAmigos =
                        (resp.isSuccessful() && resp.body() != null) ? resp.body() : new ArrayList<>();
                if (todosLosAmigos.isEmpty()) {
                    Toast.makeText(CamaraActivity.this, getString(R.string.no_tienes_amigos),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                mostrarDialogoAmigos(todosLosAmigos);
            }
            @Override
            public void onFailure(Call<List<RemoteUser>> call, Throwable t) {
                Toast.makeText(CamaraActivity.this, "Sin conexión. No se pudieron cargar tus amigos.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Pre-ticks friends already chosen, matched by id. Each tick changes amigosSeleccionados at
     * once, and closing the dialog in any way (accept, cancel, back) refreshes the list on screen.
     */
    private void mostrarDialogoAmigos(List<RemoteUser> todosLosAmigos) {
        String[] nombres = new String[todosLosAmigos.size()];
        boolean[] seleccionados = new boolean[todosLosAmigos.size()];

        for (int i = 0; i < todosLosAmigos.size(); i++) {
            RemoteUser a = todosLosAmigos.get(i);
            nombres[i] = a.nombreCompleto();
            for (RemoteUser sel : amigosSeleccionados) {
                // Matching is by id, so friends chosen in an earlier opening stay ticked.
                if (sel.id == a.id) { seleccionados[i] = true; break; }
            }
        }

        // Plan Free: etiquetas limitadas; Premium: ilimitadas
        final int maxEtiquetas = PremiumLimits.getMaxEtiquetas(this);
        // Free users are capped at maxEtiquetas, counted over everyone already selected, including
        // friends kept from earlier openings; Premium skips the check.
        final boolean limita = !esPremium;

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.seleccionar_amigos_ver_publicacion)
                .setMultiChoiceItems(nombres, seleccionados, (d, which, isChecked) -> {
                    if (isChecked) {
                        // Example: with a cap of 3 and three friends ticked, a fourth tick is
                        // undone in both the list view and seleccionados before the limit dialog
                        // opens, so nothing is added.
                        if (limita && amigosSeleccionados.size() >= maxEtiquetas) {
                            ((AlertDialog) d).getListView().setItemChecked(which, false);
                            seleccionados[which] = false;
                            mostrarDialogoLimiteEtiquetas();
                            return;
                        }
                        amigosSeleccionados.add(todosLosAmigos.get(which));
                    } else {
                        // Removal by id also drops a friend kept from an earlier opening.
                        amigosSeleccionados.removeIf(u -> u.id == todosLosAmigos.get(which).id);
                    }
                })
                .setPositiveButton(R.string.aceptar, (d, id) -> {
                    if (adapterAmigos != null) adapterAmigos.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.cancelar, null)
                .setOnDismissListener(d -> {
                    if (adapterAmigos != null) adapterAmigos.notifyDataSetChanged();
                })
                .create();
        dialog.show();
    }

    /**
     * Validations run in order and each one returns early. Only images are sent, all of them in
     * images, and the first also becomes urlfoto. Title, description and hashtags are combined and then cut to 200
     * characters, so trailing hashtags are the first to be lost.
     */
    private void publicar() {
        String titulo      = etTitulo.getText().toString().trim();
        // descBase has no hashtags; after a successful post, its length is what is added to the
        // daily character count.
        String descBase    = etDescripcion.getText().toString().trim();
        // El contenido final incorpora los hashtags seleccionados tras la descripción
        String descripcion = hashtagsSeleccionados.isEmpty()
                ? descBase
                : (descBase.isEmpty() ? String.join(" ", hashtagsSeleccionados)
                                      : descBase + " " + String.join(" ", hashtagsSeleccionados));
        // Claves en español por posición: las etiquetas de los spinners cambian con el idioma
        String categoria   = com.melsavio.memories.utils.FiltroPublicacionesPanel.CATEGORIAS[spinnerTema.getSelectedItemPosition()];
        // Position 0 is the placeholder, so emotion position i maps to EMOCIONES[i - 1]; for
        // example, position 2 sends EMOCIONES[1]. Position 0 gives an empty string, but the check
        // below rejects it.
        String emocion     = spinnerEmocion.getSelectedItemPosition() > 0
                ? com.melsavio.memories.utils.FiltroPublicacionesPanel.EMOCIONES[spinnerEmocion.getSelectedItemPosition() - 1] : "";
        // Validacion editTitulo
        if (titulo.isEmpty()) {
            etTitulo.setError("Escribe un título");
            etTitulo.requestFocus();
            return;
        }

        // Validacion emocion: la primera opción no es válida
        if (spinnerEmocion.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Por favor, selecciona una emoción válida.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validacion multimedia: al menos una imagen o vídeo
        if (listaMedia.isEmpty()) {
            Toast.makeText(this, "Añade al menos una imagen o vídeo", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validacion privacidad
        if (spinnerPrivacidad != null && spinnerPrivacidad.getSelectedItemPosition() == PrivacidadPublicacion.POS_PERSONALIZADO
                && amigosSeleccionados.isEmpty()) {
            Toast.makeText(this, getString(R.string.selecciona_al_menos_un_amigo), Toast.LENGTH_SHORT).show();
            return;
        }

        // Limite diario de publicaciones (plan Free)
        if (!esPremium) {
            // Applies to Free users only: the limit comes from RecompensasLogros and today's count
            // from PremiumLimits. Reaching the limit shows a dialog whose text and negative button
            // depend on MIS_LOGROS, and nothing is sent.
            int limPosts = RecompensasLogros.getLimitePostsHoy(this);
            int hoyPosts = PremiumLimits.getPostsPublicadosHoy(this);
            if (hoyPosts >= limPosts) {
                boolean conLogros = FasesLanzamiento.disponible(FasesLanzamiento.Seccion.MIS_LOGROS);
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.limite_posts_titulo))
                        .setMessage(getString(conLogros
                                        ? R.string.limite_posts_msg
                                        : R.string.limite_posts_msg_sin_logros,
                                limPosts))
                        .setNegativeButton(getString(conLogros
                                        ? R.string.limite_ver_logros
                                        : R.string.fase_entendido),
                                null)
                        .setPositiveButton(getString(R.string.limite_hazte_premium),
                                (d, w) -> startActivity(new Intent(this, PremiumActivity.class)))
                        .show();
                return;
            }
        }

        // The email read now is reused in the success callback to build the character-count key
        // that configurarLimiteCaracteres reads.
        String correo = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE).getString("correo_usuario", "");
        // -1 means no community; any other id makes the post public and links it to that community
        // after creation.
        long comunidadId  = getIntent().getLongExtra("comunidad_id", -1);

        // Solo se envían imágenes; la primera es además la foto principal
        List<String> imagenesApi = new ArrayList<>();
        for (MediaItem m : listaMedia) {
            // Whitespace is removed so each data URI is one unbroken string before the JPEG
            // data-URI prefix is added.
            if (m.base64 != null && !m.base64.isEmpty() && MediaItem.TIPO_IMAGEN.equals(m.tipo)) {
                imagenesApi.add("data:image/jpeg;base64," + m.base64.replaceAll("\\s", ""));
            }
        }
        // A post with only videos passes the earlier media check but stops here.
        if (imagenesApi.isEmpty()) {
            Toast.makeText(this, "Añade al menos una imagen (los vídeos no se publican aún)",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Título y descripción combinados, recortados a 200 caracteres
        String contenido = AppUtils.combinarContenido(titulo, descripcion);
        // Example: a 230-character result keeps its first 200 characters.
        if (contenido.length() > 200) contenido = contenido.substring(0, 200);
        CrearPublicacionRequest req = new CrearPublicacionRequest();
        req.contenido = contenido;
        // Desde un día vacío del calendario llega "fecha_preset" (yyyy-MM-dd); si no, hoy
        String fechaPreset = getIntent().getStringExtra("fecha_preset");
        // Locale.ROOT gives a fixed yyyy-MM-dd format with plain digits whatever the device
        // language.
        req.fecha     = fechaPreset != null ? fechaPreset : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        req.emocion   = apiEnum(emocion);
        req.categoria = categoriaApi(categoria);
        req.urlfoto   = imagenesApi.get(0);
        req.images    = imagenesApi;
        if (comunidadId != -1) {
            // En una comunidad la publicación es pública
            req.visibility = "public";
        } else {
            // Without a privacy spinner, position 0 is used.
            req.visibility = PrivacidadPublicacion.valor(
                    spinnerPrivacidad != null ? spinnerPrivacidad.getSelectedItemPosition() : 0);
        }

        if ("custom".equals(req.visibility) && !amigosSeleccionados.isEmpty()) {
            List<Integer> visibleTo = new ArrayList<>();
            // Ids of 0 or below are dropped; if none remain, visible_to is left unset.
            for (RemoteUser a : amigosSeleccionados) if (a.id > 0) visibleTo.add(a.id);
            if (!visibleTo.isEmpty()) req.visible_to = visibleTo;
        }

        Toast.makeText(this, "Publicando…", Toast.LENGTH_SHORT).show();
        ApiClient.getApi(this).publicacionCreate(req).enqueue(new Callback<Publicacion>() {
            @Override
            public void onResponse(Call<Publicacion> call, Response<Publicacion> resp) {
                // The bookkeeping runs before finalizarPublicacion clears listaMedia, because
                // contarFotosActuales must still see this post's images.
                if (resp.isSuccessful()) {
                    // La descripción publicada se suma a los caracteres de hoy que lee configurarLimiteCaracteres
                    getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE).edit()
                            .putInt("caracteres_hoy_" + correo, caracteresUsadosHoy + descBase.length()).apply();
                    // Contabilizar publicación propia en el contador diario (Free)
                    if (!esPremium) {
                        // Adds every image in the post to the photo count; videos are not counted
                        // as photos.
                        PremiumLimits.incrementarFotosSubidasHoy(CamaraActivity.this, contarFotosActuales());
                        PremiumLimits.incrementarPostsPublicadosHoy(CamaraActivity.this);
                    }
                    // With a null body the community link is skipped, and the screen closes as for
                    // a normal post.
                    if (comunidadId != -1 && resp.body() != null) {
                        enlazarAComunidad((int) comunidadId, resp.body().id);
                    } else {
                        finalizarPublicacion();
                    }
                } else if (resp.code() == 422) {
                    // A 422 response may carry a JSON body whose "message" field replaces the
                    // default text; if parsing fails, the default is kept.
                    String msg = "No se pudo publicar (revisa los datos).";
                    try {
                        if (resp.errorBody() != null) { JSONObject o = new JSONObject(resp.errorBody().string()); if (o.has("message")) msg = o.getString("message"); }
                    } catch (Exception ignored) {}
                    Toast.makeText(CamaraActivity.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    // Other HTTP errors show the status code and keep the form filled, so it can
                    // be sent again.
                    Toast.makeText(CamaraActivity.this, "Error al publicar (" + resp.code() + ")", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<Publicacion> call, Throwable t) {
                Toast.makeText(CamaraActivity.this, "Sin conexión. No se pudo publicar.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // De "Alegría" (texto local) -> "alegria" (valor de la API).
    private String apiEnum(String e) {
        // Lower-cases with Locale.ROOT, replaces the accented vowels á, é, í, ó, ú and ñ with
        // plain letters, then trims. Null gives an empty string.
        if (e == null) return "";
        String s = e.toLowerCase(Locale.ROOT);
        s = s.replace('á','a').replace('é','e').replace('í','i').replace('ó','o').replace('ú','u').replace('ñ','n');
        return s.trim();
    }

    // Categoria local -> categoria de la API.
    private String categoriaApi(String c) {
        // Normalises with apiEnum first, so "Amistad" becomes "amistad" and maps to "amigos"; any
        // unlisted value, including an empty one, maps to "otros".
        switch (apiEnum(c)) {
            case "familia":   return "familia";
            case "amistad": case "amigos": return "amigos";
            case "pareja":    return "pareja";
            case "trabajo":   return "trabajo";
            case "deporte":   return "deporte";
            default:          return "otros";
        }
    }

    // Enlaza la publicacion recien creada a la comunidad.
    private void enlazarAComunidad(int comunidadId, int publicacionId) {
        // Whether the link succeeds or fails, the screen is finished; failures only add a toast,
        // since the post already exists.
        ApiClient.getApi(this).communityAddPost(comunidadId,
                new com.melsavio.memories.data.remote.model.CommunityPostRequest(publicacionId))
                .enqueue(new Callback<ResponseBody>() {
                    @Override public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {
                        if (!r.isSuccessful())
                            Toast.makeText(CamaraActivity.this, "Publicación creada, pero no se pudo asociar a la comunidad.", Toast.LENGTH_SHORT).show();
                        finalizarPublicacion();
                    }
                    @Override public void onFailure(Call<ResponseBody> c, Throwable t) {
                        Toast.makeText(CamaraActivity.this, "Publicación creada, pero no se pudo asociar a la comunidad.", Toast.LENGTH_SHORT).show();
                        finalizarPublicacion();
                    }
                });
    }

    private void finalizarPublicacion() {
        // Clears every input, the media, the friends and the hashtags before leaving the screen.
        Toast.makeText(this, "¡Publicación creada!", Toast.LENGTH_SHORT).show();

        etTitulo.setText("");
        etDescripcion.setText("");
        etUbicacion.setText("");
        spinnerEmocion.setSelection(0);
        spinnerTema.setSelection(0);
        if (spinnerPrivacidad != null) spinnerPrivacidad.setSelection(0);

        listaMedia.clear();
        if (mediaAdapter != null) mediaAdapter.notifyDataSetChanged();
        actualizarContadorMedia();

        amigosSeleccionados.clear();
        if (adapterAmigos != null) adapterAmigos.notifyDataSetChanged();

        // Reset hashtags
        hashtagsSeleccionados.clear();
        LinearLayout llPropios = findViewById(R.id.ll_hashtags_propios);
        if (llPropios != null) llPropios.removeAllViews();
        LinearLayout llSugerencias = findViewById(R.id.ll_hashtags);
        // The suggestion chips are removed before configurarHashtags rebuilds them, so they are
        // not doubled; that call also sets the add button's listener again.
        if (llSugerencias != null) {
            llSugerencias.removeAllViews();
            configurarHashtags();
        }

        long comunidadId = getIntent().getLongExtra("comunidad_id", -1);
        // From a community, RESULT_OK goes back to the caller. Otherwise MainActivity is opened
        // with CLEAR_TOP, which brings an existing instance forward and removes the activities
        // above it.
        if (comunidadId != -1) {
            // Publicación en comunidad: se devuelve OK a quien abrió esta pantalla
            setResult(android.app.Activity.RESULT_OK);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The dialog cannot be cancelled, so its only exit is the button, which runs
     * finalizarPublicacion.
     */
    private void mostrarDialogoBienestar(String mensaje) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Aviso")
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton("Entendido", (d, w) -> finalizarPublicacion())
                .show();
    }

    private void configurarNavegacion() {
        ImageView btnBack = findViewById(R.id.btn_back_camara);
        // Back simply finishes the screen; any text and media are discarded.
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());
        ImageView ivConfig = findViewById(R.id.iv_configuracion);
        if (ivConfig != null)
            ivConfig.setOnClickListener(v ->
                    startActivity(new Intent(this, AjustesActivity.class)));
    }

    /**
     * The adapter's threshold is 1, but searches only start from three characters. Each qualifying
     * change cancels the pending search and schedules a new one 500 ms later, with the text
     * captured at that moment. Example: typing "Madrid" quickly sends only the query "Madrid".
     */
    private void configurarAutocompletado() {
        listaSugerencias = new ArrayList<>();
        adapterUbicacion = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, listaSugerencias);
        etUbicacion.setAdapter(adapterUbicacion);
        etUbicacion.setThreshold(1);
        etUbicacion.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 3) {
                    handlerBusqueda.removeCallbacksAndMessages(null);
                    runnableBusqueda = () -> buscarEnNominatim(s.toString());
                    handlerBusqueda.postDelayed(runnableBusqueda, 500);
                }
            }
        });
    }

    /**
     * Runs on a new thread. It asks the public OpenStreetMap Nominatim search for at most five
     * matches of the URL-encoded query, sending a User-Agent header, with 10-second timeouts, and
     * keeps each result's display_name. Any error is only printed.
     */
    private void buscarEnNominatim(String query) {
        new Thread(() -> {
            try {
                String urlStr = "https://nominatim.openstreetmap.org/search?q="
                        + URLEncoder.encode(query, "UTF-8") + "&format=json&limit=5";
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "MemoriesApp");
                conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which does not change how the JSON parses.
                try (Scanner scanner = new Scanner(conn.getInputStream())) {
                    while (scanner.hasNext()) response.append(scanner.nextLine());
                } finally {
                    conn.disconnect();
                }
                JSONArray json = new JSONArray(response.toString());
                List<String> resultados = new ArrayList<>();
                for (int i = 0; i < json.length(); i++)
                    resultados.add(json.getJSONObject(i).getString("display_name"));
                // UI work is posted back to the main thread, and an empty result leaves the
                // previous suggestions in place. The new adapter replaces adapterUbicacion; the
                // dropdown call is posted to the view's queue.
                runOnUiThread(() -> {
                    if (!resultados.isEmpty()) {
                        etUbicacion.setAdapter(new ArrayAdapter<>(this,
                                android.R.layout.simple_dropdown_item_1line, resultados));
                        etUbicacion.post(() -> {
                            etUbicacion.requestFocusFromTouch();
                            etUbicacion.showDropDown();
                        });
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        }).start();
    }

    /**
     * Only the frame's border takes the emotion colour: a transparent rounded drawable with a 6 dp
     * stroke, so a density of 2.0 gives 12 px. White removes the stroke. Root, header and text
     * colours are reset to the theme's neutral colours whatever is chosen.
     */
    private void cambiarColorPantalla(String hexColor) {
        CardView cvFondo = findViewById(R.id.cv_fondo_camara);
        if (cvFondo != null) {
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(cvFondo.getRadius());
            gd.setColor(Color.TRANSPARENT);
            if (!hexColor.equalsIgnoreCase("#FFFFFF")) {
                int grosor = (int) (6 * getResources().getDisplayMetrics().density);
                gd.setStroke(grosor, Color.parseColor(hexColor));
            } else {
                gd.setStroke(0, Color.TRANSPARENT);
            }
            // The drawable goes on the card's first child, and the card's own background and
            // shadow are removed.
            if (cvFondo.getChildCount() > 0) cvFondo.getChildAt(0).setBackground(gd);
            cvFondo.setCardBackgroundColor(Color.TRANSPARENT);
            cvFondo.setCardElevation(0);
        }
        ConstraintLayout root   = findViewById(R.id.cl_root_camara);
        ConstraintLayout header = findViewById(R.id.cl_header);
        int colorFondoNeutro = getResources().getColor(R.color.fondo_principal, getTheme());
        if (root   != null) root.setBackgroundColor(colorFondoNeutro);
        if (header != null) header.setBackgroundColor(colorFondoNeutro);

        int colorTexto = getResources().getColor(R.color.texto_principal, getTheme());
        int colorHint  = getResources().getColor(R.color.texto_secundario, getTheme());
        setTextColorSafe(R.id.tv_titulo_cabecera, colorTexto);
        setTextColorSafe(R.id.tv_label_titulo, colorTexto);
        setTextColorSafe(R.id.tv_label_desc, colorTexto);
        setTextColorSafe(R.id.tv_label_ubi, colorTexto);
        setTextColorSafe(R.id.tv_label_cat, colorTexto);
        setTextColorSafe(R.id.tv_label_emo, colorTexto);
        setTextColorSafe(R.id.tv_label_privacidad, colorTexto);
        setImageColorSafe(R.id.iv_configuracion, colorTexto);
        setImageColorSafe(R.id.iv_bell, colorTexto);
        etTitulo.setTextColor(colorTexto);
        etTitulo.setHintTextColor(colorHint);
        etDescripcion.setTextColor(colorTexto);
        etDescripcion.setHintTextColor(colorHint);
    }

    /**
     * Both helpers skip ids that have no view in the current layout.
     */
    private void setTextColorSafe(int id, int color) {
        TextView tv = findViewById(id); if (tv != null) tv.setTextColor(color);
    }
    private void setImageColorSafe(int id, int color) {
        ImageView iv = findViewById(id); if (iv != null) iv.setColorFilter(color);
    }

    /**
     * Returns early if either chip row is absent. Suggestion chips toggle entries in
     * hashtagsSeleccionados, and typed tags get a removable chip in llPropios.
     */
    private void configurarHashtags() {
        LinearLayout llSugerencias = findViewById(R.id.ll_hashtags);
        LinearLayout llPropios     = findViewById(R.id.ll_hashtags_propios);
        EditText etHashtagNuevo    = findViewById(R.id.et_hashtag_nuevo);
        TextView btnAnadir         = findViewById(R.id.btn_anadir_hashtag);
        if (llSugerencias == null || llPropios == null) return;

        String[] sugerencias = {
            "#recuerdo","#familia","#amistad","#pareja","#viaje",
            "#felicidad","#trabajo","#logro","#naturaleza","#amor",
            "#cumpleaños","#celebración","#nostalgia","#aventura","#hogar",
            "#deporte","#ocio","#gratitud","#crecimiento","#vida"
        };

        // Display density converts the dp sizes of chips into pixels.
        float d = getResources().getDisplayMetrics().density;
        for (String tag : sugerencias) llSugerencias.addView(crearChipSugerencia(tag, d));

        // Boton añadir propio
        if (btnAnadir != null && etHashtagNuevo != null) {
            btnAnadir.setOnClickListener(v -> {
                String texto = etHashtagNuevo.getText().toString().trim();
                if (texto.isEmpty()) return;
                // Example: "viaje" becomes "#viaje", and "#viaje" is kept as it is. A duplicate,
                // including one already picked as a suggestion, just clears the field.
                String etiqueta = texto.startsWith("#") ? texto : "#" + texto;

                if (hashtagsSeleccionados.contains(etiqueta)) {
                    etHashtagNuevo.setText(""); return;
                }

                // Limite segun plan
                int maxHashtags = PremiumLimits.getMaxHashtags(this);
                // The limit is read from PremiumLimits on each tap; the set is only checked
                // against it, not trimmed.
                if (hashtagsSeleccionados.size() >= maxHashtags) {
                    mostrarDialogoLimiteHashtags(); return;
                }

                hashtagsSeleccionados.add(etiqueta);
                llPropios.addView(crearChipPropio(etiqueta, d, llPropios));
                etHashtagNuevo.setText("");

                // Ocultar teclado
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(etHashtagNuevo.getWindowToken(), 0);
            });
        }
    }

    private void mostrarDialogoLimiteHashtags() {
        // Premium users get a message with the maximum only; Free users also get an upgrade
        // button.
        int max = PremiumLimits.getMaxHashtags(this);
        String mensaje;
        if (esPremium) {
            mensaje = "Has alcanzado el máximo de " + max + " hashtags por publicación.";
        } else {
            mensaje = "Plan Free: máximo " + max + " hashtags por publicación.\n\n"
                    + "Hazte Premium para llegar a 10 hashtags.";
        }
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                .setTitle("Límite de hashtags")
                .setMessage(mensaje)
                .setNegativeButton("Entendido", null);
        if (!esPremium) {
            b.setPositiveButton("Hazte Premium", (d, w) ->
                    startActivity(new Intent(this, PremiumActivity.class)));
        }
        b.show();
    }

    // Chip de sugerencia — toggle on/off
    private TextView crearChipSugerencia(String tag, float d) {
        // Selected chips use colorOn; unselected ones use colorOff with a colorBorde outline.
        int colorOn  = Color.parseColor("#018FB8");
        int colorOff = Color.parseColor("#F0F0F0");
        int colorBorde = Color.parseColor("#CCCCCC");

        TextView chip = new TextView(this);
        chip.setText(tag);
        chip.setTextSize(12);
        chip.setPadding((int)(10*d), (int)(5*d), (int)(10*d), (int)(5*d));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int)(3*d), (int)(2*d), (int)(3*d), (int)(2*d));
        chip.setLayoutParams(lp);

        // Estado inicial: no seleccionado
        aplicarEstadoChip(chip, false, colorOn, colorOff, colorBorde, d);

        chip.setOnClickListener(v -> {
            // The chip's state is read from the set rather than kept on the view, so a chip and
            // the set cannot disagree after a tap.
            boolean ahora = !(hashtagsSeleccionados.contains(tag));
            if (ahora) {
                int max = PremiumLimits.getMaxHashtags(this);
                // Selecting past the limit opens the dialog and leaves the chip unselected;
                // deselecting is never limited.
                if (hashtagsSeleccionados.size() >= max) {
                    mostrarDialogoLimiteHashtags(); return;
                }
                hashtagsSeleccionados.add(tag);
            } else {
                hashtagsSeleccionados.remove(tag);
            }
            aplicarEstadoChip(chip, ahora, colorOn, colorOff, colorBorde, d);
        });
        return chip;
    }

    // Chip propio con X para eliminar
    private LinearLayout crearChipPropio(String tag, float d, LinearLayout llPropios) {
        // The whole row, not only the ×, is clickable; a tap removes the tag from the set and its
        // chip from llPropios.
        int colorOn = Color.parseColor("#018FB8");

        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams filaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filaLp.setMargins((int)(3*d), (int)(2*d), (int)(3*d), (int)(2*d));
        fila.setLayoutParams(filaLp);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius((int)(20*d));
        gd.setColor(colorOn);
        fila.setBackground(gd);
        fila.setPadding((int)(10*d), (int)(5*d), (int)(8*d), (int)(5*d));

        TextView tvTag = new TextView(this);
        tvTag.setText(tag);
        tvTag.setTextSize(12);
        tvTag.setTextColor(Color.WHITE);
        fila.addView(tvTag);

        TextView tvX = new TextView(this);
        tvX.setText("  ×");
        tvX.setTextSize(13);
        tvX.setTextColor(Color.parseColor("#CCFFFFFF"));
        fila.addView(tvX);

        fila.setOnClickListener(v -> {
            hashtagsSeleccionados.remove(tag);
            llPropios.removeView(fila);
        });
        return fila;
    }

    private void aplicarEstadoChip(TextView chip, boolean seleccionado,
                                   int colorOn, int colorOff, int colorBorde, float d) {
        // A new drawable is built on every state change: selected chips are filled with no border
        // and white text, unselected ones light grey with a 1 dp grey border and dark text.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius((int)(20*d));
        if (seleccionado) {
            gd.setColor(colorOn);
            gd.setStroke(0, Color.TRANSPARENT);
            chip.setTextColor(Color.WHITE);
        } else {
            gd.setColor(colorOff);
            gd.setStroke((int)(1*d), colorBorde);
            chip.setTextColor(Color.parseColor("#555555"));
        }
        chip.setBackground(gd);
    }

    // ADAPTER AMIGOS SELECCIONADOS 
    private class AmigosSeleccionadosAdapter
            extends RecyclerView.Adapter<AmigosSeleccionadosAdapter.ViewHolder> {
        /**
         * Wraps amigosSeleccionados itself, so removals here change what publicar sends and what
         * the next friends dialog pre-ticks.
         */
        private final List<RemoteUser> lista;
        AmigosSeleccionadosAdapter(List<RemoteUser> lista) { this.lista = lista; }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_amigo_seleccionado, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            RemoteUser a = lista.get(position);
            holder.tvNombre.setText(a.nombreCompleto());
            holder.ivEliminar.setOnClickListener(v -> {
                // The position is read at click time; rows after the removed one are rebound so
                // their positions stay correct.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                lista.remove(pos);
                notifyItemRemoved(pos);
                notifyItemRangeChanged(pos, lista.size());
            });
        }

        @Override public int getItemCount() { return lista.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView  tvNombre;
            ImageView ivEliminar;
            ViewHolder(View v) {
                super(v);
                tvNombre  = v.findViewById(R.id.tv_amigo_seleccionado_nombre);
                ivEliminar = v.findViewById(R.id.iv_eliminar_amigo_seleccionado);
            }
        }
    }
}
