package it.norrezo.android.ticketappy.model.api

import N1.e_2
import N1.g_2
import response.ApiErrorResponse

/**
 * Some JSON keys differ from the property names, e.g. "VbVUrl" maps to vbvURL, and "orderCode"
 * keeps camel case. Only status is non-null.
 */
@g_2(generateAdapter = true)
public data class PurchaseTicket(
    @e_2(name = "status")
    override val status: String,
    @e_2(name = "code")
    override val code: String?,
    @e_2(name = "message")
    override val message: String?,
    @e_2(name = "balance")
    val balance: Any?,
    @e_2(name = "VbVUrl")
    val vbvURL: String?,
    @e_2(name = "VbVUrl_query")
    val vbvQuery: String?,
    @e_2(name = "terms_and_conditions")
    val termsAndConditions: String?,
    @e_2(name = "orderCode")
    val orderCode: Long?,
    @e_2(name = "smart_checkout_url")
    val smartCheckoutURL: String?,
    @e_2(name = "payment_id")
    val paymentId: String?,
    @e_2(name = "purchased_item")
    val purchasedItem: String?,
    @e_2(name = "payment_status")
    val paymentStatus: String?,
    @e_2(name = "bank_token")
    val bankToken: String?
) : ApiErrorResponse()
