package it.norrezo.android.appengine.library.apiclient

import android.os.Handler
import android.os.Looper

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Turns the reply of a loadURL request into APIClient.onRequestSucceed or onRequestFailed, on the
 * main thread. With ResponseType.JSON the body is parsed with Moshi into the parser class (a Map
 * or List when there is none); a reply with an HTTP error status is parsed the same way, so the
 * server's own error (status, code, message) reaches the observers; only a body that does not
 * parse, or no reply at all, is a failure.
 */
class RetrofitCallbackHandler(
    private val action: String,
    private val parameters: Map<String, Any?>?,
    private val responseType: ResponseType,
    private val parser: Class<*>?
) : Callback<String> {

    companion object {
        private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        val body = if (response.isSuccessful) response.body() else response.errorBody()?.string()
        val parsed: Any? = try {
            if (body == null || responseType == ResponseType.STRING) body
            else moshi.adapter<Any>(parser ?: Any::class.java).fromJson(body)
        } catch (e: Exception) {
            null
        }
        mainHandler.post {
            if (call.isCanceled) return@post
            if (parsed != null && (response.isSuccessful || responseType == ResponseType.JSON)) {
                APIClient.onRequestSucceed(action, parameters, parsed)
            } else if (!response.isSuccessful) {
                APIClient.onRequestFailed(action, parameters, HttpRequestError("HTTP ${response.code()}"))
            } else {
                APIClient.onRequestFailed(action, parameters, HttpRequestError("Invalid response"))
            }
        }
    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        mainHandler.post {
            if (!call.isCanceled) APIClient.onRequestFailed(action, parameters, HttpRequestError(t.message))
        }
    }
}
