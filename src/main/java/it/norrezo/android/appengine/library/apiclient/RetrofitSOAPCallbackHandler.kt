package it.norrezo.android.appengine.library.apiclient

import android.os.Handler
import android.os.Looper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands the XML reply of a loadSOAPURL request on as a string, on the main thread. No XML parser
 * class exists in the app, so parser is kept only for the caller's signature.
 */
class RetrofitSOAPCallbackHandler(
    private val action: String,
    private val parameters: Map<String, Any?>?,
    @Suppress("unused") private val parser: Class<*>?
) : Callback<String> {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onResponse(call: Call<String>, response: Response<String>) {
        val body = response.body()
        mainHandler.post {
            if (call.isCanceled) return@post
            if (response.isSuccessful && body != null) {
                APIClient.onRequestSucceed(action, parameters, body)
            } else {
                APIClient.onRequestFailed(action, parameters, HttpRequestError("HTTP ${response.code()}"))
            }
        }
    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        mainHandler.post { if (!call.isCanceled) APIClient.onRequestFailed(action, parameters, HttpRequestError(t.message)) }
    }
}
