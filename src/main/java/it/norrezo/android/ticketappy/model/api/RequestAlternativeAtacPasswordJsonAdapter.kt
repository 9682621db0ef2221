/*
 * Reads and writes RequestAlternativeAtacPassword as a JSON object through three delegate
 * adapters, which are looked up from the Moshi instance once at construction. fromJson gathers
 * values into local nullables while it scans keys, then checks the required ones only after the
 * object closes. toJson hands off to encodeValue, which writes the same six keys in a fixed order,
 * so its output reads back through fromJson.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

import it.norrezo.android.ticketappy.model.AtacCredentials

class RequestAlternativeAtacPasswordJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RequestAlternativeAtacPassword>() {
    /**
     * selectName returns a position in this list, so the when branches below depend on this exact
     * order: 0 is api_action and 5 is new_password.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "api_action",
        "status",
        "code",
        "message",
        "credentials",
        "new_password",
    )

    /**
     * One adapter serves apiAction, status and newPassword; the name argument only labels lookup
     * errors.
     */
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

    private val credentialsAdapter: JsonAdapter<AtacCredentials> = moshi.adapter(
        AtacCredentials::class.java,
        emptySet(),
        "credentials",
    )

    override fun toJson(writer: JsonWriter, value: RequestAlternativeAtacPassword?) {
        return encodeValue(writer, value)
    }

    override fun fromJson(
        reader: JsonReader,
    ): RequestAlternativeAtacPassword {
        // Locals start null, so after the loop a null means the key was absent (or, for code and
        // message, that it held JSON null); a repeated key simply overwrites the earlier value.
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var credentials: AtacCredentials? = null
        var newPassword: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys outside options are dropped, name and value, so extra fields in the
                    // JSON do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A key present with JSON null fails here through unexpectedNull, which is a
                    // separate error from the missingProperty raised later for an absent key.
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
                4 -> {
                    credentials = credentialsAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "credentials",
                        "credentials",
                        reader,
                    )
                }
                5 -> {
                    newPassword = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "newPassword",
                        "new_password",
                        reader,
                    )
                }
                else -> {
                }
            }
        }
        reader.endObject()

        // Named arguments evaluate top to bottom, so when both credentials and new_password are
        // absent, the error names credentials.
        return RequestAlternativeAtacPassword(
            apiAction = apiAction ?: throw missingProperty(
                "apiAction",
                "api_action",
                reader,
            ),
            status = status ?: throw missingProperty("status", "status", reader),
            code = code,
            message = message,
            credentials = credentials ?: throw missingProperty(
                "credentials",
                "credentials",
                reader,
            ),
            newPassword = newPassword ?: throw missingProperty("newPassword", "new_password", reader),
        )
    }

    fun encodeValue(writer: JsonWriter, value: RequestAlternativeAtacPassword?) {
        // Null is refused rather than written as JSON null; wrap the adapter with nullSafe() to
        // allow it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_action")
        stringAdapter.toJson(writer, value.apiAction)

        writer.name("status")
        stringAdapter.toJson(writer, value.status)

        writer.name("code")
        // Whether a null code or message still emits its key depends on the writer's
        // serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.code)

        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)

        writer.name("credentials")
        credentialsAdapter.toJson(writer, value.credentials)

        writer.name("new_password")
        stringAdapter.toJson(writer, value.newPassword)

        writer.endObject()
    }

    /**
     * The capacity 52 is the exact length of the result: 21 for "GeneratedJsonAdapter(", 30 for
     * the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("RequestAlternativeAtacPassword").append(')')
    }
}
