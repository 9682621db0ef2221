/*
 * Response to clearing a device change; status, code and message lack @Json because their property
 * names already equal their JSON keys.
 */
package it.norrezo.android.ticketappy.model.api

import response.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClearChangeDevice(
        @Json(name = "api_action")
        override val apiAction: String,
        override val status: String,
        override val code: String?,
        override val message: String?
) : ApiResponse()
