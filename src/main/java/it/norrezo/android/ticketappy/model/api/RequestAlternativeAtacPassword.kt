/*
 * Models a response that adds a required credentials object and a required new_password string to
 * the api_action, status, code and message fields it overrides from ApiResponse.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiResponse

import it.norrezo.android.ticketappy.model.AtacCredentials

@JsonClass(generateAdapter = true)
data class RequestAlternativeAtacPassword(
    @Json(name = "api_action")
    override val apiAction: String,
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?,
    @Json(name = "credentials")
    val credentials: AtacCredentials,
    @Json(name = "new_password")
    val newPassword: String,
) : ApiResponse()
