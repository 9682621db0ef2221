package it.norrezo.android.appengine.library.apiclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the given headers on every request of the client.
 */
class CustomHeadersInterceptor(private val headers: HashMap<String, String>?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        headers?.forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }
}
