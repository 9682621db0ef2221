/*
 * Holds six optional values read from a JSON object, each null when absent; only deviceId uses
 * another key, device_id.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ChangeDevice(
    val status: String?,
    val timestamp: Int?,
    val timeout: Int?,
    @Json(name = "device_id") val deviceId: String?,
    val method: String?,
    val code: String?,
): Serializable
