/*
 * Models a response whose change_device value is untyped; status, code and message carry no @Json
 * name because their JSON keys match the property names.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiResponse

@JsonClass(generateAdapter = true)
data class RequestChangeDevice(
    @Json(name = "api_action")
    override val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
    @Json(name = "change_device")
    val changeDevice: Any?
) : ApiResponse()
