/*
 * Holds a Moshi-decoded ApiResponse made only of the shared action, status, code and message
 * fields.
 */
package it.norrezo.android.ticketappy.model.api

import response.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A missing api_action or status makes parsing fail.
 */
@JsonClass(generateAdapter = true)
data class NewConfirmationEmail(
    @Json(name = "api_action") override val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
) : ApiResponse()
