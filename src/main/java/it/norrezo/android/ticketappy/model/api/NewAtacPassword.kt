/*
 * Response that carries the four common fields plus credentials and newPassword, both declared
 * non-null. Unlike code and message, these two cannot be null. newPassword maps to the JSON key
 * new_password.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse
import it.norrezo.android.ticketappy.model.AtacCredentials

@JsonClass(generateAdapter = true)
data class NewAtacPassword(
	@Json(name = "api_action") override val apiAction: String,
	@Json(name = "status") override val status: String,
	@Json(name = "code") override val code: String?,
	@Json(name = "message") override val message: String?,
	@Json(name = "credentials") val credentials: AtacCredentials,
	@Json(name = "new_password") val newPassword: String,
) : ApiResponse()
