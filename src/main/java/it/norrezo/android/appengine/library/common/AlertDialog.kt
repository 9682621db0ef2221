package it.norrezo.android.appengine.library.common

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * A dialog with a spinning progress bar and, when given, a message beside it; no buttons. The
 * caller dismisses it. With show false it is only built.
 */
fun showProgressDialog(
    context: Context,
    cancelable: Boolean = false,
    message: String? = null,
    show: Boolean = true
): AlertDialog {
    val padding = (24 * context.resources.displayMetrics.density).toInt()
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.HORIZONTAL
    layout.gravity = Gravity.CENTER_VERTICAL
    layout.setPadding(padding, padding, padding, padding)
    layout.addView(ProgressBar(context))
    if (message != null) {
        val text = TextView(context)
        text.text = message
        text.setPadding(padding, 0, 0, 0)
        layout.addView(text)
    }
    val dialog = AlertDialog.Builder(context)
        .setView(layout)
        .setCancelable(cancelable)
        .create()
    if (show) {
        dialog.show()
    }
    return dialog
}

/**
 * Shows a dialog with the message of a finished operation and no buttons; the caller dismisses it.
 */
fun showCompletedDialog(context: Context, message: String?, cancelable: Boolean = false): AlertDialog {
    val dialog = AlertDialog.Builder(context)
        .setMessage(message)
        .setCancelable(cancelable)
        .create()
    dialog.show()
    return dialog
}
