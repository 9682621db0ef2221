/*
 * Maps AtacConfiguration to and from a JSON object with snake_case keys. Every property is
 * nullable, so fromJson never fails on a missing or null key. An empty object {} yields a record
 * with all three fields null. Unknown keys are skipped, and a repeated key keeps its last value.
 * toJson always names all three keys.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AtacConfigurationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AtacConfiguration>() {
    /**
     * Order here fixes the indexes 0 to 2 that fromJson's when branches on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("reseller_id",
            "connection_key",
            "time_offset")

    private val stringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, emptySet(), "resellerId")

    /**
     * The boxed Integer type lets this adapter read and write JSON null, which time_offset needs.
     */
    private val integerAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
            emptySet(), "timeOffset")

    /**
     * Capacity 39 equals the label's length: 21 + 17 + 1.
     */
    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("AtacConfiguration").append(')') }

    override fun fromJson(reader: JsonReader): AtacConfiguration {
        var resellerId: String? = null
        var connectionKey: String? = null
        var timeOffset: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> resellerId = stringAdapter.fromJson(reader)
                1 -> connectionKey = stringAdapter.fromJson(reader)
                2 -> timeOffset = integerAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AtacConfiguration(
                resellerId = resellerId,
                connectionKey = connectionKey,
                timeOffset = timeOffset
        )
    }

    /**
     * A null record throws instead of writing null.
     */
    override fun toJson(writer: JsonWriter, value_: AtacConfiguration?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("reseller_id")
        stringAdapter.toJson(writer, value_.resellerId)
        writer.name("connection_key")
        stringAdapter.toJson(writer, value_.connectionKey)
        writer.name("time_offset")
        integerAdapter.toJson(writer, value_.timeOffset)
        writer.endObject()
    }
}
