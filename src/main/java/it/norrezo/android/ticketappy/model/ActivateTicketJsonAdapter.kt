/*
 * Reads and writes ActivateTicket as a JSON object with keys status, code, message and ticket.
 * fromJson collects each known key into a local and skips unknown ones. It then requires status
 * and ticket, while code and message may be absent or null and then stay null. The ticket value
 * goes through whatever adapter Moshi supplies for Ticket. toJson emits the four keys in a fixed
 * order and throws on a null record.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class ActivateTicketJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ActivateTicket>() {
    private val options: JsonReader.Options = JsonReader.Options.of("status",
            "code",
            "message",
            "ticket")

    /**
     * Typed non-null, unlike stringAdapter, so a JSON null for status is rejected while reading.
     */
    private val statusAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "status")

    /**
     * One nullable adapter serves both code and message.
     */
    private val stringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, emptySet(), "code")

    private val ticketAdapter: JsonAdapter<Ticket> = moshi.adapter<Ticket>(Ticket::class.java,
            emptySet(), "ticket")

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("ActivateTicket").append(')') }

    override fun fromJson(reader: JsonReader): ActivateTicket {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var ticket: Ticket? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Indexes follow the options list: 0 status, 1 code, 2 message, 3 ticket; -1 marks an
            // unknown key.
            when (reader.selectName(options)) {
                0 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
                        reader)
                1 -> code = stringAdapter.fromJson(reader)
                2 -> message = stringAdapter.fromJson(reader)
                3 -> ticket = ticketAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ticket", "ticket",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ActivateTicket(
                status = status ?: throw Util.missingProperty("status", "status", reader),
                code = code,
                message = message,
                ticket = ticket ?: throw Util.missingProperty("ticket", "ticket", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ActivateTicket?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Whether a null code or message is written depends on the writer's serializeNulls
        // setting.
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, value_.status)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("ticket")
        ticketAdapter.toJson(writer, value_.ticket)
        writer.endObject()
    }
}
