package app.support

import android.content.Context
import com.squareup.moshi.Moshi
import it.norrezo.android.appengine.library.common.PrefsHelper
import it.norrezo.android.appengine.library.common.SessionData
import it.norrezo.android.appengine.library.configuration.ConfigurationManager
import it.norrezo.android.ticketappy.BootstrapApplication
import it.norrezo.android.ticketappy.model.City
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder

/**
 * The request settings every call shares (headers, the APIs of the configuration asset) and the
 * city the user picked. AppHelper reads the same values under its own names.
 */
object AppConfig {

    /**
     * Environment of the configuration asset: "local" reads assets/configuration.local.clear.json.
     */
    const val ENVIRONMENT = "local"

    private val headers = HashMap<String, String>()

    private val cityAdapter = Moshi.Builder().build().adapter(City::class.java)

    /**
     * The shared request headers (XAO-*): set at start and on login, removed on logout.
     */
    fun headers(): HashMap<String, String> = headers

    /**
     * The headers one request carries, as they are when it is sent.
     */
    fun requestHeaders(): HashMap<String, String> = HashMap(headers)

    @Throws(IOException::class)
    fun readStream(input: InputStream): ByteArray = input.use { it.readBytes() }

    fun combine(first: ByteArray, second: ByteArray): ByteArray = first + second

    /**
     * Loads the clear configuration asset of [ENVIRONMENT] through the application's context.
     */
    fun initConfiguration() {
        ConfigurationManager.init(false, ENVIRONMENT, BootstrapApplication.getInstance())
    }

    /**
     * "key=value" pairs joined by "&", both URL-encoded, in the map's order.
     */
    fun buildQuery(params: Map<*, *>): String =
        params.entries.joinToString("&") {
            URLEncoder.encode(it.key.toString(), "UTF-8") + "=" + URLEncoder.encode(it.value?.toString() ?: "", "UTF-8")
        }

    /**
     * The stored city, or null when none is stored or the stored one no longer reads as a City
     * (SplashScreenActivity then looks its service up again).
     */
    fun loadCity(context: Context): City? {
        val json = PrefsHelper.read<String?>(context, "last_selected_city", "last_selected_city", null) ?: return null
        return try {
            cityAdapter.fromJson(json)
        } catch (e: Exception) {
            null
        }
    }

    fun saveCity(context: Context, city: City) {
        PrefsHelper.write(context, "last_selected_city", "last_selected_city", cityAdapter.toJson(city))
    }

    /**
     * Drops the data of the current city's session (configuration, drawer sections, downloaded
     * tickets); [clearUser] also drops the logged user, [clearHeaders] the login headers.
     */
    fun clearSession(clearUser: Boolean, clearHeaders: Boolean) {
        SessionData.remove("SD_Config")
        SessionData.remove("SD_Sections")
        SessionData.remove("SD_PurchasedTickets")
        if (clearUser) {
            SessionData.remove("SD_LoggedUser")
        }
        if (clearHeaders) {
            headers.remove("XAO-TOKEN")
            headers.remove("XAO-FB-TOKEN")
            headers.remove("XAO-FB-APPID")
        }
    }
}
