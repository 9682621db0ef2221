/*
 * Callback pair that receives a request's action name and parameters along with either its
 * response or an error.
 */
package it.norrezo.android.appengine.library.apiclient

interface HttpRequestObserver {
    fun onRequestSucceeded(action: String, parameters: Map<*, *>?, response: Any?)
    fun onRequestFailed(action: String, parameters: Map<*, *>?, error: HttpRequestError?)
}
