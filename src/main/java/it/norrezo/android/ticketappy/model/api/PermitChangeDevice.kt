/*
 * Holds a Moshi-decoded ApiResponse that adds a change_device value of no fixed shape.
 */
package it.norrezo.android.ticketappy.model.api

import response.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi reads the untyped change_device field as a map, list, string, double, boolean or null.
 */
@JsonClass(generateAdapter = true)
data class PermitChangeDevice(
    @Json(name = "api_action") override val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
    @Json(name = "change_device") val changeDevice: Any?,
) : ApiResponse()
