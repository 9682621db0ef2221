/*
 * Describes the purchase reply. status, code and message fill the ApiErrorResponse parent, and the
 * remaining nullable fields carry payment details, each mapped to its JSON key by @Json.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiErrorResponse

@JsonClass(generateAdapter = true)
public data class PurchaseTicket(
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?,
    @Json(name = "balance")
    val balance: Any?,
    @Json(name = "VbVUrl")
    val vbvURL: String?,
    @Json(name = "VbVUrl_query")
    val vbvQuery: String?,
    @Json(name = "terms_and_conditions")
    val termsAndConditions: String?,
    @Json(name = "orderCode")
    val orderCode: Long?,
    @Json(name = "smart_checkout_url")
    val smartCheckoutURL: String?,
    @Json(name = "payment_id")
    val paymentId: String?,
    @Json(name = "purchased_item")
    val purchasedItem: String?,
    @Json(name = "payment_status")
    val paymentStatus: String?,
    @Json(name = "bank_token")
    val bankToken: String?
) : ApiErrorResponse() {
    /**
     * Alias for smartCheckoutURL; as a getter with no backing field it takes no part in equals,
     * copy or the JSON form.
     */
    val paymentUrl get() = smartCheckoutURL
}
