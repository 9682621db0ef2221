/*
 * Holds a user-metadata update reply as an ApiResponse; each @Json name mirrors its property
 * except api_action, which feeds apiAction.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiResponse

@JsonClass(generateAdapter = true)
data class UpdateUserMetadata(
    @Json(name="api_action")
    override val apiAction: String,
    @Json(name="status")
    override val status: String,
    @Json(name="code")
    override val code: String?,
    @Json(name="message")
    override val message: String?,
): ApiResponse()
