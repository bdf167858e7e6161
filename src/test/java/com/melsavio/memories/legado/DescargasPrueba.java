/*
 * Records the files the app saves to Downloads through MediaStore. Each insert creates a file
 * named after DISPLAY_NAME in a temporary directory and appends it and its MIME type to static
 * lists that tests read after an export. The returned URI's id is the list index, and an output
 * stream supplier is registered so writes to that URI go to the file. Update, query, delete and
 * getType return fixed values.
 */
package com.melsavio.memories.legado;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Proveedor "media" de prueba: guarda en disco lo que la app escribe en Descargas. */
public class DescargasPrueba extends ContentProvider {

    /** Archivos escritos, con su nombre y tipo MIME. */
    public static final List<File> archivos = new ArrayList<>();
    /**
     * Index-aligned with archivos: entry i is the MIME type of file i.
     */
    public static final List<String> tipos = new ArrayList<>();
    /**
     * Static, and replaced by a new temporary directory on each onCreate.
     */
    private static File dir;

    /**
     * The provider is created and onCreate runs when a test registers it, so the lists reset per
     * registration; a test must register before exporting.
     */
    @Override public boolean onCreate() {
        archivos.clear();
        tipos.clear();
        try {
            dir = Files.createTempDirectory("descargas").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues cv) {
        // Two inserts with the same display name get the same File, with two list entries pointing
        // to it.
        File f = new File(dir, cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        archivos.add(f);
        tipos.add(cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The id is the list index, so the first insert yields uri/0 and the second uri/1.
        Uri nueva = ContentUris.withAppendedId(uri, archivos.size() - 1);
        // El anfitrión no abre descriptores de archivo: se entrega el flujo directamente
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(nueva, () -> {
            try {
                // The supplier runs on each open, and FileOutputStream truncates, so reopening the
                // URI overwrites the earlier content.
                return new FileOutputStream(f);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return nueva;
    }

    /**
     * Reports one row changed without storing anything, so updates after the write do not fail.
     */
    @Override public int update(Uri uri, ContentValues cv, String s, String[] a) { return 1; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public String getType(Uri u) { return null; }
}
