/*
 * Reads and writes HideTicket as a JSON object with the keys status, code and message. fromJson
 * walks the keys, dispatches on each key's index in options, and builds the object once the reader
 * leaves it. toJson writes the three keys in the same order. One String adapter handles the
 * required status, and a second handles the nullable code and message.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class HideTicketJsonAdapter(moshi: Moshi) : JsonAdapter<HideTicket>() {
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
        "message")

    private val statusAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "status")

    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "code")

    /**
     * The capacity is the exact length: 32 is 21 prefix characters, plus 10 for HideTicket, plus
     * one parenthesis.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("HideTicket").append(')')
    }

    override fun fromJson(reader: JsonReader): HideTicket {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null status throws immediately, whereas a missing status key throws
                // only when the object is built below.
                0 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
                        reader)
                1 -> code = codeAdapter.fromJson(reader)
                2 -> message = codeAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are dropped name first, then value, so extra server fields
                    // never break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return HideTicket(
                status = status ?: throw Util.missingProperty("status", "status", reader),
                code = code,
                message = message
        )
    }

    /**
     * A null input throws; otherwise all three keys are written, and code and message are passed
     * through even when null.
     */
    override fun toJson(writer: JsonWriter, value_: HideTicket?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, value_.status)
        writer.name("code")
        codeAdapter.toJson(writer, value_.code)
        writer.name("message")
        codeAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
