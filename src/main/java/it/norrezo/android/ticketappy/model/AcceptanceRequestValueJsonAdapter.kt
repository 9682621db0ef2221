/*
 * Converts AcceptanceRequestValue to and from a JSON object with keys text, value and default.
 * fromJson reads each known key into a local and skips unknown ones. It builds the record only
 * after endObject, so a missing key fails there. toJson writes all three keys in a fixed order.
 * The delegate adapters are obtained from Moshi once, at construction.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class AcceptanceRequestValueJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AcceptanceRequestValue>() {
    /**
     * Position in this list is the index that fromJson's when branches on, so reordering it means
     * renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text",
            "value",
            "default")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
            "text")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
            emptySet(), "value")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "default")

    /**
     * 44 is the exact label length: 21 for the prefix, 22 for the class name, 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("AcceptanceRequestValue").append(')') }

    override fun fromJson(reader: JsonReader): AcceptanceRequestValue {
        var text: String? = null
        var value_: Int? = null
        var default: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName yields 0 to 2 for a known key or -1 otherwise; a repeated key overwrites
            // the earlier value.
            when (reader.selectName(options)) {
                0 -> text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text",
                        reader)
                1 -> value_ = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
                        reader)
                2 -> default = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("default",
                        "default", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AcceptanceRequestValue(
                text = text ?: throw Util.missingProperty("text", "text", reader),
                value = value_ ?: throw Util.missingProperty("value__", "value", reader),
                default = default ?: throw Util.missingProperty("default", "default", reader)
        )
    }

    /**
     * A null record throws; wrap the adapter with nullSafe() to write null.
     */
    override fun toJson(writer: JsonWriter, value_: AcceptanceRequestValue?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value_.text)
        writer.name("value")
        intAdapter.toJson(writer, value_.value)
        writer.name("default")
        booleanAdapter.toJson(writer, value_.default)
        writer.endObject()
    }
}
