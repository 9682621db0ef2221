/*
 * Retrofit interface whose GET takes the full file URL as its only argument.
 */
package it.norrezo.android.appengine.library.apiclient

import okhttp3.ResponseBody

import retrofit2.Call

import retrofit2.http.GET
import retrofit2.http.Url

public interface DownloadFileRequestInterface {
    @GET
    fun downloadFileWithDynamicUrlAsync(
        @Url fileUrl: String
    ): Call<ResponseBody>
}
