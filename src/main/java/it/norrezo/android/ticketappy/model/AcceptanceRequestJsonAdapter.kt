/*
 * Reads and writes AcceptanceRequest as JSON with Moshi. fromJson walks the object once, matches
 * each key against options by index, hands the value to a typed adapter and keeps it in a local,
 * skipping unknown keys. After the object closes, it builds the data class and throws a
 * JsonDataException when a required field (id, order, version, XaoAppId) is absent or null. toJson
 * writes every field under its JSON name in a fixed order.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.`internal`.Util

class AcceptanceRequestJsonAdapter(moshi: Moshi) : JsonAdapter<AcceptanceRequest>() {
    /**
     * The position of each name is the index selectName returns, so this list must stay aligned
     * with the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id",
            "title",
            "text",
            "values",
            "link",
            "order",
            "version",
            "XaoAppId",
            "saved_response",
            "ask")

    /**
     * One Int adapter serves id, order and version. The last argument is only the property name
     * Moshi uses in error messages.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "id")

    /**
     * Shared by title, text and link.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "title")

    private val nullableListOfNullableAcceptanceRequestValueAdapter:
            JsonAdapter<List<AcceptanceRequestValue>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            AcceptanceRequestValue::class.java), emptySet(), "values")

    /**
     * A non-null String adapter for appId; a JSON null is turned into an error in fromJson.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "appId")

    private val nullableAcceptanceRequestSavedResponseAdapter:
            JsonAdapter<AcceptanceRequestSavedResponse?> =
            moshi.adapter(AcceptanceRequestSavedResponse::class.java, emptySet(), "savedResponse")

    /**
     * javaObjectType gives a boxed Boolean, so ask can come back as null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ask")

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("AcceptanceRequest").append(')')
    }

    override fun fromJson(reader:
                          JsonReader
    ): AcceptanceRequest {
        // Locals start null, so a null after the loop means the key never appeared; required ones
        // are then reported as missing.
        var id: Int? = null
        var title: String? = null
        var text: String? = null
        var values: List<AcceptanceRequestValue>? = null
        var link: String? = null
        var order: Int? = null
        var version: Int? = null
        var XaoAppId: String? = null
        var savedResponse: AcceptanceRequestSavedResponse? = null
        var ask: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index into options, or -1 for a key not listed there.
            when (reader.selectName(options)) {
                // A required field that is present but null fails at once with unexpectedNull,
                // naming both the Kotlin property and the JSON key, such as appId and XaoAppId.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> title = nullableStringAdapter.fromJson(reader)
                2 -> text = nullableStringAdapter.fromJson(reader)
                3 -> values = nullableListOfNullableAcceptanceRequestValueAdapter.fromJson(reader)
                4 -> link = nullableStringAdapter.fromJson(reader)
                5 -> order = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("order", "order",
                        reader)
                6 -> version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                7 -> XaoAppId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId",
                        "XaoAppId", reader)
                8 -> savedResponse = nullableAcceptanceRequestSavedResponseAdapter.fromJson(reader)
                9 -> ask = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skips are needed: first the name, then its whole value however nested,
                    // so the reader lands on the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A required key absent from the object throws missingProperty here; optional ones stay
        // null. For example, {"id":1,"order":2,"version":3} without XaoAppId fails on appId.
        return AcceptanceRequest(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                title = title,
                text = text,
                values = values,
                link = link,
                order = order ?: throw Util.missingProperty("order", "order", reader),
                version = version ?: throw Util.missingProperty("version", "version", reader),
                appId = XaoAppId ?: throw Util.missingProperty("appId", "XaoAppId", reader),
                savedResponse = savedResponse,
                ask = ask
        )
    }

    override fun toJson(writer: JsonWriter, value: AcceptanceRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writeFields(writer, value)
    }

    /**
     * Keys are written in this order, using the JSON names XaoAppId and saved_response where they
     * differ from the Kotlin names.
     */
    fun writeFields(writer: JsonWriter, value_: AcceptanceRequest) {
            writer.beginObject()
            writer.name("id")
            intAdapter.toJson(writer, value_.id)
            writer.name("title")
            nullableStringAdapter.toJson(writer, value_.title)
            writer.name("text")
            nullableStringAdapter.toJson(writer, value_.text)
            writer.name("values")
            nullableListOfNullableAcceptanceRequestValueAdapter.toJson(writer, value_.values)
            writer.name("link")
            nullableStringAdapter.toJson(writer, value_.link)
            writer.name("order")
            intAdapter.toJson(writer, value_.order)
            writer.name("version")
            intAdapter.toJson(writer, value_.version)
            writer.name("XaoAppId")
            stringAdapter.toJson(writer, value_.appId)
            writer.name("saved_response")
            nullableAcceptanceRequestSavedResponseAdapter.toJson(writer, value_.savedResponse)
            writer.name("ask")
            nullableBooleanAdapter.toJson(writer, value_.ask)
            writer.endObject()
    }
}
