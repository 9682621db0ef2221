/*
 * Converts JSON objects to and from GetCities with Moshi, where status and cities are required and
 * code and message are optional. The delegate adapters are built once from the supplied Moshi
 * instance and shared by fromJson and writeGetCities. Reading matches keys against a prebuilt
 * options table and collects values in locals. The GetCities is built only after the whole object
 * is consumed, and writing always emits the four keys in a fixed order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.ticketappy.model.City

class GetCitiesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetCities>() {
    /**
     * Positions in this table are the branch numbers used in fromJson, so reordering these names
     * means renumbering those branches.
     */
    private val optionsJsonReader: JsonReader.Options =
        JsonReader.Options.of("status", "cities", "code", "message")

    /**
     * Required fields read through this adapter are checked for null in fromJson, since a JSON
     * null is not allowed for them.
     */
    private val stringJsonMapper: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "status")

    private val listOfCityJsonMapper: JsonAdapter<List<City>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, City::class.java), emptySet(),
                "cities")

    private val nullableStringJsonMapper: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    override fun toString(): String =
        "GeneratedJsonAdapter(GetCities)"

    override fun toJson(writer: JsonWriter, value: GetCities?) {
        writeGetCities(writer, value)
    }

    /**
     * Keys may arrive in any order, and a key seen twice keeps its last value. For
     * {"status":"ok","x":1,"cities":[]}, the x pair is skipped and the result has status "ok", an
     * empty city list, and null code and message.
     */
    override fun fromJson(reader: JsonReader): GetCities {
        reader.beginObject()
        var status: String? = null
        var cities_: List<City>? = null
        var code: String? = null
        var message: String? = null
        while (reader.hasNext()) {
            when(reader.selectName(optionsJsonReader)) {
                -1 -> {
                    // An unknown key needs both its name and its value consumed, or the next
                    // selectName would start in the middle of a pair.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a required key fails here with unexpectedNull, while
                // an absent key is caught only after the loop by missingProperty.
                0 -> status = stringJsonMapper.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)
                1 -> cities_ = listOfCityJsonMapper.fromJson(reader) ?: throw
                        Util.unexpectedNull("cities", "cities", reader)
                2 -> code = nullableStringJsonMapper.fromJson(reader)
                3 -> message = nullableStringJsonMapper.fromJson(reader)
            }
        }
        reader.endObject()
        // Required fields are verified only after endObject, so a missing cities key is reported
        // even when status was valid.
        return GetCities(status =
        status ?: throw Util.missingProperty("status", "status", reader),
            cities =
            cities_ ?: throw Util.missingProperty("cities", "cities", reader), code = code,
                message = message)
    }

    /**
     * Null code or message values still go through the delegate as JSON null; whether their names
     * survive depends on the writer's serializeNulls setting.
     */
    fun writeGetCities(writer: JsonWriter, value_: GetCities?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringJsonMapper.toJson(writer, value_.status)
        writer.name("cities")
        listOfCityJsonMapper.toJson(writer, value_.cities)
        writer.name("code")
        nullableStringJsonMapper.toJson(writer, value_.code)
        writer.name("message")
        nullableStringJsonMapper.toJson(writer, value_.message)
        writer.endObject()
    }
}
