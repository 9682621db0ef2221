package it.norrezo.android.ticketappy.model.api

import N1.e_2
import N1.g_2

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
@g_2(generateAdapter = true)
data class GetAtacWalletBalance(
		@e_2(name = "api_action")
		override val apiAction: String,
		@e_2(name = "status")
		override val status: String,
		@e_2(name = "code")
		override val code: String?,
		@e_2(name = "message")
		override val message: String?,
		@e_2(name = "user_id")
		val userId: String,
		@e_2(name = "result")
		val wallet: Wallet
) : ApiResponse()
