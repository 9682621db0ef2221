package app.support

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import it.norrezo.android.appengine.library.common.PrefsHelper
import it.norrezo.android.appengine.library.common.SessionData
import it.norrezo.android.appengine.library.configuration.ConfigurationManager
import it.norrezo.android.appengine.library.configuration.Section
import it.norrezo.android.appengine.library.configuration.SectionType
import it.norrezo.android.ticketappy.R
import it.norrezo.android.ticketappy.model.AtacPass
import it.norrezo.android.ticketappy.model.City
import it.norrezo.android.ticketappy.model.InvoiceData
import it.norrezo.android.ticketappy.model.Pass
import it.norrezo.android.ticketappy.model.Ticket
import it.norrezo.android.ticketappy.model.api.Config
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The app's state between screens: what is kept in SharedPreferences (device id, user id, passes,
 * stations, invoice data, pending card and Satispay payments, saved card) and in SessionData for
 * the running session (offline flag, downloaded tickets, ticket history, drawer sections). Headers,
 * configuration and the stored city are AppConfig's. Java reaches it as AppHelper.INSTANCE or
 * AppHelper.instance, Kotlin through the companion.
 */
class AppHelper private constructor() {

    companion object {
        @JvmField
        val INSTANCE = AppHelper()

        @JvmField
        val instance = INSTANCE

        /** Downloaded tickets are used without a new download for this long. */
        private const val TICKET_CACHE_MILLIS = 60_000L

        private val moshi = Moshi.Builder().build()

        fun isInitialized(): Boolean = INSTANCE.isSessionActive()

        fun isOfflineMode(): Boolean = INSTANCE.isOffline()

        fun setOfflineMode(offline: Boolean) = INSTANCE.setOfflineMode(offline)

        /**
         * Offline before any user data arrived in this session.
         */
        fun isOfflineWithoutLogin(): Boolean = INSTANCE.isOffline() && SessionData.get("SD_LoggedUser") == null

        fun setPurchaseAllowed(allowed: Boolean) {
            INSTANCE.purchaseAllowed = allowed
        }

        fun getStoredPasses(context: Context): ArrayList<AtacPass>? = INSTANCE.getAtacPasses(context)

        fun storePasses(context: Context, passes: ArrayList<AtacPass>) = INSTANCE.saveAtacPasses(context, passes)

        fun getStoredTickets(): ArrayList<Ticket> = INSTANCE.getStoredTickets()

        fun saveStations(context: Context, stations: ArrayList<String>) {
            PrefsHelper.write(context, "ticketappy_cache", "STATIONS", INSTANCE.listAdapter(String::class.java).toJson(stations))
        }

        fun readAssetFile(context: Context, path: String): String? = INSTANCE.readAssetFile(context, path)

        fun currentCity(context: Context): City? = AppConfig.loadCity(context)

        /**
         * The ticket history of this session (saveTickets, then appendTickets for each further
         * page), whatever page [params] asked for.
         */
        @Suppress("UNCHECKED_CAST")
        fun loadTickets(params: Map<*, *>?): ArrayList<Ticket>? = SessionData.get("SD_TicketHistory") as ArrayList<Ticket>?

        fun saveTickets(tickets: List<Ticket>, key: Map<*, *>?) {
            SessionData.set("SD_TicketHistory", ArrayList(tickets), false)
        }

        fun appendTickets(tickets: List<Ticket>, key: Map<*, *>?) {
            val history = loadTickets(key) ?: ArrayList()
            history.addAll(tickets)
            SessionData.set("SD_TicketHistory", history, false)
        }

        /**
         * Shows a validity of [seconds] as minutes in [valueView] ("m:ss" while [running]) and the
         * unit in [unitView]; [highlight] sets the value bold and both in [textColor].
         */
        fun setRemainingTime(context: Context, seconds: Int, valueView: TextView, unitView: TextView, running: Boolean, highlight: Boolean, textColor: Int) {
            valueView.text = if (running) {
                String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
            } else {
                (seconds / 60).toString()
            }
            unitView.text = context.getText(R.string.ticket_minutes)
            if (highlight) {
                valueView.setTypeface(valueView.typeface, Typeface.BOLD)
                valueView.setTextColor(textColor)
                unitView.setTextColor(textColor)
            }
        }
    }

    private var sessionActive = false
    private var purchaseAllowed = false
    private var sectionsCityId: String? = null
    private var sectionsShowRecycle = false

    /**
     * Loads the configuration asset unless it is loaded already.
     */
    fun initialize() {
        if (!ConfigurationManager.isModelInitialized()) {
            initConfiguration()
        }
    }

    fun initConfiguration() = AppConfig.initConfiguration()

    fun getHeaders(): HashMap<String, String> = AppConfig.headers()

    fun getRequestHeaders(): HashMap<String, String> = AppConfig.headers()

    fun getHTTPHeaders(): HashMap<String, String> = AppConfig.headers()

    fun getWebViewHeaders(): HashMap<String, String> = AppConfig.headers()

    fun getCurrentCity(context: Context): City? = AppConfig.loadCity(context)

    fun getSelectedCity(context: Context): City? = AppConfig.loadCity(context)

    fun getCity(context: Context): City? = AppConfig.loadCity(context)

    fun setCurrentCity(context: Context, city: City) = AppConfig.saveCity(context, city)

    fun saveCurrentCity(context: Context, city: City) = AppConfig.saveCity(context, city)

    fun isSessionActive(): Boolean = sessionActive

    fun setSessionActive(active: Boolean) {
        sessionActive = active
    }

    fun isOffline(): Boolean = SessionData.get("SD_IsOffline") == true

    /**
     * Observers of "SD_IsOffline" hear of every change.
     */
    fun setOffline(offline: Boolean) {
        SessionData.set("SD_IsOffline", offline)
    }

    fun setOfflineMode(offline: Boolean) = setOffline(offline)

    /**
     * A connection test waits while the app is in the background.
     */
    fun shouldDelayConnectionTest(): Boolean =
        !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun isAtacPurchaseEnabled(): Boolean = purchaseAllowed

    /**
     * Builds the drawer sections ("SD_Sections") from the configuration's menu: the items for
     * every service or for [cityId], by index; "recycle" only when [showRecycle]. An item's type
     * names its SectionType ("webview", "custom_section", ...); android_package_name is its
     * controller.
     */
    fun configureSections(cityId: String, showRecycle: Boolean) {
        sectionsCityId = cityId
        sectionsShowRecycle = showRecycle
        val menu = (SessionData.get("SD_Config") as Config?)?.menu ?: return
        val sections = ArrayList<Section>()
        for (item in menu.sortedBy { it.index ?: Int.MAX_VALUE }) {
            val services = item.services
            if (!services.isNullOrEmpty() && services.split(",").none { it.trim() == cityId }) continue
            if (item.id == "recycle" && !showRecycle) continue
            val type = SectionType.values().find { it.name.equals(item.type, ignoreCase = true) } ?: continue
            sections.add(Section(item.id, item.name, type, item.androidPackageName, item.url, item.alternativeUrl, item.image, null))
        }
        SessionData.set("SD_Sections", sections)
    }

    fun reloadSections() {
        sectionsCityId?.let { configureSections(it, sectionsShowRecycle) }
    }

    /**
     * A city whose home works shows the recycle section, one in error doesn't.
     */
    fun setCityState(cityId: String, state: Boolean) = configureSections(cityId, state)

    /**
     * The title in the app's language, else in English, else the first one given.
     */
    fun localizeTitle(context: Context, title: Map<String, String>?): String {
        if (title.isNullOrEmpty()) return ""
        val language = ConfigurationCompat.getLocales(context.resources.configuration)[0]?.language
        return title[language] ?: title["en"] ?: title.values.first()
    }

    /**
     * A random id made on first use and kept for the app's life.
     */
    fun getDeviceId(context: Context): String {
        var deviceId = PrefsHelper.read<String?>(context, "ticketappy", "DEVICE_ID", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            PrefsHelper.write(context, "ticketappy", "DEVICE_ID", deviceId)
        }
        return deviceId
    }

    fun saveUserId(context: Context, userId: String) = PrefsHelper.write(context, "user_data", "USER_ID", userId)

    fun getUserId(context: Context): String? = PrefsHelper.read<String?>(context, "user_data", "USER_ID", null)

    fun getStoredUserId(context: Context): String? = getUserId(context)

    /**
     * What a support mail names the user by: the user id.
     */
    fun getSupportInfo(context: Context): String? = getUserId(context)

    fun setLoginFlag(context: Context, loggedIn: Boolean) = PrefsHelper.write(context, "user_data", "LOGGED_IN", loggedIn)

    /**
     * Forgets the user's own data: id, invoice data, saved card.
     */
    fun clearUserData(context: Context) {
        for (key in listOf("USER_ID", "INVOICE_DATA", "CREDIT_CARD_NUMBER", "CREDIT_CARD_SAVED")) {
            PrefsHelper.remove(context, "user_data", key)
        }
    }

    /**
     * Forgets the downloaded data: passes, stations, tickets, ticket history.
     */
    fun clearStoredData(context: Context) {
        context.getSharedPreferences("ticketappy_cache", Context.MODE_PRIVATE).edit().clear().apply()
        SessionData.remove("SD_PurchasedTickets")
        SessionData.remove("SD_TicketHistory")
    }

    fun saveInvoiceData(context: Context, data: InvoiceData) =
        PrefsHelper.write(context, "user_data", "INVOICE_DATA", moshi.adapter(InvoiceData::class.java).toJson(data))

    fun loadInvoiceData(context: Context): InvoiceData? =
        PrefsHelper.read<String?>(context, "user_data", "INVOICE_DATA", null)?.let { moshi.adapter(InvoiceData::class.java).fromJson(it) }

    fun hasSavedCreditCard(context: Context): Boolean = PrefsHelper.read(context, "user_data", "CREDIT_CARD_SAVED", false)

    fun setCreditCardSaved(context: Context, saved: Boolean) = PrefsHelper.write(context, "user_data", "CREDIT_CARD_SAVED", saved)

    fun getCreditCardNumber(context: Context): String? = PrefsHelper.read<String?>(context, "user_data", "CREDIT_CARD_NUMBER", null)

    fun removeCreditCard(context: Context) = PrefsHelper.remove(context, "user_data", "CREDIT_CARD_NUMBER")

    fun saveCreditCardPayment(context: Context, purchasedItem: String) =
        PrefsHelper.write(context, "user_data", "PENDING_CREDIT_CARD_ITEM", purchasedItem)

    /**
     * {"purchased_item"} of the card payment still to be checked, or null.
     */
    fun getPendingCreditCardPayment(context: Context): Map<String, String>? =
        PrefsHelper.read<String?>(context, "user_data", "PENDING_CREDIT_CARD_ITEM", null)?.let { mapOf("purchased_item" to it) }

    fun clearCreditCardPayment(context: Context) = PrefsHelper.remove(context, "user_data", "PENDING_CREDIT_CARD_ITEM")

    fun clearPendingCreditCardPayment(context: Context) = clearCreditCardPayment(context)

    fun saveSatispayPayment(context: Context, paymentId: String, purchasedItem: String) {
        PrefsHelper.write(context, "user_data", "PENDING_SATISPAY_ID", paymentId)
        PrefsHelper.write(context, "user_data", "PENDING_SATISPAY_ITEM", purchasedItem)
    }

    /**
     * {"payment_id", "purchased_item"} of the Satispay payment still to be checked, or null.
     */
    fun getPendingSatispayPayment(context: Context): Map<String, String>? {
        val paymentId = PrefsHelper.read<String?>(context, "user_data", "PENDING_SATISPAY_ID", null) ?: return null
        val item = PrefsHelper.read<String?>(context, "user_data", "PENDING_SATISPAY_ITEM", null) ?: return null
        return mapOf("payment_id" to paymentId, "purchased_item" to item)
    }

    fun clearSatispayPayment(context: Context) {
        PrefsHelper.remove(context, "user_data", "PENDING_SATISPAY_ID")
        PrefsHelper.remove(context, "user_data", "PENDING_SATISPAY_ITEM")
    }

    fun clearPendingSatispayPayment(context: Context) = clearSatispayPayment(context)

    /**
     * The Satispay app could not take the payment: there is nothing to check later.
     */
    fun handlePaymentUnavailable(context: Context) = clearSatispayPayment(context)

    private fun <T> listAdapter(type: Class<T>): JsonAdapter<List<T>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, type))

    private fun <T> readList(context: Context, key: String, type: Class<T>): ArrayList<T>? =
        PrefsHelper.read<String?>(context, "ticketappy_cache", key, null)?.let { json ->
            listAdapter(type).fromJson(json)?.let { ArrayList(it) }
        }

    fun savePasses(context: Context, passes: ArrayList<Pass>, cityName: String) =
        PrefsHelper.write(context, "ticketappy_cache", "PASSES_$cityName", listAdapter(Pass::class.java).toJson(passes))

    fun getPasses(context: Context, cityName: String): ArrayList<Pass>? = readList(context, "PASSES_$cityName", Pass::class.java)

    fun getStoredPasses(context: Context, cityName: String): ArrayList<Pass>? = getPasses(context, cityName)

    fun saveAtacPasses(context: Context, passes: ArrayList<AtacPass>) =
        PrefsHelper.write(context, "ticketappy_cache", "ATAC_PASSES", listAdapter(AtacPass::class.java).toJson(passes))

    fun getAtacPasses(context: Context): ArrayList<AtacPass>? = readList(context, "ATAC_PASSES", AtacPass::class.java)

    fun getStoredAtacPasses(context: Context): ArrayList<AtacPass>? = getAtacPasses(context)

    /**
     * The tickets downloaded in this session (getPurchasedTickets).
     */
    fun setPurchasedTickets(tickets: ArrayList<Ticket>) {
        SessionData.set("SD_PurchasedTickets", ArrayList(tickets), false)
        SessionData.set("SD_PurchasedTicketsTime", System.currentTimeMillis(), false)
    }

    @Suppress("UNCHECKED_CAST")
    fun getStoredTickets(): ArrayList<Ticket> = (SessionData.get("SD_PurchasedTickets") as ArrayList<Ticket>?) ?: ArrayList()

    /** After a change on the server (a ticket hidden), the next automatic load downloads again. */
    fun invalidateTicketCache() {
        SessionData.remove("SD_PurchasedTicketsTime")
    }

    fun isTicketCacheValid(): Boolean {
        val time = SessionData.get("SD_PurchasedTicketsTime") as Long? ?: return false
        return SessionData.get("SD_PurchasedTickets") != null && System.currentTimeMillis() - time < TICKET_CACHE_MILLIS
    }

    fun readAssetFile(context: Context, path: String): String? =
        try {
            context.assets.open(path).bufferedReader().use { it.readText() }
        } catch (e: java.io.IOException) {
            null
        }

    /**
     * A server date "yyyy-MM-dd HH:mm:ss", or null when it isn't one.
     */
    fun parseDate(date: String?): Date? {
        if (date == null) return null
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(date)
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * An Italian codice fiscale: 16 characters whose last one is the check letter of the others.
     */
    fun isValidFiscalCode(code: String?): Boolean {
        if (code == null) return false
        val upper = code.uppercase(Locale.ROOT)
        if (!upper.matches(Regex("[A-Z]{6}[0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]"))) return false
        val odd = intArrayOf(1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23)
        var sum = 0
        for (i in 0 until 15) {
            val c = upper[i]
            val index = if (c.isDigit()) c - '0' else c - 'A'
            sum += if (i % 2 == 0) odd[index] else index
        }
        return upper[15] == 'A' + sum % 26
    }
}
