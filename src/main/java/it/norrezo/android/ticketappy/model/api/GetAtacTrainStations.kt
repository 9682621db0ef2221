package it.norrezo.android.ticketappy.model.api

import N1.e_2
import N1.g_2

import response.ApiErrorResponse

/**
 * A response from the API with a list of train stations.
 *
 * @property status Response status
 * @property code Error code
 * @property message Error message
 * @property stations A [List] of train stations or null
 */
@g_2(generateAdapter = true)
data class GetAtacTrainStations(
		@e_2(name = "status")
		override val status: String,
		@e_2(name = "code")
		override val code: String?,
		@e_2(name = "message")
		override val message: String?,
		@e_2(name = "stations")
		val stations: List<String>?
) : ApiErrorResponse()
