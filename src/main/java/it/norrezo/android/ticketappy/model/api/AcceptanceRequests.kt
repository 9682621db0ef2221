/*
 * Holds the response that lists acceptance requests, with the four shared ApiResponse fields
 * overridden and bound to snake_case JSON keys.
 */
package it.norrezo.android.ticketappy.model.api

import response.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.ticketappy.model.AcceptanceRequest

/**
 * Moshi code generation builds AcceptanceRequestsJsonAdapter from this annotation.
 */
@JsonClass(generateAdapter = true)
data class AcceptanceRequests(
        @Json(name = "api_action")
        override val apiAction: String,
        @Json(name = "status")
        override val status: String,
        @Json(name = "code")
        override val code: String?,
        @Json(name = "message")
        override val message: String?,
        @Json(name = "acceptance_requests")
        val acceptanceRequests: List<AcceptanceRequest>?
) : ApiResponse()
