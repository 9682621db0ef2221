/*
 * The activity takes a File and a suggested name from its launch Intent in onCreate and renders
 * the file in the PDFView. The save menu action sends a create-document request, and
 * onActivityResult writes the file's bytes into the Uri the user chose. The file field is shared
 * by loading, saving and onDestroy, so saving depends on it still being set.
 */
package it.norrezo.android.ticketappy

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

/**
 * Shows a PDF handed over as a File extra and can save a copy of it to a location the user picks;
 * the file is deleted when this screen is destroyed other than for a configuration change.
 */
class PdfViewActivity : AppCompatActivity() {

    private var file: File? = null
    private var fileName: String? = null

    private fun loadIntent(intent: Intent) {
        // The cast uses as?, so a missing or non-File extra leaves file null and nothing is shown;
        // fileName may also be null, and then the picker gets no suggested title.
        file = intent.extras?.get("file") as? File
        file?.let { displayFile(it) }
        fileName = intent.getStringExtra("filename")
    }

    private fun createDocument() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/pdf")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, fileName)
        // The result returns to onActivityResult, where request code CREATE_DOCUMENT selects the
        // save branch.
        startActivityForResult(intent, Companion.CREATE_DOCUMENT)
    }

    private fun displayFile(file: File) {
        findViewById<PDFView>(R.id.pdfView).fromFile(file)
            .password(null)
            .defaultPage(0)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .onPageError { page, error -> onPageError(this, page, error) }
            .load()
    }

    private fun displayUri(uri: Uri?) {
        findViewById<PDFView>(R.id.pdfView).fromUri(uri)
            .defaultPage(0)
            .spacing(10)
            .load()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        if (requestCode == Companion.SELECT_DOCUMENT && resultCode == Activity.RESULT_OK && resultData != null) {
            displayUri(resultData.data)
        } else if (requestCode == Companion.CREATE_DOCUMENT && resultCode == Activity.RESULT_OK && resultData != null) {
            // A result without a Uri is dropped quietly; otherwise the whole source file is read
            // into memory and written in one call, and use closes the stream even when writing
            // throws.
            val uri: Uri = resultData.data ?: return
            val resolver: ContentResolver = contentResolver
            resolver.openOutputStream(uri).use { outputStream ->
                when (outputStream) {
                    null -> throw IllegalStateException("could not open $uri")
                    else -> outputStream.write(file!!.readBytes())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The overlay is applied before super.onCreate and setContentView, so the views inflated
        // afterwards take its styles.
        theme.applyStyle(R.style.ThemeOverlay_Dark_Ui, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_view)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        loadIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_pdf_view, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // isChangingConfigurations is true for recreations such as rotation, so the file is kept
        // for the new instance, which reads the same Intent again.
        if (!isChangingConfigurations) file?.delete()
        file = null
        fileName = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save_file) {
            createDocument()
        }
        // The save action is still passed to super, so this handler does not consume it.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val CREATE_DOCUMENT = 98
        private const val SELECT_DOCUMENT = 99

        /**
         * A page that fails to render only produces a long toast with its page index.
         */
        private fun onPageError(context: Context, page: Int, error: Throwable) =
            Toast.makeText(context, "Error at page: $page", Toast.LENGTH_LONG).show()

    }
}
