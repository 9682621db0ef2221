/*
 * Carries request parameters with either downloaded bytes or an error value.
 */
package it.norrezo.android.appengine.library.apiclient

data class DownloadFileResult (
    val parameters: Map<String, Any?>? = null,
    val success: ByteArray? = null,
    val error: Any? = null
    )
