/*
 * Holds a Moshi-decoded ApiErrorResponse with status, code and message, each keyed explicitly even
 * where names match.
 */
package it.norrezo.android.ticketappy.model.api

import response.ApiErrorResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Ping(
    @Json(name = "status") override val status: String,
    @Json(name = "code") override val code: String?,
    @Json(name = "message") override val message: String?,
) : ApiErrorResponse()
