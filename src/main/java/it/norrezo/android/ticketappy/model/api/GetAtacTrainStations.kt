package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiErrorResponse

/**
 * A response from the API with a list of train stations.
 *
 * @property status Response status
 * @property code Error code
 * @property message Error message
 * @property stations A [List] of train stations or null
 */
@JsonClass(generateAdapter = true)
data class GetAtacTrainStations(
		@Json(name = "status")
		override val status: String,
		@Json(name = "code")
		override val code: String?,
		@Json(name = "message")
		override val message: String?,
		@Json(name = "stations")
		val stations: List<String>?
) : ApiErrorResponse()
