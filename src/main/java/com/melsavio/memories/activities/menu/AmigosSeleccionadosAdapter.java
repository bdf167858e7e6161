/*
 * Shows each user in the list as a row with a display name and a remove icon. The adapter keeps a
 * reference to the list, not a copy. Tapping the icon removes that entry from the shared list and
 * then notifies the RecyclerView, so the remaining rows shift up. If the caller changes the list
 * itself, it has to notify the adapter.
 */
package com.melsavio.memories.activities.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavio.memories.R;
import com.melsavio.memories.database.GestorBaseDatos;

import java.util.List;

/**
 * Amigos elegidos para una publicación (EditarPublicacionActivity), cada uno con su
 * botón para quitarlo. Trabaja sobre la lista del llamador, que ve los cambios.
 */
class AmigosSeleccionadosAdapter extends RecyclerView.Adapter<AmigosSeleccionadosAdapter.ViewHolder> {

    private final List<GestorBaseDatos.Usuario> lista;

    AmigosSeleccionadosAdapter(List<GestorBaseDatos.Usuario> lista) { this.lista = lista; }

    @NonNull @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_amigo_seleccionado, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GestorBaseDatos.Usuario a = lista.get(position);
        String apellidos = a.apellidos != null ? a.apellidos.trim() : "";
        // A null or blank nombre falls back to correo. For example, nombre " Ana " with apellidos
        // null shows "Ana", and nombre "" shows the correo value.
        String nombre = a.nombre != null && !a.nombre.trim().isEmpty() ? a.nombre.trim() : a.correo;
        holder.tvNombre.setText(apellidos.isEmpty() ? nombre : nombre + " " + apellidos);
        holder.ivEliminar.setOnClickListener(v -> {
            // La posición se toma al pulsar: las filas quitadas antes desplazan las siguientes
            int pos = holder.getAdapterPosition();
            // A holder that is already detached reports NO_POSITION. A second tap that arrives
            // after the list has shrunk could point past the end. Both cases are ignored.
            if (pos == RecyclerView.NO_POSITION || pos >= lista.size()) return;
            lista.remove(pos);
            notifyItemRemoved(pos);
            // This rebinds the rows that moved up. For example, with 4 items, removing position 1
            // leaves 3, so rows 1 and 2 (a count of 3 - 1 = 2) are rebound.
            notifyItemRangeChanged(pos, lista.size() - pos);
        });
    }

    @Override public int getItemCount() { return lista.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView  tvNombre;
        ImageView ivEliminar;
        ViewHolder(View v) {
            super(v);
            tvNombre   = v.findViewById(R.id.tv_amigo_seleccionado_nombre);
            ivEliminar = v.findViewById(R.id.iv_eliminar_amigo_seleccionado);
        }
    }
}
