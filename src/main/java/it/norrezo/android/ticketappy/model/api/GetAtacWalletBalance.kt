package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import response.ApiResponse

import it.norrezo.android.ticketappy.model.Wallet

/**
 * A response from the API with the wallet balance.
 *
 * @property status Response status
 * @property code Error code
 * @property message Error message
 * @property apiAction The name of API action
 * @property userId The user's id
 * @property wallet Balance as a [Wallet] object
 */
@JsonClass(generateAdapter = true)
data class GetAtacWalletBalance(
		@Json(name = "api_action")
		override val apiAction: String,
		@Json(name = "status")
		override val status: String,
		@Json(name = "code")
		override val code: String?,
		@Json(name = "message")
		override val message: String?,
		@Json(name = "user_id")
		val userId: String,
		@Json(name = "result")
		val wallet: Wallet
) : ApiResponse()
