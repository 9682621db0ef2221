package it.norrezo.android.appengine.library.apiclient

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

import android.webkit.CookieManager

public class CustomCookieJar(private val cookieManager: CookieManager) : CookieJar {

    /**
     * The cookie string is split on "; ". Entries for which Cookie.parse gives null are dropped. A null
     * string gives an empty list.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookieManager.getCookie(url.toString())?.split("; ")?.mapNotNull {
            Cookie.parse(url, it)
        } ?: emptyList()

    /**
     * Writes to the app-wide CookieManager, which WebViews in the same app also read.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            cookieManager.setCookie(url.toString(), cookie.toString())
        }
    }
}
