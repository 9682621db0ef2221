/*
 * Holds an API response with required api_action and status and nullable code and message, mapped
 * from snake-case JSON keys onto ApiResponse's properties.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiResponse

@JsonClass(generateAdapter = true)
data class ConfirmAtacPassword(
    @Json(name = "api_action")
    override val apiAction: String,
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?
) : ApiResponse()
