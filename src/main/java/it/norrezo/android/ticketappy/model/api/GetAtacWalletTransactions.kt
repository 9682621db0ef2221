package it.norrezo.android.ticketappy.model.api

import N1.e_2
import N1.g_2

import response.ApiResponse

import it.norrezo.android.ticketappy.model.WalletTransaction

/**
 * A response from the API with the wallet transactions.
 *
 * @property status Response status
 * @property code Error code
 * @property message Error message
 * @property apiAction The name of API action
 * @property balance User's wallet balance
 * @property results A [List] of [WalletTransaction] objects representing the list of transactions
 */
@g_2(generateAdapter = true)
data class GetAtacWalletTransactions(
		@e_2(name = "api_action")
		override val apiAction: String,
		@e_2(name = "status")
		override val status: String,
		@e_2(name = "code")
		override val code: String?,
		@e_2(name = "message")
		override val message: String?,
		@e_2(name = "balance")
		val balance: String?,
		@e_2(name = "results")
		val results: List<WalletTransaction>?
) : ApiResponse()
