/*
 * Holds a wallet's balance and the JSON "wallet" value as name, both nullable; currency returns
 * name.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Wallet(
    @Json(name = "balance") val balance: String?,
    @Json(name = "wallet") val name: String?
) : Serializable {
    val currency get() = name
}
