/*
 * Sets a view's top margin to the given value and keeps its other three margins unchanged.
 */
package it.norrezo.android.appengine.library.common

import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams

fun View.addTopInset(value: Int) {
    // The cast fails if the view's layout params are not margin params.
    updateLayoutParams<ViewGroup.MarginLayoutParams> {
        setMargins(
            leftMargin,
            value,
            rightMargin,
            bottomMargin
        )
    }
}
