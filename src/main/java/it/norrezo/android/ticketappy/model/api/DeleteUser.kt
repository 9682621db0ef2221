/*
 * Holds an API error response with a required status and optional code and message, extending
 * ApiErrorResponse.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiErrorResponse

@JsonClass(generateAdapter = true)
data class DeleteUser(
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?
) : ApiErrorResponse()
