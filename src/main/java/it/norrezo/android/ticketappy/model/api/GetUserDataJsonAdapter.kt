/*
 * Converts GetUserData objects to and from JSON objects with the keys api_action, status, code,
 * message and user. fromJson streams the keys once and matches each against options by position.
 * It hands each value to the adapter for its type and builds the result after the closing brace.
 * toJson writes the same five keys in that fixed order. Three delegate adapters, taken from the
 * Moshi instance at construction, serve both directions.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.ticketappy.model.User

internal class GetUserDataJsonAdapter(moshi: Moshi) : JsonAdapter<GetUserData>() {
    /**
     * selectName returns a key's position in this list, so the order here must match the when
     * branches in fromJson, where api_action is 0 and user is 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status",
        "code", "message", "user")

    private val apiActionAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "apiAction")

    /**
     * Typed as nullable and reused for message, since both fields may be null or absent; a JSON
     * null there yields null.
     */
    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "code")

    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(), "user")

    /**
     * Capacity 33 is the exact length of the result: 21 characters of prefix, 11 for GetUserData
     * and one closing parenthesis.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("GetUserData").append(')')
    }

    override fun fromJson(reader: JsonReader): GetUserData {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var user: User? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A required value that is present but null fails here at once, while a required
                // key that never appears fails only after the loop; a repeated key overwrites the
                // earlier value.
                0 -> apiAction = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
                        "api_action", reader)
                1 -> status = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
                        reader)
                2 -> code = codeAdapter.fromJson(reader)
                3 -> message = codeAdapter.fromJson(reader)
                4 -> user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "user", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The unmatched name is consumed before its value, so the reader is positioned
                    // at the next key.
                    reader.skipValue()
                }
            }
        }
        // Missing required keys are detected only after the closing brace; code and message simply
        // stay null when absent.
        reader.endObject()
        return GetUserData(
                apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                code = code,
                message = message,
                user = user ?: throw Util.missingProperty("user", "user", reader)
        )
    }

    /**
     * A null GetUserData is rejected rather than written as a JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: GetUserData?) {
			if (value_ == null) {
				throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
			}
			writer.beginObject()
        writer.name("api_action")
        apiActionAdapter.toJson(writer, value_.apiAction)
        writer.name("status")
        apiActionAdapter.toJson(writer, value_.status)
        writer.name("code")
        codeAdapter.toJson(writer, value_.code)
        writer.name("message")
        codeAdapter.toJson(writer, value_.message)
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.endObject()
    }
}
