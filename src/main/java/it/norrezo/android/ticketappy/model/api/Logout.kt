/*
 * Logout response with a required apiAction and status and a nullable code and message.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse

@JsonClass(generateAdapter = true)
data class Logout(
	@Json(name = "api_action") override val apiAction: String,
	override val status: String,
	override val code: String?,
	override val message: String?,
) : ApiResponse()
