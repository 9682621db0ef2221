/*
 * Converts between the API's passes JSON object and GetAtacPasses. fromJson stores each recognised
 * key in a local nullable variable while walking the object and builds the result only after the
 * object is closed, so the required status can be checked at the end. code, message and pass_list
 * may be absent or null. toJson writes the same four keys in a fixed order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util


import it.norrezo.android.ticketappy.model.AtacPass

class GetAtacPassesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetAtacPasses>() {
    /**
     * The position of each name is the branch number in fromJson, so reordering this list means
     * renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "message",
            "pass_list")

    private val statusAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "status")

    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "code")

    private val passListAdapter: JsonAdapter<List<AtacPass>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
            AtacPass::class.java), emptySet(), "passList")

    /**
     * Capacity 35 is the exact length: 21 characters for "GeneratedJsonAdapter(", 13 for
     * "GetAtacPasses" and 1 for ")".
     */
    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("GetAtacPasses").append(')')
    }

    override fun fromJson(reader: JsonReader): GetAtacPasses {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var passList: List<AtacPass>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here immediately; a missing status key fails
                    // only after the loop.
                    status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                            "status", reader)
                }

                1 -> code = codeAdapter.fromJson(reader)
                2 -> message = codeAdapter.fromJson(reader)
                3 -> passList = passListAdapter.fromJson(reader)
                -1 -> {
                    // An unknown key is skipped together with its value so the next selectName
                    // starts at a name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GetAtacPasses(status ?: throw Util.missingProperty("status", "status", reader), code,
                message, passList)
    }

    override fun toJson(writer: JsonWriter,
            value: GetAtacPasses?) {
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
        writer.name("pass_list")
        passListAdapter.toJson(writer, value.passList)
        writer.endObject()
    }
}
