/*
 * Models a response with only the four fields overridden from ApiResponse, adding no payload of
 * its own.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiResponse

@JsonClass(generateAdapter = true)
data class RequestResetPassword(
    @Json(name = "api_action")
    override val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?
) : ApiResponse()
