// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc, a PDF renderer not served on Maven
// Central): only the members PdfViewActivity calls. It renders no page: load() reads the document
// and the view draws its name; a document it can't read as a PDF goes to onPageError.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Chained Configurator calls keep only the default page and the error listener; swipe, double-tap,
 * spacing and password are accepted and dropped, so none changes what is shown.
 */
public class PDFView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, Uri.fromFile(file));
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(null, uri);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label != null) canvas.drawText(label, getPaddingLeft() + 16, getPaddingTop() + paint.getTextSize() * 2, paint);
    }

    public class Configurator {

        private final File file;
        private final Uri uri;
        private int defaultPage;
        private OnPageErrorListener onPageErrorListener;

        private Configurator(File file, Uri uri) {
            this.file = file;
            this.uri = uri;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        /**
         * Runs on the calling thread, unlike the real view, which decodes in the background before
         * its listeners fire.
         */
        public void load() {
            try (InputStream in = file != null ? new FileInputStream(file) : getContext().getContentResolver().openInputStream(uri)) {
                if (!new String(in.readNBytes(5), StandardCharsets.ISO_8859_1).equals("%PDF-")) throw new IOException("not a PDF document: " + uri);
                label = uri.getLastPathSegment();
                invalidate();
            } catch (IOException | RuntimeException e) {
                if (onPageErrorListener != null) onPageErrorListener.onPageError(defaultPage, e);
            }
        }
    }
}
