/*
 * The body is read into a byte array before anything is posted to the main looper, so the posted
 * block only works on bytes already in memory. A call that is cancelled by the time that block
 * runs reports nothing.
 */
package it.norrezo.android.appengine.library.apiclient

import android.os.Handler
import android.os.Looper

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads the file of an APIClient.downloadFile request and hands it on as a DownloadFileResult, on
 * the main thread.
 */
class RetrofitFileDownloadCallbackHandler(
    private val action: String,
    private val parameters: Map<String, Any?>?
) : Callback<ResponseBody> {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A missing body, or one that throws while being read, becomes null. The branch below then
        // reports it as an HTTP failure with the status code, even when the reply was 2xx.
        val bytes = try {
            response.body()?.bytes()
        } catch (e: Exception) {
            null
        }
        mainHandler.post {
            if (call.isCanceled) return@post
            if (response.isSuccessful && bytes != null) {
                APIClient.onRequestSucceed(action, parameters, DownloadFileResult(parameters, success = bytes))
            } else {
                APIClient.onRequestFailed(action, parameters, HttpRequestError("HTTP ${response.code()}"))
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        mainHandler.post { if (!call.isCanceled) APIClient.onRequestFailed(action, parameters, HttpRequestError(t.message)) }
    }
}
