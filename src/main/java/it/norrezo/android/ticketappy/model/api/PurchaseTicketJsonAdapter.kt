/*
 * Reads and writes PurchaseTicket as JSON using Moshi. fromJson matches each key against the
 * options table, stores its value in a local slot and builds the data class once the object
 * closes. toJson writes all thirteen properties back in the same key order. Only status is
 * required, so a reply carrying just status, code and message still parses, and every other field
 * is left null.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused", "SpellCheckingInspection")
public class PurchaseTicketJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PurchaseTicket>() {
    /**
     * Position in this list is the index that selectName returns, so "orderCode" is 7 and
     * "bank_token" is 12; the when branches depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status",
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

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "code")

    /**
     * balance is read with the untyped delegate, so it may come back as a String, a Double, a Map
     * or any other shape the JSON holds.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "balance")

    /**
     * Boxed Long for orderCode: an absent or null value stays null, and a number outside the Long
     * range fails the read.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "orderCode")

    override fun fromJson(reader: JsonReader): PurchaseTicket {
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

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // status is the single required key: a JSON null here fails immediately, while its
                // absence is reported only after the loop.
                0 -> status = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)

                1 -> code = nullableStringAdapter.fromJson(reader)

                2 -> message = nullableStringAdapter.fromJson(reader)

                3 -> balance = nullableAnyAdapter.fromJson(reader)

                4 -> vbVUrl = nullableStringAdapter.fromJson(reader)

                5 -> vbVUrlQuery = nullableStringAdapter.fromJson(reader)

                6 -> termsAndConditions = nullableStringAdapter.fromJson(reader)

                7 -> orderCode = nullableLongAdapter.fromJson(reader)

                8 -> smartCheckoutUrl = nullableStringAdapter.fromJson(reader)

                9 -> paymentId = nullableStringAdapter.fromJson(reader)

                10 -> purchasedItem = nullableStringAdapter.fromJson(reader)

                11 -> paymentStatus = nullableStringAdapter.fromJson(reader)

                12 -> bankToken = nullableStringAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value keeps the reader aligned on the next
                    // key, so extra server fields are ignored.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If a key appears twice, the last value read is the one passed here; the JSON names
        // VbVUrl and VbVUrl_query map to vbvURL and vbvQuery.
        return PurchaseTicket(
            status = status ?: throw Util.missingProperty("status", "status", reader),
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
     * Throws instead of writing null. Null properties still get their names written, and the
     * writer's serializeNulls setting decides whether those pairs appear.
     */
    override fun toJson(writer: JsonWriter, value_: PurchaseTicket?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)

        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)

        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)

        writer.name("balance")
        nullableAnyAdapter.toJson(writer, value_.balance)

        writer.name("VbVUrl")
        nullableStringAdapter.toJson(writer, value_.vbvURL)

        writer.name("VbVUrl_query")
        nullableStringAdapter.toJson(writer, value_.vbvQuery)

        writer.name("terms_and_conditions")
        nullableStringAdapter.toJson(writer, value_.termsAndConditions)

        writer.name("orderCode")
        nullableLongAdapter.toJson(writer, value_.orderCode)

        writer.name("smart_checkout_url")
        nullableStringAdapter.toJson(writer, value_.smartCheckoutURL)

        writer.name("payment_id")
        nullableStringAdapter.toJson(writer, value_.paymentId)

        writer.name("purchased_item")
        nullableStringAdapter.toJson(writer, value_.purchasedItem)

        writer.name("payment_status")
        nullableStringAdapter.toJson(writer, value_.paymentStatus)

        writer.name("bank_token")
        nullableStringAdapter.toJson(writer, value_.bankToken)

        writer.endObject()
    }

    /**
     * 36 is the exact length of the result: 21 prefix characters, 14 for the class name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("PurchaseTicket").append(')')
    }
}
