/*
 * Exercises saving assistant chats as JSON files in the app's chats_ia folder and the list screen
 * that reads them back. A message is sent, and the test waits for two rows before saving and
 * inspecting the single file's name and fields. Clicking the row in the list gives the intent that
 * reopens the chat. A second exchange is then saved to show that the same file is rewritten.
 * Finally, the row's delete button plus dialog confirmation removes the file and shows the empty
 * state.
 */
package com.melsavio.memories.perfil;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.menu.ChatsGuardadosActivity;
import com.melsavio.memories.activities.menu.MemfeelIAActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatMemfeelTest extends PruebaBase {

    /**
     * Item count of the list's adapter; the adapter must already be set, or this throws.
     */
    private static int filas(android.app.Activity a, int rv) {
        return ((RecyclerView) a.findViewById(rv)).getAdapter().getItemCount();
    }

    private File[] guardados() {
        // listFiles returns null when the folder does not exist yet, so that case maps to an empty
        // array and counts as zero saved chats.
        File[] f = new File(contexto.getFilesDir(), "chats_ia").listFiles();
        return f != null ? f : new File[0];
    }

    /** Un chat se guarda, aparece en la lista, se reabre (guardarlo de nuevo no lo duplica) y se borra. */
    @Test
    public void guardaListaReabreYBorraUnChat() throws Exception {
        MemfeelIAActivity chat = Robolectric.buildActivity(MemfeelIAActivity.class).setup().visible().get();
        ((EditText) chat.findViewById(R.id.et_mensaje)).setText("Hoy me siento muy triste");
        chat.findViewById(R.id.btn_enviar_ia).performClick();
        // Two rows means the user's message plus the reply; the reply arrives later, so the test
        // waits on the row count instead of checking at once.
        esperar(() -> filas(chat, R.id.rv_mensajes) == 2);
        chat.findViewById(R.id.iv_guardar_chat).performClick();

        assertEquals(1, guardados().length);
        File archivo = guardados()[0];
        // Saved names are chat_ followed by digits, then .json.
        assertTrue(archivo.getName().matches("chat_\\d+\\.json"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(archivo.toPath()), "UTF-8"));
        // The emotion is expected to be derived from the sad message, and the title is that first
        // message's text.
        assertEquals("Tristeza", json.getString("emocion"));
        assertEquals("Hoy me siento muy triste", json.getString("titulo"));
        assertEquals(2, json.getJSONArray("mensajes").length());

        ChatsGuardadosActivity lista = Robolectric.buildActivity(ChatsGuardadosActivity.class).setup().visible().get();
        RecyclerView rv = lista.findViewById(R.id.rv_chats_guardados);
        assertEquals(1, rv.getAdapter().getItemCount());
        // Row 0 exists as a view only because visible() let the list lay itself out.
        View fila = rv.getChildAt(0);
        assertEquals("Tristeza", ((TextView) fila.findViewById(R.id.tv_chat_emocion)).getText().toString());

        fila.performClick();
        Intent abrir = shadowOf(lista).getNextStartedActivity();
        MemfeelIAActivity reabierto = Robolectric.buildActivity(MemfeelIAActivity.class, abrir).setup().visible().get();
        assertEquals(2, filas(reabierto, R.id.rv_mensajes));
        ((EditText) reabierto.findViewById(R.id.et_mensaje)).setText("Gracias");
        reabierto.findViewById(R.id.btn_enviar_ia).performClick();
        esperar(() -> filas(reabierto, R.id.rv_mensajes) == 4);
        reabierto.findViewById(R.id.iv_guardar_chat).performClick();
        // Still exactly one file after saving the reopened chat: the save overwrites the same file
        // instead of adding a second.
        assertEquals(1, guardados().length);

        // Uses the row view from the list screen, so the delete runs in that screen and updates
        // its empty view.
        fila.findViewById(R.id.iv_delete_chat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion may finish after the click returns, so the test waits for the file to
        // disappear before checking the empty state.
        esperar(() -> !archivo.exists());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.ll_empty_chats).getVisibility());
    }
}
