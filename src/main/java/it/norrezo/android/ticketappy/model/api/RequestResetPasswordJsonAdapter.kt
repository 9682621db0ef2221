/*
 * Reads and writes RequestResetPassword, whose JSON object has only the four shared keys. fromJson
 * makes one pass over the keys, keeping matches in locals and ignoring the rest, then requires
 * api_action and status. encodeValue, called by toJson, writes the same four keys back in the same
 * order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class RequestResetPasswordJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RequestResetPassword>() {
    /**
     * The when branches use these positions, 0 to 3, so adding or reordering a key means
     * renumbering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "api_action",
        "status",
        "code",
        "message",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "apiAction",
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "code",
    )

    override fun toJson(writer: JsonWriter, value: RequestResetPassword?) {
        return encodeValue(writer, value)
    }

    override fun fromJson(reader: JsonReader): RequestResetPassword {
        // Values land in nullable locals so that absence can be detected once the whole object is
        // read.
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // JSON null for api_action or status throws at once, while code and message
                    // below accept null.
                    apiAction = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "apiAction",
                        "api_action",
                        reader,
                    )
                }
                1 -> {
                    status = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "status",
                        "status",
                        reader,
                    )
                }
                2 -> {
                    code = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    message = nullableStringAdapter.fromJson(reader)
                }
                else -> {
                }
            }
        }
        // Consumes the closing brace; returning without it would leave the enclosing reader
        // mid-object.
        reader.endObject()

        // For example, {"api_action":"reset"} gets through the loop but fails here on status.
        return RequestResetPassword(
            apiAction = apiAction ?: throw missingProperty(
                "apiAction",
                "api_action",
                reader,
            ),
            status = status ?: throw missingProperty("status", "status", reader),
            code = code,
            message = message,
        )
    }

    fun encodeValue(writer: JsonWriter, value: RequestResetPassword?) {
        // Refuses null instead of emitting JSON null; nullSafe() is the way to accept it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_action")
        stringAdapter.toJson(writer, value.apiAction)

        writer.name("status")
        stringAdapter.toJson(writer, value.status)

        writer.name("code")
        nullableStringAdapter.toJson(writer, value.code)

        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)

        writer.endObject()
    }

    /**
     * The capacity 42 is exactly 21 + 20 + 1, the length of the string built.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("RequestResetPassword").append(')')
    }
}
