package it.norrezo.android.appengine.library.apiclient

/**
 * Why a request failed: the transport's message, or the HTTP status or parse error.
 */
data class HttpRequestError(val message: String?)
