/*
 * Converts Registration to and from JSON using Moshi, and hands the nested user object to the
 * adapter Moshi supplies for User. fromJson collects values by key index and builds the object
 * only after endObject, so required keys are checked once the whole object has been read. toJson
 * emits all seven keys in declaration order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.ticketappy.model.User

@Suppress("unused", "SpellCheckingInspection")
public class RegistrationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Registration>() {
    /**
     * Indexes follow this order: "token" is 4, "otc" is 5 and "user" is 6, matching the when
     * branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action",
      "status",
      "code",
      "message",
      "token",
      "otc",
      "user")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "apiAction")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "code")

    /**
     * Nested user objects go through Moshi's User adapter; a null or absent user yields null.
     */
    private val nullableUserAdapter: JsonAdapter<User?> = moshi.adapter(User::class.java, emptySet(),
      "user")

    override fun fromJson(reader: JsonReader): Registration {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var token: String? = null
        var otc: String? = null
        var user: User? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // api_action and status must be non-null strings; a JSON null throws here, naming
                // both the property and its JSON key.
                0 -> apiAction = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("apiAction", "api_action", reader)

                1 -> status = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)

                2 -> code = nullableStringAdapter.fromJson(reader)

                3 -> message = nullableStringAdapter.fromJson(reader)

                4 -> token = nullableStringAdapter.fromJson(reader)

                5 -> otc = nullableStringAdapter.fromJson(reader)

                6 -> user = nullableUserAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing api_action or status throws here, so a reply with only code and message cannot
        // become a Registration.
        return Registration(
            apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            token = token,
            otc = otc,
            user = user
        )
    }

    /**
     * Writes the seven pairs in a fixed order whether or not they are null; dropping null pairs is
     * left to the writer's serializeNulls flag.
     */
    override fun toJson(writer: JsonWriter, value_: Registration?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("api_action")
        stringAdapter.toJson(writer, value_.apiAction)

        writer.name("status")
        stringAdapter.toJson(writer, value_.status)

        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)

        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)

        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)

        writer.name("otc")
        nullableStringAdapter.toJson(writer, value_.otc)

        writer.name("user")
        nullableUserAdapter.toJson(writer, value_.user)

        writer.endObject()
    }

    /**
     * 34 matches the finished string: 21 prefix characters, 12 for the class name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("Registration").append(')')
    }
}
