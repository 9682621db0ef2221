/*
 * Renders an XHTML string to a PDF file with openhtmltopdf, then passes that file to the listener
 * held by the one shared instance. Set the listener before createPdf, because the callback is read
 * only once rendering ends.
 */
package pdf;

import android.content.Context;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an HTML receipt (well-formed XHTML) to a PDF file with openhtmltopdf, then hands the file
 * to the receipt listener.
 */
public class PdfGenerator {

    public interface ReceiptListener {
        void onReceiptSaved(File outputFile);
    }

    private static PdfGenerator instance;
    private ReceiptListener receiptListener;

    public static synchronized PdfGenerator getInstance() {
        if (instance == null) instance = new PdfGenerator();
        return instance;
    }

    public void setReceiptListener(ReceiptListener receiptListener) {
        this.receiptListener = receiptListener;
    }

    public void createPdf(Context context, String html, File outputFile) throws IOException {
        try (OutputStream out = new FileOutputStream(outputFile)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withHtmlContent(html, null);
            builder.toStream(out);
            builder.run();
        }
        // Reached only after try-with-resources has closed the stream, so the file is complete. A
        // render or write failure throws first, and then no callback is made.
        if (receiptListener != null) receiptListener.onReceiptSaved(outputFile);
    }
}
