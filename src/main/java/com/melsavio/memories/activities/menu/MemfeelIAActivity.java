/*
 * Runs a chat screen whose messages live in one list that the RecyclerView adapter shares by
 * reference, so every change to that list is followed by a notify call. Sending adds the user's
 * text to the list and asks CompaneroMemfeel for a reply. The reply is added when its callback
 * arrives, and the last non-empty emotion it reports is kept. Saving writes the list and that
 * emotion to a JSON file under filesDir, and loading reads the same shape back into the list. The
 * save icon switches to its outline form on every new message and back to the filled form after a
 * successful save or load.
 */
package com.melsavio.memories.activities.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.stubs.ia.CompaneroMemfeel;
import com.melsavio.memories.utils.EmotionHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Chat con el compañero Memfeel. Se abre vacío o con "CHAT_FILE" (ruta de un chat guardado, que se
 * muestra de nuevo). Guardar escribe filesDir/chats_ia/chat_&lt;millis&gt;.json con las claves que
 * lee ChatsGuardadosActivity: titulo, fecha, emocion y mensajes.
 */
public class MemfeelIAActivity extends BaseActivity {

    /**
     * Role strings stored in each message and in the saved JSON. The adapter treats any value
     * other than ROL_USUARIO as an IA message, and a loaded message without "rol" becomes ROL_IA.
     */
    private static final String ROL_USUARIO = "usuario";
    private static final String ROL_IA = "ia";

    /**
     * This is the same list instance the adapter reads, so every addition here must be paired with
     * notifyItemInserted or notifyDataSetChanged.
     */
    private final List<Mensaje> mensajes = new ArrayList<>();
    private MensajesAdapter adapter;
    private RecyclerView rvMensajes;
    private EditText etMensaje;
    private TextView tvEstado;
    private ImageView ivGuardar;

    /** Fichero del chat: el abierto con CHAT_FILE o el de su primer guardado; null si no hay. */
    private File archivoChat;
    /** Última emoción detectada, en la clave normalizada de EmotionHelper ("" = ninguna). */
    private String emocionChat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memfeel_ia);
        aplicarInsetTop(R.id.cl_header_ia);

        rvMensajes = findViewById(R.id.rv_mensajes);
        etMensaje = findViewById(R.id.et_mensaje);
        tvEstado = findViewById(R.id.tv_estado_ia);
        ivGuardar = findViewById(R.id.iv_guardar_chat);

        adapter = new MensajesAdapter(mensajes);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the input
        // box.
        lm.setStackFromEnd(true);
        rvMensajes.setLayoutManager(lm);
        rvMensajes.setAdapter(adapter);

        findViewById(R.id.btn_back_ia).setOnClickListener(v -> finish());
        findViewById(R.id.iv_chats_guardados).setOnClickListener(v ->
                startActivity(new Intent(this, ChatsGuardadosActivity.class)));
        ivGuardar.setOnClickListener(v -> guardarChat());
        findViewById(R.id.btn_enviar_ia).setOnClickListener(v -> enviar());

        // The chat is loaded only when the extra is present. Otherwise the screen starts with an
        // empty list and no file, so the first save creates a new one.
        String ruta = getIntent().getStringExtra("CHAT_FILE");
        if (ruta != null) cargarChat(new File(ruta));
    }

    private void enviar() {
        String texto = etMensaje.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input sends nothing and leaves the box
        // untouched.
        if (texto.isEmpty()) return;
        etMensaje.setText("");
        anadirMensaje(ROL_USUARIO, texto);
        // The status line shows the loading text until the reply callback restores the subtitle.
        tvEstado.setText(R.string.ia_cargando);
        CompaneroMemfeel.responder(texto, (respuesta, emocion) -> {
            // La pantalla pudo cerrarse mientras llegaba la respuesta
            if (isFinishing() || isDestroyed()) return;
            // emocion must not be null here, because isEmpty is called on it. An empty value keeps
            // the previous emotion, so the chat holds the last one detected instead of losing it
            // on a reply without one.
            if (!emocion.isEmpty()) emocionChat = emocion;
            anadirMensaje(ROL_IA, respuesta);
            tvEstado.setText(R.string.ia_subtitulo);
        });
    }

    private void anadirMensaje(String rol, String texto) {
        // Each message is stamped with the local time as HH:mm, for example 09:07. No date is
        // stored per message; the date is stored only in the file's "fecha".
        mensajes.add(new Mensaje(rol, texto, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date())));
        adapter.notifyItemInserted(mensajes.size() - 1);
        rvMensajes.scrollToPosition(mensajes.size() - 1);
        // Hay cambios sin guardar
        ivGuardar.setImageResource(R.drawable.ic_ia_guardar_outline);
    }

    // ── Guardado ──────────────────────────────────────────────────

    private void guardarChat() {
        // The title is the first user message, not the latest one; IA messages are skipped.
        String titulo = null;
        for (Mensaje m : mensajes) {
            if (ROL_USUARIO.equals(m.rol)) { titulo = m.texto; break; }
        }
        // Sin nada escrito por el usuario no hay chat que guardar
        if (titulo == null) return;
        // Long titles keep 40 characters. A 55-character message becomes its first 40 characters,
        // with trailing spaces trimmed, followed by "…".
        if (titulo.length() > 40) titulo = titulo.substring(0, 40).trim() + "…";
        try {
            JSONObject json = new JSONObject();
            json.put("titulo", titulo);
            json.put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date()));
            // Sin emoción detectada se omite la clave y la lista muestra su texto por defecto
            String emocion = nombreEmocion(emocionChat);
            if (emocion != null) json.put("emocion", emocion);
            JSONArray arr = new JSONArray();
            for (Mensaje m : mensajes) {
                arr.put(new JSONObject().put("rol", m.rol).put("texto", m.texto).put("hora", m.hora));
            }
            json.put("mensajes", arr);

            // The file name is fixed at the first save and reused afterwards, so later saves
            // overwrite the same file instead of creating more. A chat opened with CHAT_FILE
            // overwrites the file it came from.
            if (archivoChat == null) {
                File dir = new File(getFilesDir(), "chats_ia");
                if (!dir.exists()) dir.mkdirs();
                archivoChat = new File(dir, "chat_" + System.currentTimeMillis() + ".json");
            }
            // The whole JSON is written as UTF-8 in place of any previous content. If the
            // directory is missing or writing fails, the exception reaches the catch: a toast is
            // shown and the icon stays in its unsaved form.
            try (FileOutputStream out = new FileOutputStream(archivoChat)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            ivGuardar.setImageResource(R.drawable.ic_ia_guardar);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_generico, Toast.LENGTH_SHORT).show();
        }
    }

    private void cargarChat(File archivo) {
        try {
            // The whole file is read as UTF-8 and parsed. A missing or malformed file ends in the
            // catch with a toast.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8));
            JSONArray arr = json.optJSONArray("mensajes");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.getJSONObject(i);
                    // A missing "texto" or "hora" becomes an empty string through optString.
                    mensajes.add(new Mensaje(m.optString("rol", ROL_IA), m.optString("texto"), m.optString("hora")));
                }
            }
            // The stored display name is turned back into the normalized key that nombreEmocion
            // switches on, so a reloaded chat keeps its emotion when it is saved again.
            emocionChat = EmotionHelper.normalize(json.optString("emocion", ""));
            archivoChat = archivo;
            // A full refresh is used because any number of messages was appended at once.
            adapter.notifyDataSetChanged();
            if (!mensajes.isEmpty()) rvMensajes.scrollToPosition(mensajes.size() - 1);
            ivGuardar.setImageResource(R.drawable.ic_ia_guardar);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_generico, Toast.LENGTH_SHORT).show();
        }
    }

    /** Nombre de la emoción como lo compara ChatsGuardadosActivity ("Alegría"…); null si no hay. */
    private static String nombreEmocion(String clave) {
        // Maps the six normalized keys to the display names written to the JSON. Any other key
        // gives null, and the emocion key is then left out.
        switch (clave) {
            case "ALEGRIA":   return "Alegría";
            case "CONFIANZA": return "Confianza";
            case "PASION":    return "Pasión";
            case "RABIA":     return "Rabia";
            case "MIEDO":     return "Miedo";
            case "TRISTEZA":  return "Tristeza";
            default:          return null;
        }
    }

    // ── Adapter ───────────────────────────────────────────────────

    static class Mensaje {
        /**
         * Immutable role, text and HH:mm time of one message. The same three names are the keys of
         * each entry in the saved "mensajes" array.
         */
        final String rol, texto, hora;
        Mensaje(String rol, String texto, String hora) { this.rol = rol; this.texto = texto; this.hora = hora; }
    }

    /**
     * Shows each message with one of two bubble layouts, chosen by role. The adapter holds the
     * activity's list without copying it.
     */
    private static class MensajesAdapter extends RecyclerView.Adapter<MensajesAdapter.VH> {
        private static final int TIPO_USUARIO = 0;
        private static final int TIPO_IA = 1;
        private final List<Mensaje> lista;

        MensajesAdapter(List<Mensaje> lista) { this.lista = lista; }

        @Override
        public int getItemViewType(int position) {
            // Only the exact "usuario" role gets the user layout. Every other value, including
            // unknown roles from a saved file, is shown as an IA bubble.
            return ROL_USUARIO.equals(lista.get(position).rol) ? TIPO_USUARIO : TIPO_IA;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            boolean usuario = viewType == TIPO_USUARIO;
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    usuario ? R.layout.item_mensaje_usuario : R.layout.item_mensaje_ia, parent, false);
            // The role flag is passed on to the holder because the two layouts use different view
            // ids for the same text and time fields.
            return new VH(v, usuario);
        }

        @Override
        public void onBindViewHolder(VH h, int position) {
            Mensaje m = lista.get(position);
            h.tvTexto.setText(m.texto);
            h.tvHora.setText(m.hora);
        }

        @Override
        public int getItemCount() { return lista.size(); }

        static class VH extends RecyclerView.ViewHolder {
            final TextView tvTexto, tvHora;
            VH(View v, boolean usuario) {
                super(v);
                tvTexto = v.findViewById(usuario ? R.id.tv_texto_usuario : R.id.tv_texto_ia);
                tvHora = v.findViewById(usuario ? R.id.tv_hora_usuario : R.id.tv_hora_ia);
            }
        }
    }
}
