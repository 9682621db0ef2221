package it.norrezo.android.ticketappy.model.api

import moshi.Json
import moshi.JsonClass

import base.ApiResponse

/**
 * This has the same wire shape as SaveFCMToken. Only api_action, status, code and message are
 * mapped.
 */
@JsonClass(generateAdapter = true)
data class UpdateUserMetadata(
    @Json(name="api_action")
    val apiAction: String,
    @Json(name="status")
    override val status: String,
    @Json(name="code")
    override val code: String?,
    @Json(name="message")
    override val message: String?,
): ApiResponse()
