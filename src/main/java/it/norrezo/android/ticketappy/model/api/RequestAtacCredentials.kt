/*
 * Models a response carrying the four fields overridden from ApiResponse plus an optional
 * credentials object, which may be null or absent in the JSON.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiResponse

import it.norrezo.android.ticketappy.model.AtacCredentials

@JsonClass(generateAdapter = true)
data class RequestAtacCredentials(
    @Json(name = "api_action")
    override val apiAction: String,
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?,
    @Json(name = "credentials")
    val credentials: AtacCredentials?,
) : ApiResponse()
