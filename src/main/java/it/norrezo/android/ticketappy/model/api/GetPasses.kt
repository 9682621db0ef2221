/*
 * Holds a response with a required status and optional code, message and pass list; the overridden
 * properties satisfy ApiErrorResponse.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiErrorResponse
import it.norrezo.android.ticketappy.model.Pass

@JsonClass(generateAdapter = true)
data class GetPasses(
        @Json(name = "status") override val status: String,
        @Json(name = "code") override val code: String?,
        @Json(name = "message") override val message: String?,
        @Json(name = "pass_list") val passList: List<Pass>?
) : ApiErrorResponse()
