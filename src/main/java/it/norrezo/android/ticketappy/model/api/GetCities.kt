package it.norrezo.android.ticketappy.model.api

import N1.e_2
import N1.g_2

import response.ApiErrorResponse

import it.norrezo.android.ticketappy.model.City

/**
 * Object sent by the api with the list of cities.
 */
@g_2(generateAdapter = true)
data class GetCities(
		@e_2(name = "status")
		override val status: String,
		@e_2(name = "cities")
		val cities: List<City>,
		@e_2(name = "code")
		override val code: String?,
		@e_2(name = "message")
		override val message: String?
) : ApiErrorResponse()
