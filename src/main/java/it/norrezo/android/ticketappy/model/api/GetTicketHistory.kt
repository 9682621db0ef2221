/*
 * Holds a ticket history response whose ticket list, unlike GetPurchasedTickets, may be absent or
 * null; status, code and message satisfy ApiErrorResponse.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiErrorResponse
import it.norrezo.android.ticketappy.model.Ticket

@JsonClass(generateAdapter = true)
data class GetTicketHistory(
        @Json(name = "status") override val status: String,
        @Json(name = "code") override val code: String?,
        @Json(name = "message") override val message: String?,
        @Json(name = "tickets") val tickets: List<Ticket>?
) : ApiErrorResponse()
