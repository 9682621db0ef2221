package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Maps the capitalised server keys to Kotlin names. Only PeriodOfValidity, TicketTypeDescription,
 * Warning and DetailsUrl may be null or absent. Every other key must be present with a non-null
 * value.
 */
@JsonClass(generateAdapter = true)
data class AtacPass(
    @Json(name = "EndDateTime") val endDateTime: String,
    @Json(name = "IsActiveOnPurchase") val isActiveOnPurchase: Boolean,
    @Json(name = "IsPersonalized") val isPersonalized: Boolean,
    @Json(name = "IsSingleRide") val isSingleRide: Boolean,
    @Json(name = "PeriodOfValidity") val periodOfValidity: Int?,
    @Json(name = "Price") val price: Int,
    @Json(name = "StartDateTime") val startDateTime: Int,
    @Json(name = "TicketTypeCode") val ticketTypeCode: Int,
    @Json(name = "TicketTypeDescription") val ticketTypeDescription: String?,
    @Json(name = "TicketTypeName") val ticketTypeName: String,
    @Json(name = "TimeOfValidity") val timeOfValidity: Int,
    @Json(name = "Description") val description: String,
    @Json(name = "Warning") val warning: String?,
    @Json(name = "MaxPurchasable") val maxPurchasable: Int,
    @Json(name = "DetailsUrl") val detailsUrl: String?
): Serializable {
    val name get() = ticketTypeName
    val amount get() = price
    val info get() = warning
}
