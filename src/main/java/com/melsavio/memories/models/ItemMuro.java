/*
 * Wall list entry that holds either a post with its journal and date text, or a native ad.
 * esPublicacion and esAnuncio tell the two apart by which reference is non-null.
 */
package com.melsavio.memories.models;

import com.melsavio.memories.database.GestorBaseDatos;
import com.google.android.gms.ads.nativead.NativeAd;

public class ItemMuro {
    public GestorBaseDatos.Diario diario;
    public GestorBaseDatos.Publicacion publicacion;
    public String fechaString;
    public NativeAd nativeAd;

    public ItemMuro(String fecha, GestorBaseDatos.Publicacion pub, GestorBaseDatos.Diario diario) {
        this.fechaString = fecha;
        this.publicacion = pub;
        this.diario = diario;
    }

    public ItemMuro(NativeAd nativeAd) {
        // Ad entries get an empty date string instead of null.
        this.fechaString = "";
        this.nativeAd = nativeAd;
    }

    public boolean esPublicacion() {
        return publicacion != null;
    }

    public boolean esAnuncio() {
        return nativeAd != null;
    }
}
