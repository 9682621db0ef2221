/*
 * Converts ForceExpiration to and from a JSON object with keys status, code, message and ticket.
 * The ticket value is delegated to Moshi's adapter for Ticket, so its inner shape is handled
 * there. Reading requires both status and ticket, skips unknown keys and keeps code and message
 * nullable; writing emits all four keys in order and rejects a null value.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

import it.norrezo.android.ticketappy.model.Ticket

/**
 * @see [ForceExpiration]
 */
internal class ForceExpirationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ForceExpiration>() {
    /**
     * Index order matters: ticket is 3 both in this list and in the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
        "message", "ticket")
    private val statusAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "status")
    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "code")
    /**
     * Typed nullable because the adapter yields null for a JSON null ticket, which fromJson then
     * rejects.
     */
    private val ticketAdapter: JsonAdapter<Ticket?> =
        moshi.adapter(Ticket::class.java, emptySet(), "ticket")

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun fromJson(reader: JsonReader): ForceExpiration {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var ticket: Ticket? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                            status =
                                statusAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("status",
                                        "status", reader)
                        }
                1 -> code = codeAdapter.fromJson(reader)
                2 -> message = codeAdapter.fromJson(reader)
                // ticket is required like status: an explicit null throws here, and an absent key
                // throws after the loop.
                3 -> {
                            ticket =
                                ticketAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("ticket",
                                        "ticket", reader)
                        }
            }
        }
        reader.endObject()
        // Input {"status":"ok","ticket":null} fails in the ticket branch, while {"status":"ok"}
        // gets here and fails for missing ticket.
        return ForceExpiration(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            ticket = ticket ?: throw Util.missingProperty("ticket", "ticket", reader)
        )
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun toJson(writer: JsonWriter, value: ForceExpiration?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.name("code")
        codeAdapter.toJson(writer, value.code)
        writer.name("message")
        codeAdapter.toJson(writer, value.message)
        writer.name("ticket")
        ticketAdapter.toJson(writer, value.ticket)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ForceExpiration)"
}
