/*
 * Binds a list of image strings to image views in a RecyclerView, one item per string. A string
 * starting with http goes to Glide, which loads it asynchronously with a placeholder and center
 * crop. Any other non-empty string is treated as Base64 image data and decoded synchronously while
 * binding. Null or empty strings, and Base64 input whose decoding throws, show the placeholder
 * drawable.
 */
package com.melsavio.memories.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melsavio.memories.R;

import java.util.List;

public class CarruselMuroAdapter extends RecyclerView.Adapter<CarruselMuroAdapter.VH> {

    /**
     * The adapter keeps the caller's own list, not a copy, and both the item count and binding
     * read it directly.
     */
    private final List<String> imagenes;

    public CarruselMuroAdapter(List<String> imagenes) {
        this.imagenes = imagenes;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_carrusel_imagen, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        String img = imagenes.get(position);
        // A recycled holder may still be loading an earlier remote image: cancel it first.
        Glide.with(holder.ivImagen.getContext()).clear(holder.ivImagen);

        // This check runs before the http test, so a null entry never reaches startsWith.
        if (img == null || img.isEmpty()) {
            holder.ivImagen.setImageResource(R.drawable.placeholder_post);
            return;
        }

        // The prefix test matches both http and https.
        if (img.startsWith("http")) {               // URL remota
            Glide.with(holder.ivImagen.getContext())
                    .load(img)
                    .placeholder(R.drawable.placeholder_post)
                    .centerCrop()
                    .into(holder.ivImagen);
        } else {                                   // Base64 local
            try {
                byte[] decoded = Base64.decode(img, Base64.DEFAULT);
                // A sample size of 2 halves each dimension, so a 2000x1500 image decodes to
                // 1000x750, a quarter of the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reducir el tamaño del bitmap al mostrarlo en el carrusel
                options.inSampleSize = 2;
                Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length, options);
                holder.ivImagen.setImageBitmap(bmp);
            } catch (Exception e) {
                holder.ivImagen.setImageResource(R.drawable.placeholder_post);
            }
        }
    }

    @Override
    public int getItemCount() { return imagenes.size(); }

    public static class VH extends RecyclerView.ViewHolder {
        ImageView ivImagen;
        VH(@NonNull View v) {
            super(v);
            ivImagen = v.findViewById(R.id.iv_carrusel_imagen);
        }
    }
}
