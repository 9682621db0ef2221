/*
 * Abstract activity base that overlays a system-bar theme style and forwards events to Firebase
 * Analytics, whose instance is obtained in onCreate.
 */
package app.activity

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import it.norrezo.android.appengine.library.common.BaseActivity
import it.norrezo.android.ticketappy.R

abstract class BaseAnalyticsActivity : BaseActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Calling this before onCreate throws, because the lateinit analytics field is still unset.
     */
    fun logEvent(event: String, bundle: android.os.Bundle?) {
        firebaseAnalytics.logEvent(event, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        theme.applyStyle(R.style.ThemeOverlay_TicketAppy_SystemBars, false)
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }
}
