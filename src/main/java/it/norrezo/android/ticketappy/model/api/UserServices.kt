package it.norrezo.android.ticketappy.model.api

import moshi.Json
import moshi.JsonClass

import base.ApiResponse

/**
 * services may be absent or null. Both give null, which is distinct from an empty list.
 */
@JsonClass(generateAdapter = true)
data class UserServices(
    @Json(name = "api_action")
    val apiAction: String,
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?,
    @Json(name = "services")
    val services: List<String>?,
): ApiResponse()
