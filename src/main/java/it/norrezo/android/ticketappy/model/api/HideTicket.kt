/*
 * Response body with a required status and with code and message that may be null or missing.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiErrorResponse

@JsonClass(generateAdapter = true)
data class HideTicket(
	@Json(name = "status") override val status: String,
	@Json(name = "code") override val code: String?,
	@Json(name = "message") override val message: String?,
) : ApiErrorResponse()
