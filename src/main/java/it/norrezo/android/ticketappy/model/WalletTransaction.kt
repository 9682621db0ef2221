/*
 * Holds one wallet transaction as read from JSON. expirationDate and description may be null, and
 * every other field, amount included, is kept as a String.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class WalletTransaction(
  @Json(name = "id") val id: String,
  @Json(name = "type") val type: String,
  @Json(name = "amount") val amount: String,
  @Json(name = "creation_date") val creationDate: String,
  @Json(name = "expiration_date") val expirationDate: String?,
  @Json(name = "status") val status: String,
  @Json(name = "description") val description: String?
) : Serializable
