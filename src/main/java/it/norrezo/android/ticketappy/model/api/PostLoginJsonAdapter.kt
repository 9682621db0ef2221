/*
 * Translates the login reply between JSON and PostLogin using Moshi. The constructor fetches one
 * delegate adapter per value type. fromJson walks the object key by key, keeps each value in a
 * local variable and builds PostLogin only after the object closes. toJson writes all eight
 * properties back in a fixed key order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused", "SpellCheckingInspection")
public class PostLoginJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PostLogin>() {
    /**
     * Key order sets the index that selectName returns, so "status" is 1 and "current_timestamp"
     * is 7; the when branches below rely on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action",
      "status",
      "code",
      "message",
      "change_device",
      "user_data",
      "locked_until",
      "current_timestamp")

    /**
     * Delegate for the two required keys; the last argument only names the property in error
     * messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "apiAction")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "code")

    /**
     * change_device and user_data take any JSON shape, so a nested object arrives as a Map and an
     * array as a List.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "changeDevice")

    /**
     * Boxed Int, so absent or null values stay null; a number that does not fit an Int fails the
     * read.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "lockedUntil")

    override fun fromJson(reader: JsonReader): PostLogin {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var changeDevice: Any? = null
        var userData: Any? = null
        var lockedUntil: Int? = null
        var currentTimestamp: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required key fails here at once, whereas a missing key is
                // caught only after the loop; a repeated key overwrites its earlier value.
                0 -> apiAction = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("apiAction", "api_action", reader)

                1 -> status = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)

                2 -> code = nullableStringAdapter.fromJson(reader)

                3 -> message = nullableStringAdapter.fromJson(reader)

                4 -> changeDevice = nullableAnyAdapter.fromJson(reader)

                5 -> userData = nullableAnyAdapter.fromJson(reader)

                6 -> lockedUntil = nullableIntAdapter.fromJson(reader)

                7 -> currentTimestamp = nullableIntAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only apiAction and status are checked; every other absent property becomes null.
        return PostLogin(
            apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            changeDevice = changeDevice,
            userData = userData,
            lockedUntil = lockedUntil,
            currentTimestamp = currentTimestamp
        )
    }

    /**
     * Null properties still get their names written; the writer's serializeNulls setting decides
     * whether those pairs reach the output.
     */
    override fun toJson(writer: JsonWriter, value_: PostLogin?) {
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

        writer.name("change_device")
        nullableAnyAdapter.toJson(writer, value_.changeDevice)

        writer.name("user_data")
        nullableAnyAdapter.toJson(writer, value_.userData)

        writer.name("locked_until")
        nullableIntAdapter.toJson(writer, value_.lockedUntil)

        writer.name("current_timestamp")
        nullableIntAdapter.toJson(writer, value_.currentTimestamp)

        writer.endObject()
    }

    /**
     * 31 is the exact length of the result: 21 prefix characters, 9 for the class name and 1 for
     * the parenthesis.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("PostLogin").append(')')
    }
}
