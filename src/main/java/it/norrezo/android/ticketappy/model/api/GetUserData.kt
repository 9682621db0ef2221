/*
 * Holds a user-data response with an api_action, a status, an optional code and message, and a
 * required User, overriding apiAction and the status fields from ApiResponse.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse
import it.norrezo.android.ticketappy.model.User

@JsonClass(generateAdapter = true)
data class GetUserData(
        @Json(name = "api_action") override val apiAction: String,
        @Json(name = "status") override val status: String,
        @Json(name = "code") override val code: String?,
        @Json(name = "message") override val message: String?,
        @Json(name = "user") val user: User
) : ApiResponse()
