package it.norrezo.android.appengine.library.apiclient

import V3.m_2
import V3.n
import V3.v_2

import android.webkit.CookieManager

public class CustomCookieJar(private val cookieManager: CookieManager) : n {

    /**
     * The cookie string is split on "; ". Entries for which m_2.j.c gives null are dropped. A null
     * string gives an empty list.
     */
    override fun loadForRequest(url: v_2): List<m_2> =
        cookieManager.getCookie(url.toString())?.split("; ")?.mapNotNull {
            m_2.j.c(url, it)
        } ?: emptyList()

    /**
     * Writes to the app-wide CookieManager, which WebViews in the same app also read.
     */
    override fun saveFromResponse(url: v_2, cookies: List<m_2>) {
        for (cookie in cookies) {
            cookieManager.setCookie(url.toString(), cookie.toString())
        }
    }
}
