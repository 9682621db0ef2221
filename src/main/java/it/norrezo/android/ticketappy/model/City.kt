/*
 * Holds a city record of four strings and one number, and exposes each field again under further
 * read-only names.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class City(
    val id: String,
    val name: String,
    val service: String,
    val apiController: String,
    val invoice: Int,
) {
    // The names the screens read these values under
    val cityId get() = id
    val cityName get() = name
    val serviceName get() = service
    /**
     * serviceName, code and operator all read service, so they can never differ.
     */
    val code get() = service
    val operator get() = service
    val endpoint get() = apiController
    val apiKey get() = apiController
    val invoiceMode get() = invoice
}
