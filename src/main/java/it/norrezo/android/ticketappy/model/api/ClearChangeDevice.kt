package it.norrezo.android.ticketappy.model.api

import base.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClearChangeDevice(
        @Json(name = "api_action")
        val apiAction: String,
        override val status: String,
        override val code: String?,
        override val message: String?
) : ApiResponse()
