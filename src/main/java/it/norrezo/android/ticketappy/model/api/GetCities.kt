package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiErrorResponse

import it.norrezo.android.ticketappy.model.City

/**
 * Object sent by the api with the list of cities.
 */
@JsonClass(generateAdapter = true)
data class GetCities(
		@Json(name = "status")
		override val status: String,
		@Json(name = "cities")
		val cities: List<City>,
		@Json(name = "code")
		override val code: String?,
		@Json(name = "message")
		override val message: String?
) : ApiErrorResponse()
