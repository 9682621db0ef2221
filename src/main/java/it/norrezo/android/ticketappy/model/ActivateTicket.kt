/*
 * Pairs the status, optional code and optional message that ApiErrorResponse declares with a
 * required Ticket, each bound to its JSON key.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiErrorResponse

@JsonClass(generateAdapter = true)
data class ActivateTicket(
        @Json(name = "status") override val status: String,
        @Json(name = "code") override val code: String?,
        @Json(name = "message") override val message: String?,
        @Json(name = "ticket") val ticket: Ticket
) : ApiErrorResponse()
