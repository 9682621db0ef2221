/*
 * Reads and writes GetPasses with Moshi, where only status is required and code, message and
 * pass_list may be absent or null. The delegates are built once from the given Moshi and shared by
 * fromJson and writeGetPasses. Reading matches keys against a prebuilt options table and fills
 * locals, which become a GetPasses only after the whole object is consumed.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.ticketappy.model.Pass

class GetPassesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetPasses>() {
    private val optionsJsonReader: JsonReader.Options =
        JsonReader.Options.of("status", "code", "message", "pass_list")

    private val stringJsonMapper: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "status")

    private val nullableStringJsonMapper: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    /**
     * Its fromJson result is stored without a null check, so a JSON null pass_list and an absent
     * key both give a null passList.
     */
    private val listOfPassJsonMapper: JsonAdapter<List<Pass>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Pass::class.java),
                emptySet(), "passList")

    override fun toString(): String =
        "GeneratedJsonAdapter(GetPasses)"

    override fun toJson(writer: JsonWriter, value: GetPasses?) {
        writeGetPasses(writer, value)
    }

    override fun fromJson(reader: JsonReader): GetPasses {
        reader.beginObject()
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var passList: List<Pass>? = null
        // For {"status":"ok"}, the loop ends after status and the result has null code, message
        // and passList; only a missing or null status throws.
        while (reader.hasNext()) {
            when(reader.selectName(optionsJsonReader)) {
                -1 -> {
                    // Unrecognised keys are skipped as a name and value pair, so the reader stays
                    // aligned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> status = stringJsonMapper.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)
                1 -> code = nullableStringJsonMapper.fromJson(reader)
                2 -> message = nullableStringJsonMapper.fromJson(reader)
                3 -> passList = listOfPassJsonMapper.fromJson(reader)
            }
        }
        reader.endObject()
        return GetPasses(status = status ?: throw Util.missingProperty("status", "status", reader),
                code = code, message = message, passList = passList)
    }

    /**
     * Keys are written in the order status, code, message, pass_list; toJson funnels here, and a
     * null value throws unless the adapter is wrapped with nullSafe().
     */
    fun writeGetPasses(writer: JsonWriter, value_: GetPasses?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringJsonMapper.toJson(writer, value_.status)
        writer.name("code")
        nullableStringJsonMapper.toJson(writer, value_.code)
        writer.name("message")
        nullableStringJsonMapper.toJson(writer, value_.message)
        writer.name("pass_list")
        listOfPassJsonMapper.toJson(writer, value_.passList)
        writer.endObject()
    }
}
