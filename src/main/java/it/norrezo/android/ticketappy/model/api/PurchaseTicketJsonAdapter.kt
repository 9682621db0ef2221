package it.norrezo.android.ticketappy.model.api

import N1.f_2
import N1.i_2
import N1.m_2
import N1.p_2
import O1.b_2

@Suppress("unused", "SpellCheckingInspection")
public class PurchaseTicketJsonAdapter(
    moshi: p_2,
) : f_2<PurchaseTicket>() {
    /**
     * A key's index in this list is its branch number in the when below. "VbVUrl" and "orderCode"
     * must match with exactly this casing.
     */
    private val options: i_2.a_2 = i_2.a_2.a("status",
      "code",
      "message",
      "balance",
      "VbVUrl",
      "VbVUrl_query",
      "terms_and_conditions",
      "orderCode",
      "smart_checkout_url",
      "payment_id",
      "purchased_item",
      "payment_status",
      "bank_token")

    private val stringAdapter: f_2<String> = moshi.f(String::class.java, emptySet(),
      "status")

    private val nullableStringAdapter: f_2<String?> = moshi.f(String::class.java,
      emptySet(), "code")

    private val nullableAnyAdapter: f_2<Any?> = moshi.f(Any::class.java, emptySet(),
      "balance")

    /**
     * orderCode is read as a boxed Long, so a missing or null key leaves it null rather than zero.
     */
    private val nullableLongAdapter: f_2<Long?> = moshi.f(Long::class.javaObjectType,
      emptySet(), "orderCode")

    override fun a(reader: i_2): PurchaseTicket {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var balance: Any? = null
        var vbVUrl: String? = null
        var vbVUrlQuery: String? = null
        var termsAndConditions: String? = null
        var orderCode: Long? = null
        var smartCheckoutUrl: String? = null
        var paymentId: String? = null
        var purchasedItem: String? = null
        var paymentStatus: String? = null
        var bankToken: String? = null

        reader.b()
        while (reader.u()) {
            when (reader.f0(options)) {
                // status is the only required field. A null value fails here, and a missing key
                // fails later, when the object is built below.
                0 -> status = stringAdapter.a(reader) ?: throw
                        b_2.v("status", "status", reader)

                1 -> code = nullableStringAdapter.a(reader)

                2 -> message = nullableStringAdapter.a(reader)

                3 -> balance = nullableAnyAdapter.a(reader)

                4 -> vbVUrl = nullableStringAdapter.a(reader)

                5 -> vbVUrlQuery = nullableStringAdapter.a(reader)

                6 -> termsAndConditions = nullableStringAdapter.a(reader)

                7 -> orderCode = nullableLongAdapter.a(reader)

                8 -> smartCheckoutUrl = nullableStringAdapter.a(reader)

                9 -> paymentId = nullableStringAdapter.a(reader)

                10 -> purchasedItem = nullableStringAdapter.a(reader)

                11 -> paymentStatus = nullableStringAdapter.a(reader)

                12 -> bankToken = nullableStringAdapter.a(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.h0()
                    reader.i0()
                }
            }
        }
        reader.e()
        // Some local names differ from the constructor's (vbVUrl to vbvURL, smartCheckoutUrl to
        // smartCheckoutURL), so keep this mapping when adding fields.
        return PurchaseTicket(
            status = status ?: throw b_2.n("status", "status", reader),
            code = code,
            message = message,
            balance = balance,
            vbvURL = vbVUrl,
            vbvQuery = vbVUrlQuery,
            termsAndConditions = termsAndConditions,
            orderCode = orderCode,
            smartCheckoutURL = smartCheckoutUrl,
            paymentId = paymentId,
            purchasedItem = purchasedItem,
            paymentStatus = paymentStatus,
            bankToken = bankToken
        )
    }

    /**
     * Writes all thirteen key names in options order, using the JSON spellings rather than the
     * property names.
     */
    override fun f(writer: m_2, value_: PurchaseTicket?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.b()
        writer.y("status")
        stringAdapter.f(writer, value_.status)

        writer.y("code")
        nullableStringAdapter.f(writer, value_.code)

        writer.y("message")
        nullableStringAdapter.f(writer, value_.message)

        writer.y("balance")
        nullableAnyAdapter.f(writer, value_.balance)

        writer.y("VbVUrl")
        nullableStringAdapter.f(writer, value_.vbvURL)

        writer.y("VbVUrl_query")
        nullableStringAdapter.f(writer, value_.vbvQuery)

        writer.y("terms_and_conditions")
        nullableStringAdapter.f(writer, value_.termsAndConditions)

        writer.y("orderCode")
        nullableLongAdapter.f(writer, value_.orderCode)

        writer.y("smart_checkout_url")
        nullableStringAdapter.f(writer, value_.smartCheckoutURL)

        writer.y("payment_id")
        nullableStringAdapter.f(writer, value_.paymentId)

        writer.y("purchased_item")
        nullableStringAdapter.f(writer, value_.purchasedItem)

        writer.y("payment_status")
        nullableStringAdapter.f(writer, value_.paymentStatus)

        writer.y("bank_token")
        nullableStringAdapter.f(writer, value_.bankToken)

        writer.p()
    }

    /**
     * 36 is the exact length: 21 for "GeneratedJsonAdapter(", 14 for "PurchaseTicket" and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("PurchaseTicket").append(')')
    }
}
