/*
 * Replaces PdfDocument so PDF export runs without the native writer. startPage gives each page a
 * Canvas backed by a throwaway Bitmap of the page size. finishPage only counts pages, and writeTo
 * emits a minimal PDF with one page object per counted page. After close, startPage throws.
 */
package com.melsavio.memories.legado;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * PdfDocument sin el escritor nativo (el anfitrión no lo tiene): las páginas se dibujan en
 * un Bitmap y writeTo escribe un PDF mínimo con un objeto /Type /Page por página terminada.
 */
@Implements(PdfDocument.class)
public class PdfPrueba {

    /**
     * Incremented on each finishPage call; writeTo emits exactly this many page objects.
     */
    private int paginas;
    private boolean cerrado;

    /**
     * The empty constructor skips creating the native document.
     */
    @Implementation
    protected void __constructor__() { }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (cerrado) throw new IllegalStateException("document is closed!");
        Canvas c = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(),
                Bitmap.Config.ARGB_8888));
        // Page's constructor is not public, so it is called through reflection with the canvas and
        // the caller's PageInfo.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, c), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Counts calls only; the same page finished twice counts twice.
        paginas++;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        // With two pages this writes "1 0 obj << /Type /Page >> endobj" and "2 0 obj …", one
        // marker each.
        for (int i = 0; i < paginas; i++) sb.append(i + 1).append(" 0 obj << /Type /Page >> endobj\n");
        sb.append("%%EOF\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected void close() {
        // Only startPage checks this flag; finishPage and writeTo still work after close.
        cerrado = true;
    }
}
