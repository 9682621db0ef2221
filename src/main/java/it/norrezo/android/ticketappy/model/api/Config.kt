/*
 * Describes the app configuration response: payment methods, menu items, acceptance requests,
 * recycle settings, line C settings, subscription thresholds keyed by string with integer values,
 * and a time offset. Unlike the other responses here, it extends ApiErrorResponse, and its
 * apiAction is a plain property rather than an override.
 */
package it.norrezo.android.ticketappy.model.api

import response.ApiErrorResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.ticketappy.model.AcceptanceRequest
import it.norrezo.android.ticketappy.model.AtacConfiguration
import it.norrezo.android.ticketappy.model.MenuItem
import it.norrezo.android.ticketappy.model.PaymentMethod

/**
 * Every field except apiAction and status is nullable, so absent configuration keys parse as null.
 * atac and menu use their property names as keys. lineCFlag and lineCMessage read linea_c_flag and
 * linea_c_message.
 */
@JsonClass(generateAdapter = true)
data class Config(
        @Json(name = "api_action")
        val apiAction: String,
        @Json(name = "status")
        override val status: String,
        @Json(name = "code")
        override val code: String?,
        @Json(name = "message")
        override val message: String?,
        val atac: AtacConfiguration?,
        @Json(name = "payment_methods")
        val paymentMethods: List<PaymentMethod>?,
        val menu: List<MenuItem>?,
        @Json(name = "acceptance_requests")
        val acceptanceRequests: List<AcceptanceRequest>?,
        @Json(name = "recycle_conferment_enabled")
        val recycleConfermentEnabled: Boolean?,
        @Json(name = "recycle_credit_usage_enabled")
        val recycleCreditUsageEnabled: Boolean?,
        @Json(name = "recycle_notice")
        val recycleNotice: String?,
        @Json(name = "subscription_thresholds")
        val subscriptionThresholds: Map<String, Int>?,
        @Json(name = "time_offset")
        val timeOffset: Int?,
        @Json(name = "linea_c_flag")
        val lineCFlag: Boolean?,
        @Json(name = "linea_c_message")
        val lineCMessage: String?
) : ApiErrorResponse() {
    /**
     * A getter with no backing field that returns atac on each call, so it always matches atac and
     * adds no constructor parameter.
     */
    val atacConfiguration: AtacConfiguration? get() = atac
}
