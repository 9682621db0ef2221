/*
 * Serializes Logout to and from a JSON object with the keys api_action, status, code and message.
 * fromJson consumes the object key by key and routes each value to a local through its selectName
 * index, skipping unknown keys. After endObject it constructs Logout, but only once both required
 * strings are present. toJson emits the four keys in fixed order. One required-string adapter and
 * one nullable-string adapter are created once from the Moshi instance and shared by both
 * directions.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class LogoutJsonAdapter(moshi: Moshi) : JsonAdapter<Logout>() {
    /**
     * Indexes 0 to 3 here must line up with the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status",
        "code", "message")

    private val apiActionAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "apiAction")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "code")

    /**
     * The capacity is 28: 21 prefix characters, plus 6 for Logout, plus one parenthesis.
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Logout").append(')')
    }

    override fun fromJson(reader: JsonReader): Logout {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // apiAction and status share one non-null String adapter, so a JSON null for
                // either throws at this point.
                0 -> apiAction = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
                        "api_action", reader)
                1 -> status = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
                        reader)
                // code and message may be null, and a repeated key keeps the last value read.
                2 -> code = stringAdapter.fromJson(reader)
                3 -> message = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The unknown name is skipped before its value so that the next hasNext check
                    // starts at a fresh key.
                    reader.skipValue()
                }
            }
        }
        // Once the object has closed, a missing api_action or status throws missingProperty.
        reader.endObject()
        return Logout(
                apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                code = code,
                message = message
        )
    }

    /**
     * A null Logout throws instead of being written as a JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: Logout?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_action")
        apiActionAdapter.toJson(writer, value_.apiAction)
        writer.name("status")
        apiActionAdapter.toJson(writer, value_.status)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
