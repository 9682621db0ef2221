/*
 * Hosts CitySelectionFragment in a transparent-themed activity and handles the city the user
 * picks. When the pick differs by id from the saved city, it saves the city, clears the session
 * and ticket history, opens that city's home activity and broadcasts the change. In every case the
 * activity then finishes. The canShowChangeDeviceRequest extra read in onCreate is passed on to
 * the home activity.
 */
package it.norrezo.android.ticketappy

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import app.support.AppConfig
import it.norrezo.android.appengine.library.common.Broadcaster
import it.norrezo.android.appengine.library.common.SessionData
import it.norrezo.android.ticketappy.model.City

class CitySelectionActivity : AppCompatActivity() {
    /**
     * Copied from the launching intent in onCreate.
     */
    private var showChangeDeviceRequest: Boolean = false

    fun selectCity(city: City) {
        Log.d("CITY", "City is " + city)
        // Controllo solo l'id della città
        val currentCity = AppConfig.loadCity(this)
        // Only cityId is compared, so picking the saved city again saves nothing and just
        // finishes.
        if (currentCity == null || (currentCity.cityId != city.cityId)) {
            AppConfig.saveCity(this, city)
            AppConfig.clearSession(false, false)
            SessionData.remove("SD_TicketHistory")

            val exit = Intent()
            // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the home activity is reused
            // and gets the intent in onNewIntent, and activities above it are finished.
            exit.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The class name is built from serviceName, so "Bus" gives
            // it.norrezo.android.ticketappy.BusHomeActivity.
            exit.setClassName(
                "it.norrezo.android.ticketappy",
                "it.norrezo.android.ticketappy." + city.serviceName + "HomeActivity"
            )
            if (showChangeDeviceRequest) {
                exit.putExtra("canShowChangeDeviceRequest", true)
            }
            startActivity(exit)

            // Sent after the new city is saved, so receivers that read AppConfig see the new city.
            Broadcaster.send("Notification_CityChanged")

        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the transparent style is in place before the window is
        // built.
        theme.applyStyle(R.style.TransparentActivityTheme, false)
        super.onCreate(savedInstanceState)
        showChangeDeviceRequest = intent.getBooleanExtra("canShowChangeDeviceRequest", false)
        // uso un container per avere il fragment
        setContentView(R.layout.activity_city_selection)
        val fragment = CitySelectionFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_city_selection_container, fragment)
        fragmentTransaction.show(fragment)
        fragmentTransaction.commit()
    }
}
