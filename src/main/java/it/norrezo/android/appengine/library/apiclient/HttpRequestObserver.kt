package it.norrezo.android.appengine.library.apiclient

/**
 * Callback pair for a request's outcome, given its action name and parameters.
 */
interface HttpRequestObserver {
    fun onRequestSucceeded(action: String, parameters: Map<String, Any?>, response: Any?)
    fun onRequestFailed(action: String, parameters: Map<String, Any?>, error: HttpRequestError)
}
