/*
 * Holds an API error response that also carries a required Ticket under the ticket key, alongside
 * status and optional code and message; visible only within its module.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiErrorResponse

import it.norrezo.android.ticketappy.model.Ticket

@JsonClass(generateAdapter = true)
internal data class ForceExpiration(
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?,
    @Json(name = "ticket")
    val ticket: Ticket
) : ApiErrorResponse()
