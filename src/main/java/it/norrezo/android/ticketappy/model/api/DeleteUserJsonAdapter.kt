/*
 * Converts DeleteUser to and from a JSON object with keys status, code and message. Reading skips
 * unknown keys, lets code and message stay null, and demands a non-null status, failing at once on
 * an explicit null and after the object ends on a missing key. Writing emits the three keys in
 * order and rejects a null DeleteUser.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

/**
 * @see [DeleteUser]
 */
class DeleteUserJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeleteUser>() {
    /**
     * Positions here are the indices selectName returns: status 0, code 1, message 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
        "message")
    private val statusAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "status")
    /**
     * Shared by code and message.
     */
    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "code")

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun fromJson(reader: JsonReader): DeleteUser {
        var status: String? = null
        var code: String? = null
        var message: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null status throws immediately instead of being treated as absent.
                    status =
                        statusAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("status", "status",
                                reader)
                }
                1 -> code = codeAdapter.fromJson(reader)
                2 -> message = codeAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // For input {"code":"E1"} the loop ends with status still null, so construction throws a
        // missing-property error.
        return DeleteUser(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message
        )
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun toJson(writer: JsonWriter, value: DeleteUser?) {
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
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DeleteUser)"
}
