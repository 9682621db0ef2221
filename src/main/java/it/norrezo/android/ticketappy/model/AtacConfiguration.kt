/*
 * Serializable record of three optional settings bound to the JSON keys reseller_id,
 * connection_key and time_offset; each may be null.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class AtacConfiguration(
        @Json(name = "reseller_id") val resellerId: String?,
        @Json(name = "connection_key") val connectionKey: String?,
        @Json(name = "time_offset") val timeOffset: Int?
) : Serializable
