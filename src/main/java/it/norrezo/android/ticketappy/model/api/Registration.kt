/*
 * Registration reply: api_action and status are required, while the other properties may be absent
 * or null; unannotated properties use their own names as JSON keys.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.ticketappy.model.User
import response.ApiResponse

@JsonClass(generateAdapter = true)
public data class Registration(
    @Json(name = "api_action")
    override val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
    val token: String?,
    val otc: String?,
    val user: User?,
) : ApiResponse()
