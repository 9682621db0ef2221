/*
 * Reads and writes ConfirmAtacPassword as a JSON object with keys api_action, status, code and
 * message. fromJson gathers values into locals, skips unknown keys, and constructs the object
 * after the closing brace, requiring api_action and status to be present and non-null. toJson
 * writes the same four keys in order and rejects a null value.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

/**
 * @see [ConfirmAtacPassword]
 */
class ConfirmAtacPasswordJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ConfirmAtacPassword>() {
    /**
     * selectName returns positions in this list, so api_action is 0 and message is 3, matching the
     * when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status",
        "code", "message")
    /**
     * Serves api_action and status; it may return null for a JSON null, which fromJson turns into
     * an error.
     */
    private val apiActionAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "apiAction")
    /**
     * Serves both code and message, which are allowed to be null.
     */
    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "code")

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun fromJson(reader: JsonReader): ConfirmAtacPassword {
        // Locals start null so absence can be detected after the loop; a duplicated key keeps its
        // last value.
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value too keeps the reader positioned at the next name.
                    reader.skipValue()
                }
                0 -> {
                            // An explicit null fails immediately, reporting the current JSON path.
                            apiAction =
                                apiActionAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("apiAction",
                                        "api_action", reader)
                        }
                1 -> {
                            status =
                                apiActionAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("status",
                                        "status", reader)
                        }
                2 -> code = codeAdapter.fromJson(reader)
                3 -> message = codeAdapter.fromJson(reader)
            }
        }
        // Required-property checks run after endObject because only then is it known that a key
        // never appeared; input {"status":"ok"} fails for missing api_action.
        reader.endObject()
        return ConfirmAtacPassword(
            apiAction = apiAction ?: throw Util.missingProperty("apiAction",
                "api_action", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message
        )
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun toJson(writer: JsonWriter, value: ConfirmAtacPassword?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // A null code or message is handed to the string adapter, which writes a JSON null that
        // the writer may drop depending on serializeNulls.
        writer.beginObject()
        writer.name("api_action")
        apiActionAdapter.toJson(writer, value.apiAction)
        writer.name("status")
        apiActionAdapter.toJson(writer, value.status)
        writer.name("code")
        codeAdapter.toJson(writer, value.code)
        writer.name("message")
        codeAdapter.toJson(writer, value.message)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ConfirmAtacPassword)"
}
