package it.norrezo.android.ticketappy.model

import N1.Json
import N1.JsonClass
import java.io.Serializable

/**
 * Both fields are optional, and the JSON key wallet maps to name.
 */
@JsonClass(generateAdapter = true)
data class Wallet(
    @Json(name = "balance") val balance: String?,
    @Json(name = "wallet") val name: String?
) : Serializable
