// Stand-in for AndroidPdfViewer's page error listener (com.github.barteksc, not served on Maven
// Central; see PDFView).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {

    void onPageError(int page, Throwable t);
}
