/*
 * Holds one payment option from JSON; only pinRequest, extraData and controller may be null, and
 * code returns type.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class PaymentMethod(
    val id: Int,
    val description: String,
    val default: Int,
    val zorder: Int,
    val type: String,
    val pinRequest: Int?,
    val extraData: Any?,
    val controller: String?
) : Serializable {
    val code get() = type
}
