/*
 * Converts AtacCredentials to and from a JSON object with keys name, surname, password and email.
 * All four are non-null strings sharing one adapter. fromJson rejects a null for any of them while
 * reading and rejects a missing one after endObject, naming the key in the error. Unknown keys are
 * skipped and a repeated key keeps its last value. toJson writes the four keys in that order and
 * throws on a null record.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class AtacCredentialsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AtacCredentials>() {
    /**
     * Position in this list is the index matched in fromJson, e.g. "password" is 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "surname", "password",
            "email")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "name")

    /**
     * 37 = 21 for the prefix + 15 for the class name + 1.
     */
    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(").append("AtacCredentials").append(')') }

    override fun fromJson(reader: JsonReader): AtacCredentials {
        var name: String? = null
        var surname: String? = null
        var password: String? = null
        var email: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                        reader)
                1 -> surname = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("surname",
                        "surname", reader)
                2 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
                        "password", reader)
                3 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Presence checks run only after the whole object is consumed, so the reader is already
        // past it when a missing key is reported.
        reader.endObject()
        return AtacCredentials(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                surname = surname ?: throw Util.missingProperty("surname", "surname", reader),
                password = password ?: throw Util.missingProperty("password", "password", reader),
                email = email ?: throw Util.missingProperty("email", "email", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AtacCredentials?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("surname")
        stringAdapter.toJson(writer, value_.surname)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.endObject()
    }
}
