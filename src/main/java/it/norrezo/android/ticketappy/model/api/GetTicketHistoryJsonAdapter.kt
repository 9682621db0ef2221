/*
 * Reads and writes GetTicketHistory with Moshi, where only status is required and tickets, code
 * and message may be null or absent. The delegates are built once from the given Moshi and shared
 * by fromJson and writeGetTicketHistory. Reading fills locals through a prebuilt options table and
 * builds the object after endObject, while writing emits every key in a fixed order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import it.norrezo.android.ticketappy.model.Ticket
import com.squareup.moshi.internal.Util

class GetTicketHistoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetTicketHistory>() {
    private val optionsJsonReader: JsonReader.Options =
        JsonReader.Options.of("status", "code", "message", "tickets")

    private val stringJsonMapper: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "status")

    private val nullableStringJsonMapper: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    /**
     * Declared with a nullable list type, so fromJson can keep a JSON null for tickets without
     * throwing.
     */
    private val listOfTicketJsonMapper: JsonAdapter<List<Ticket>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Ticket::class.java),
                emptySet(), "tickets")

    override fun toString(): String =
        "GeneratedJsonAdapter(GetTicketHistory)"

    override fun toJson(writer: JsonWriter, value: GetTicketHistory?) {
        writeGetTicketHistory(writer, value)
    }

    override fun fromJson(reader: JsonReader): GetTicketHistory {
        reader.beginObject()
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var tickets: List<Ticket>? = null
        // Both {"status":"ok"} and {"status":"ok","tickets":null} give a null tickets list, while
        // a missing or null status throws.
        while (reader.hasNext()) {
            when(reader.selectName(optionsJsonReader)) {
                -1 -> {
                    // An unrecognised key has its name and value both skipped, so the loop resumes
                    // on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> status = stringJsonMapper.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)
                1 -> code = nullableStringJsonMapper.fromJson(reader)
                2 -> message = nullableStringJsonMapper.fromJson(reader)
                3 -> tickets = listOfTicketJsonMapper.fromJson(reader)
            }
        }
        reader.endObject()
        // Only status is checked after endObject; every other local goes into the constructor as
        // it was read.
        return GetTicketHistory(status = status ?:
                throw Util.missingProperty("status", "status", reader), code = code,
                message = message, tickets = tickets)
    }

    /**
     * toJson delegates here, so a null GetTicketHistory throws unless the adapter is wrapped with
     * nullSafe(); the tickets key is written even when its list is null.
     */
    fun writeGetTicketHistory(writer: JsonWriter, value_: GetTicketHistory?) {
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
