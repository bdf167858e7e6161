/*
 * Lists the saved conversations, which are the JSON files in the "chats_ia" folder under the app's
 * files directory, and lets the user open or delete each one. onResume rebuilds the list every
 * time the screen comes back to the front, so chats saved in MemfeelIAActivity appear without
 * extra wiring. The activity and ChatAdapter share one list instance, so every change to it must
 * be followed by an adapter notify call. Tapping a row starts MemfeelIAActivity with that file's
 * path, and the floating button starts it with no extra.
 */
package com.melsavio.memories.activities.menu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatsGuardadosActivity extends BaseActivity {

    private RecyclerView rvChats;
    private LinearLayout llEmpty;
    private ChatAdapter adapter;
    /**
     * Handed to the adapter by reference; cargarChats and eliminarChat change it in place and
     * never replace it.
     */
    private final List<ChatGuardado> chats = new ArrayList<>();

    // Color de punto según emoción
    private static final Map<String, Integer> COLOR_DOT = new HashMap<>();
    static {
        // Keys must match the stored "emocion" text exactly, accents included; any other value,
        // such as the default "Sin emoción detectada", gets the fallback dot colour in
        // onBindViewHolder.
        COLOR_DOT.put("Rabia",    Color.parseColor("#E53935"));
        COLOR_DOT.put("Tristeza", Color.parseColor("#1565C0"));
        COLOR_DOT.put("Alegría",  Color.parseColor("#F9A825"));
        COLOR_DOT.put("Miedo",    Color.parseColor("#6A1B9A"));
        COLOR_DOT.put("Pasión",   Color.parseColor("#C2185B"));
        COLOR_DOT.put("Confianza",Color.parseColor("#388E3C"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats_guardados);

        rvChats = findViewById(R.id.rv_chats_guardados);
        llEmpty  = findViewById(R.id.ll_empty_chats);

        findViewById(R.id.btn_back_chats).setOnClickListener(v -> finish());

        // The method references adapt abrirChat and eliminarChat to OnClick and OnDelete, so the
        // adapter holds no reference to the activity.
        adapter = new ChatAdapter(chats, this::abrirChat, this::eliminarChat);
        rvChats.setLayoutManager(new LinearLayoutManager(this));
        rvChats.setAdapter(adapter);

        findViewById(R.id.fab_nueva_conversacion).setOnClickListener(v ->
                startActivity(new Intent(this, MemfeelIAActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up chats added or edited elsewhere when the
        // user returns.
        cargarChats();
    }

    private void cargarChats() {
        // Cleared first so that repeated onResume calls don't duplicate entries.
        chats.clear();
        File dir = new File(getFilesDir(), "chats_ia");
        if (dir.exists()) {
            // listFiles can return null on an I/O error, hence the null check below.
            File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
            if (files != null) {
                // Reverse lexical order of file names, so "b.json" lists before "a.json".
                Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
                for (File f : files) {
                    ChatGuardado cg = parsearArchivo(f);
                    // A file that can't be read or parsed is skipped, so one bad file doesn't
                    // empty the whole list.
                    if (cg != null) chats.add(cg);
                }
            }
        }
        // A full refresh, because the whole list was rebuilt rather than edited.
        adapter.notifyDataSetChanged();
        boolean vacio = chats.isEmpty();
        llEmpty.setVisibility(vacio ? View.VISIBLE : View.GONE);
        rvChats.setVisibility(vacio ? View.GONE : View.VISIBLE);
    }

    private ChatGuardado parsearArchivo(File file) {
        try {
            StringBuilder sb = new StringBuilder();
            // Lines are joined without their line breaks, which the JSON parser doesn't need
            // between tokens.
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            ChatGuardado cg = new ChatGuardado();
            cg.file     = file;
            // Missing keys fall back to display defaults; mensajes stays null when the key is
            // absent or not an array.
            cg.titulo   = json.optString("titulo", "Chat sin título");
            cg.fecha    = json.optString("fecha", "");
            cg.emocion  = json.optString("emocion", "Sin emoción detectada");
            cg.mensajes = json.optJSONArray("mensajes");
            return cg;
        } catch (Exception e) {
            return null;
        }
    }

    private void abrirChat(ChatGuardado chat) {
        Intent intent = new Intent(this, MemfeelIAActivity.class);
        // The absolute path lets MemfeelIAActivity reopen exactly this file.
        intent.putExtra("CHAT_FILE", chat.file.getAbsolutePath());
        startActivity(intent);
    }

    private void eliminarChat(ChatGuardado chat, int position) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Eliminar conversación")
                .setMessage("¿Quieres eliminar este chat guardado? Esta acción no se puede deshacer.")
                .setPositiveButton("Eliminar", (d, w) -> {
                    // The entry leaves the list only after the file is really deleted, so list and
                    // disk stay in step; if delete fails nothing changes and no message appears.
                    if (chat.file != null && chat.file.delete()) {
                        // ChatGuardado doesn't override equals, so indexOf matches by identity and
                        // finds the very object bound to the tapped row.
                        int idx = chats.indexOf(chat);
                        if (idx >= 0) {
                            chats.remove(idx);
                            adapter.notifyItemRemoved(idx);
                            // Rebinds the rows after the removed one so their stored positions
                            // stay current.
                            adapter.notifyItemRangeChanged(idx, chats.size());
                        }
                        // Switches to the empty state once the last chat is deleted.
                        if (chats.isEmpty()) {
                            llEmpty.setVisibility(View.VISIBLE);
                            rvChats.setVisibility(View.GONE);
                        }
                        Toast.makeText(this, "Chat eliminado", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ── Adapter ─────────────────────────────────────────────────────

    interface OnClick  { void run(ChatGuardado chat); }
    interface OnDelete { void run(ChatGuardado chat, int position); }

    /**
     * Binds each ChatGuardado to an item_chat_guardado row and forwards row taps and delete taps
     * to the activity's callbacks.
     */
    private static class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.VH> {
        private final List<ChatGuardado> lista;
        private final OnClick onClick;
        private final OnDelete onDelete;

        ChatAdapter(List<ChatGuardado> lista, OnClick onClick, OnDelete onDelete) {
            this.lista    = lista;
            this.onClick  = onClick;
            this.onDelete = onDelete;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_guardado, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            ChatGuardado chat = lista.get(pos);
            h.tvTitulo.setText(chat.titulo);
            h.tvFecha.setText(chat.fecha);
            h.tvEmocion.setText(chat.emocion);

            // Color del punto de emoción
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // Exact-match lookup; an emotion not in COLOR_DOT gets the fallback colour.
            Integer color = COLOR_DOT.get(chat.emocion);
            dot.setColor(color != null ? color : Color.parseColor("#018FB8"));
            h.viewDot.setBackground(dot);

            h.itemView.setOnClickListener(v -> onClick.run(chat));
            // The position is read when the icon is clicked, not when the row was bound, so it
            // reflects removals made since.
            h.ivDelete.setOnClickListener(v -> onDelete.run(chat, h.getAdapterPosition()));
        }

        @Override
        public int getItemCount() { return lista.size(); }

        static class VH extends RecyclerView.ViewHolder {
            TextView  tvTitulo, tvFecha, tvEmocion;
            View      viewDot;
            ImageView ivDelete;

            VH(View v) {
                super(v);
                tvTitulo  = v.findViewById(R.id.tv_chat_titulo);
                tvFecha   = v.findViewById(R.id.tv_chat_fecha);
                tvEmocion = v.findViewById(R.id.tv_chat_emocion);
                viewDot   = v.findViewById(R.id.view_emocion_dot);
                ivDelete  = v.findViewById(R.id.iv_delete_chat);
            }
        }
    }

    // ── Modelo interno ───────────────────────────────────────────────

    static class ChatGuardado {
        /**
         * Each instance comes from one parsed file; file is what abrirChat and eliminarChat act
         * on.
         */
        File      file;
        String    titulo;
        String    fecha;
        String    emocion;
        JSONArray mensajes;
    }
}
