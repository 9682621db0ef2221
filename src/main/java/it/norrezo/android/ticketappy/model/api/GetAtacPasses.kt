/*
 * Holds an API error response with an optional list of AtacPass values read from pass_list, null
 * when the key is absent.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiErrorResponse

import it.norrezo.android.ticketappy.model.AtacPass

@JsonClass(generateAdapter = true)
data class GetAtacPasses(
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?,
    @Json(name = "pass_list")
    val passList: List<AtacPass>?
) : ApiErrorResponse() {
    /**
     * Alias returning the same list object as passList, null included.
     */
    val passes get() = passList
}
