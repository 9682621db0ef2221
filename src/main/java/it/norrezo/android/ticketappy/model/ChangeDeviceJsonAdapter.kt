/*
 * Converts ChangeDevice to and from a JSON object with six keys, none required. fromJson keeps
 * each recognised value in a local, skips any other key, and builds the object once the closing
 * brace is read; toJson writes the same keys back in the order of the options list.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ChangeDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<ChangeDevice>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "status", "timestamp", "timeout",
        "device_id", "method", "code"
    )

    /**
     * Typed String?, so the four text fields take a JSON null as readily as an absent key.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "status"
    )

    private val nullableIntegerAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "timestamp"
    )

    override fun toString(): String {
        // 34 is the exact length: 21 for "GeneratedJsonAdapter(", 12 for "ChangeDevice" and 1 for
        // the closing parenthesis.
        return StringBuilder(34).apply {
            append("GeneratedJsonAdapter(").append("ChangeDevice").append(')')
        }.toString()
    }

    /**
     * Never throws for a missing or null key: {} yields a ChangeDevice with all six fields null,
     * and a repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): ChangeDevice {
        reader.beginObject()
        var status: String? = null
        var timestamp: Int? = null
        var timeout: Int? = null
        var deviceId: String? = null
        var method: String? = null
        var code: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> status = stringAdapter.fromJson(reader)
                1 -> timestamp = nullableIntegerAdapter.fromJson(reader)
                2 -> timeout = nullableIntegerAdapter.fromJson(reader)
                3 -> deviceId = stringAdapter.fromJson(reader)
                4 -> method = stringAdapter.fromJson(reader)
                5 -> code = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The unmatched name is still pending after selectName, so it is skipped
                    // before its value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ChangeDevice(
            status = status,
            timestamp = timestamp,
            timeout = timeout,
            deviceId = deviceId,
            method = method,
            code = code
        )
    }

    override fun toJson(writer: JsonWriter, value_: ChangeDevice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // As every field is optional, a value written here and read back gives an equal object
        // whether or not the writer keeps nulls.
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("timestamp")
        nullableIntegerAdapter.toJson(writer, value_.timestamp)
        writer.name("timeout")
        nullableIntegerAdapter.toJson(writer, value_.timeout)
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("method")
        stringAdapter.toJson(writer, value_.method)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.endObject()
    }
}
