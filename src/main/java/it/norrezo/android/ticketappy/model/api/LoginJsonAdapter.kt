/*
 * Maps Login to and from a JSON object with twelve keys. fromJson reads the keys in any order,
 * matches each to its position in options and stores the value in a local. After the object
 * closes, it checks the two required fields and builds Login. toJson writes all twelve keys in
 * options order. Three delegate adapters serve every field: one for required strings, one shared
 * by the nine nullable strings and one for the optional user.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.ticketappy.model.User

internal class LoginJsonAdapter(moshi: Moshi) : JsonAdapter<Login>() {
    /**
     * Each name's position is its selectName result, so adding or reordering a key means changing
     * the when branches and the writes in toJson together; for example, apple_id sits at 7 and
     * lands in appleId.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action",
        "status",
        "code",
        "message",
        "email",
        "name",
        "surname",
        "apple_id",
        "apple_token",
        "token",
        "otc",
        "user")

    private val apiActionAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "apiAction")

    /**
     * Shared by the nullable string fields, from code through otc.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "code")

    /**
     * Declared nullable, unlike the user adapter in GetUserDataJsonAdapter, because Login accepts
     * a null or absent user.
     */
    private val userAdapter: JsonAdapter<User?> = moshi.adapter(User::class.java, emptySet(), "user")

    /**
     * The capacity is 27: 21 prefix characters, plus 5 for Login, plus one parenthesis.
     */
    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Login").append(')')
    }

    override fun fromJson(reader: JsonReader): Login {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var email: String? = null
        var name: String? = null
        var surname: String? = null
        var appleId: String? = null
        var appleToken: String? = null
        var token: String? = null
        var otc: String? = null
        var user: User? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Only apiAction and status reject an explicit null; branches 2 to 11 accept null
                // and leave the field null.
                0 -> apiAction = apiActionAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("apiAction", "api_action", reader)
                1 -> status = apiActionAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("status", "status", reader)
                2 -> code = stringAdapter.fromJson(reader)
                3 -> message = stringAdapter.fromJson(reader)
                4 -> email = stringAdapter.fromJson(reader)
                5 -> name = stringAdapter.fromJson(reader)
                6 -> surname = stringAdapter.fromJson(reader)
                7 -> appleId = stringAdapter.fromJson(reader)
                8 -> appleToken = stringAdapter.fromJson(reader)
                9 -> token = stringAdapter.fromJson(reader)
                10 -> otc = stringAdapter.fromJson(reader)
                // A JSON null for user is kept as null rather than rejected, and a repeated key
                // keeps the last value read.
                11 -> user = userAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Required keys are checked only here; for example, a body with status but no api_action
        // fails with missingProperty naming api_action.
        reader.endObject()
        return Login(
                apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action",
                        reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                code = code,
                message = message,
                email = email,
                name = name,
                surname = surname,
                appleId = appleId,
                appleToken = appleToken,
                token = token,
                otc = otc,
                user = user
        )
    }

    /**
     * A null Login is refused; otherwise every key is written in options order, nullable ones
     * included.
     */
    override fun toJson(writer: JsonWriter, value_: Login?) {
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
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("surname")
        stringAdapter.toJson(writer, value_.surname)
        writer.name("apple_id")
        stringAdapter.toJson(writer, value_.appleId)
        writer.name("apple_token")
        stringAdapter.toJson(writer, value_.appleToken)
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.name("otc")
        stringAdapter.toJson(writer, value_.otc)
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.endObject()
    }
}
