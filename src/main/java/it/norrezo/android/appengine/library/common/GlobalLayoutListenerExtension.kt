package it.norrezo.android.appengine.library.common

import android.view.View
import android.view.ViewTreeObserver

/**
 * Call layout methods on this listener is safe.
 * @param f Listener to be called when global layout is ready.
 */
fun View.waitForLayout(f: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing before calling f makes f run only once, on the first layout pass.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            f()
        }
    })
}
