/*
 * One acceptance request as read from JSON. id, order, version and appId, keyed XaoAppId, are
 * required; the other fields may be null, and the class is Serializable.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class AcceptanceRequest(
        val id: Int,
        val title: String?,
        val text: String?,
        val values: List<AcceptanceRequestValue>?,
        val link: String?,
        val order: Int,
        val version: Int,
        @Json(name = "XaoAppId") val appId: String,
        @Json(name = "saved_response") val savedResponse: AcceptanceRequestSavedResponse?,
        val ask: Boolean?
) : Serializable
