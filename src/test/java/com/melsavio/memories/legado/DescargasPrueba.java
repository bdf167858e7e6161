package com.melsavio.memories.legado;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Proveedor "media" de prueba: guarda en disco lo que la app escribe en Descargas. */
public class DescargasPrueba extends ContentProvider {

    /** Archivos escritos, con su nombre y tipo MIME. */
    public static final List<File> archivos = new ArrayList<>();
    public static final List<String> tipos = new ArrayList<>();
    private static File dir;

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
        archivos.add(new File(dir, cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        tipos.add(cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        return ContentUris.withAppendedId(uri, archivos.size() - 1);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = archivos.get((int) ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode)
                | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override public int update(Uri uri, ContentValues cv, String s, String[] a) { return 1; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public String getType(Uri u) { return null; }
}
