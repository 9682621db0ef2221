package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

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
@JsonClass(generateAdapter = true)
data class GetAtacWalletTransactions(
		@Json(name = "api_action")
		override val apiAction: String,
		@Json(name = "status")
		override val status: String,
		@Json(name = "code")
		override val code: String?,
		@Json(name = "message")
		override val message: String?,
		@Json(name = "balance")
		val balance: String?,
		@Json(name = "results")
		val results: List<WalletTransaction>?
) : ApiResponse()
