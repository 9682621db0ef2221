/*
 * Adds two string helpers: one registers a TextWatcher that passes an EditText's text to a
 * callback after each edit, and one rewrites a fixed offset in a string.
 */
package it.norrezo.android.appengine.library.common

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // s is nullable, and calling toString on null gives "null", so the callback would
            // receive that text.
            afterTextChanged.invoke(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}

fun String.fixTimeZone(): String {
    return replace("+02:00", "+00:00")
}
