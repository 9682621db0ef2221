/*
 * Converts City objects to and from JSON objects with five keys, using Moshi's JsonReader and
 * JsonWriter. The options list fixes the key order that the when branches in fromJson depend on.
 * The string and int child adapters are built once from the Moshi instance and used in both
 * directions. fromJson gathers each field into a local and builds City only after the whole object
 * has been read, so all five keys are required and none may be null.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CityJsonAdapter(moshi: Moshi) : JsonAdapter<City>() {
    /**
     * selectName returns the position in this list, so "id" is 0 and "invoice" is 4; adding or
     * reordering a key means renumbering the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "service", "apiController", "invoice")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet<Annotation>(), "id")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet<Annotation>(), "invoice")

    override fun toString(): String = "GeneratedJsonAdapter(City)"

    override fun fromJson(reader: JsonReader): City {
        reader.beginObject()
        var id: String? = null
        var name: String? = null
        var service: String? = null
        var apiController: String? = null
        var invoice: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a null value fails here, while reading, with the
                // error Util.unexpectedNull builds; a repeated key simply overwrites the earlier
                // value.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                2 -> service = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("service", "service", reader)
                3 -> apiController = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiController", "apiController", reader)
                4 -> invoice = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("invoice", "invoice", reader)
                -1 -> {
                    // selectName returns -1 without consuming an unknown name, so the name must be
                    // skipped before its value; an extra entry such as "region": {...} is
                    // discarded whole.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Missing keys are reported only here, after endObject, and only the first one in
        // constructor order: with both "id" and "invoice" absent, the error names "id".
        return City(id ?: throw Util.missingProperty("id", "id", reader), name ?: throw Util.missingProperty("name", "name", reader), service ?: throw Util.missingProperty("service", "service", reader), apiController ?: throw Util.missingProperty("apiController", "apiController", reader), invoice ?: throw Util.missingProperty("invoice", "invoice", reader))
    }

    override fun toJson(writer: JsonWriter, value: City?) {
        // Null is rejected rather than written as JSON null; callers that need null wrap this
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("service")
        stringAdapter.toJson(writer, value.service)
        writer.name("apiController")
        stringAdapter.toJson(writer, value.apiController)
        writer.name("invoice")
        intAdapter.toJson(writer, value.invoice)
        writer.endObject()
    }
}
