/*
 * Login response in which only apiAction and status are required. Every other field, user
 * included, is nullable, so a body holding just api_action and status deserializes with the rest
 * null.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse
import it.norrezo.android.ticketappy.model.User

@JsonClass(generateAdapter = true)
data class Login(
	@Json(name = "api_action") override val apiAction: String,
	override val status: String,
	override val code: String?,
	override val message: String?,
	val email: String?,
	val name: String?,
	val surname: String?,
	@Json(name = "apple_id") val appleId: String?,
	@Json(name = "apple_token") val appleToken: String?,
	val token: String?,
	val otc: String?,
	val user: User?,
) : ApiResponse()
