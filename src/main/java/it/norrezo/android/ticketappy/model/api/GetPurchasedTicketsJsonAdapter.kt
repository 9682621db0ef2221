/*
 * Converts JSON to and from GetPurchasedTickets with Moshi, requiring both status and tickets. The
 * delegates are created once from the given Moshi and reused by both directions. fromJson walks
 * the object through a prebuilt options table into locals and builds the result after endObject.
 * writeGetPurchasedTickets, reached through toJson, writes the four keys in a fixed order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.ticketappy.model.Ticket

class GetPurchasedTicketsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetPurchasedTickets>() {
    private val optionsJsonReader: JsonReader.Options =
        JsonReader.Options.of("status", "code", "message", "tickets")

    private val stringJsonMapper: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "status")

    private val nullableStringJsonMapper: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    /**
     * A non-null list is enforced by the caller in fromJson, not by this delegate.
     */
    private val listOfTicketJsonMapper: JsonAdapter<List<Ticket>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Ticket::class.java),
                emptySet(), "tickets")

    override fun toString(): String =
        "GeneratedJsonAdapter(GetPurchasedTickets)"

    override fun toJson(writer: JsonWriter, value: GetPurchasedTickets?) {
        writeGetPurchasedTickets(writer, value)
    }

    override fun fromJson(reader: JsonReader): GetPurchasedTickets {
        reader.beginObject()
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var tickets: List<Ticket>? = null
        // For {"status":"ok","tickets":[]} the result is status "ok", an empty ticket list and
        // null code and message; dropping the tickets key instead throws missingProperty at
        // construction.
        while (reader.hasNext()) {
            when(reader.selectName(optionsJsonReader)) {
                -1 -> {
                    // Skipping both the name and the value of an unknown key keeps the next
                    // selectName on a name token.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> status = stringJsonMapper.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)
                1 -> code = nullableStringJsonMapper.fromJson(reader)
                2 -> message = nullableStringJsonMapper.fromJson(reader)
                // A JSON null for tickets fails immediately with unexpectedNull, whereas an empty
                // array [] is accepted as an empty list.
                3 -> tickets = listOfTicketJsonMapper.fromJson(reader) ?: throw
                        Util.unexpectedNull("tickets", "tickets", reader)
            }
        }
        reader.endObject()
        // Missing required keys are detected only here, after the object is fully read, so the
        // error points past the whole object rather than at a field.
        return GetPurchasedTickets(status = status ?:
                throw Util.missingProperty("status", "status", reader), code = code,
                message = message, tickets = tickets ?:
                throw Util.missingProperty("tickets", "tickets", reader))
    }

    /**
     * A null value throws NullPointerException, because this adapter writes no JSON null for the
     * whole object; Moshi's nullSafe() wrapper handles that case instead.
     */
    fun writeGetPurchasedTickets(writer: JsonWriter, value_: GetPurchasedTickets?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringJsonMapper.toJson(writer, value_.status)
        writer.name("code")
        nullableStringJsonMapper.toJson(writer, value_.code)
        writer.name("message")
        nullableStringJsonMapper.toJson(writer, value_.message)
        writer.name("tickets")
        listOfTicketJsonMapper.toJson(writer, value_.tickets)
        writer.endObject()
    }
}
