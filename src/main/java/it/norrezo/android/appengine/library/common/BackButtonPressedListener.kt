/*
 * Single callback that a BaseActivity invokes instead of its default back handling.
 */
package it.norrezo.android.appengine.library.common

interface BackButtonPressedListener {
    fun backButtonPressed()
}
