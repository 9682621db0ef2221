/*
 * Reads and writes GetAtacTrainStations as a JSON object with status, code, message and stations
 * keys. Each key read in fromJson goes into a local variable; after endObject the constructor
 * receives them, and status must by then hold a value. A repeated key overwrites the earlier
 * value, and keys outside the four are ignored. toJson emits all four keys in one order whatever
 * order they were read in.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util


class GetAtacTrainStationsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetAtacTrainStations>() {
    /**
     * Branches 0 to 3 in fromJson map to these names by index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "message",
            "stations")

    private val statusAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "status")

    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "code")

    private val stationsAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
            String::class.java), emptySet(), "stations")

    /**
     * 42 is 21 characters of prefix, 20 of "GetAtacTrainStations" and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("GetAtacTrainStations").append(')')
    }

    override fun fromJson(reader: JsonReader): GetAtacTrainStations {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var stations: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                            "status", reader)
                }

                1 -> code = codeAdapter.fromJson(reader)
                // message has no adapter of its own; the nullable String adapter built for code
                // serves both.
                2 -> message = codeAdapter.fromJson(reader)
                3 -> stations = stationsAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing status throws missingProperty here, after the whole object has been consumed.
        return GetAtacTrainStations(status ?: throw Util.missingProperty("status", "status", reader),
                code, message, stations)
    }

    override fun toJson(writer: JsonWriter,
            value: GetAtacTrainStations?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.name("code")
        codeAdapter.toJson(writer, value.code)
        writer.name("message")
        codeAdapter.toJson(writer, value.message)
        writer.name("stations")
        stationsAdapter.toJson(writer, value.stations)
        writer.endObject()
    }
}
