/*
 * Holds one ticket read from JSON under snake_case keys, with prices, dates and validity kept as
 * strings. Only the four activation, start, expiration and valid-until dates and extra may be
 * null.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import status.TicketState
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Ticket(
    @Json(name = "id") val id: String,
    @Json(name = "sale_id") val saleId: String,
    @Json(name = "type_name") val typeName: String,
    @Json(name = "type_id") val typeId: String,
    @Json(name = "type") val type: String,
    @Json(name = "price") val price: String,
    @Json(name = "validity") val validity: String,
    @Json(name = "status") val ticketStatus: String,
    @Json(name = "activation_date") val activationDate: String?,
    @Json(name = "start_date") val startDate: String?,
    @Json(name = "expiration_date") val expirationDate: String?,
    @Json(name = "valid_until") val validUntil: String?,
    @Json(name = "purchase_date") val purchaseDate: String,
    @Json(name = "extra") val extra: Map<String, String>?
) : Serializable {
    /**
     * Upper-cases the status and looks it up by constant name on every read; text matching no
     * constant makes valueOf throw IllegalArgumentException.
     */
    val statusEnum: TicketState
        get() = TicketState.valueOf(ticketStatus.uppercase())

    val state get() = statusEnum
    val category get() = typeId
}
