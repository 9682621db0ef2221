/*
 * Reads and writes AcceptanceRequestSavedResponse with Moshi. fromJson matches value, date and
 * version by index, skips unknown keys, and throws if any of the three is null or missing. toJson
 * writes them back in that order.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class AcceptanceRequestSavedResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AcceptanceRequestSavedResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("value",
            "date",
            "version")

    /**
     * One Int adapter serves both value and version.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "value")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "date")

    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("AcceptanceRequestSavedResponse").append(')')
    }

    override fun fromJson(reader:
                          JsonReader
    ): AcceptanceRequestSavedResponse {
        // A null after the loop means the key was absent.
        var value_: Int? = null
        var date: String? = null
        var version: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Errors for this key report the property as value__ alongside the JSON name
                // value.
                0 -> value_ = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
                        reader)
                1 -> date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
                        reader)
                2 -> version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skips the unknown key and its whole value, so the loop resumes at the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any of the three keys missing throws missingProperty; for example,
        // {"value":1,"date":"x"} fails on version.
        return AcceptanceRequestSavedResponse(
                value = value_ ?: throw Util.missingProperty("value__", "value", reader),
                date = date ?: throw Util.missingProperty("date", "date", reader),
                version = version ?: throw Util.missingProperty("version", "version", reader)
        )
    }

    /**
     * Null is refused; non-null values are written by writeFields.
     */
    override fun toJson(writer: JsonWriter, value: AcceptanceRequestSavedResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writeFields(writer, value)
    }

    fun writeFields(writer: JsonWriter, value_: AcceptanceRequestSavedResponse) {
            writer.beginObject()
            writer.name("value")
            intAdapter.toJson(writer, value_.value)
            writer.name("date")
            stringAdapter.toJson(writer, value_.date)
            writer.name("version")
            intAdapter.toJson(writer, value_.version)
            writer.endObject()
    }
}
