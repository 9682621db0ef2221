/*
 * Holds a user-services reply: an ApiResponse plus a nullable list of service strings, with
 * apiAction and status required and the rest nullable.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiResponse

@JsonClass(generateAdapter = true)
data class UserServices(
    @Json(name = "api_action")
    override val apiAction: String,
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?,
    @Json(name = "services")
    val services: List<String>?,
): ApiResponse()
