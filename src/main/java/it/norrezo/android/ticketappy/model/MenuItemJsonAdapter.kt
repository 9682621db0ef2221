/*
 * Converts MenuItem to and from JSON, requiring id and type to be present and non-null while
 * letting the other seven keys be absent or null. Four child adapters come from the Moshi
 * instance. A checked string adapter reads the two required strings and an unchecked one reads the
 * optional strings. A Map<String, String> adapter handles name, and a boxed Int adapter handles
 * index. fromJson gathers values into locals and builds the MenuItem once the object is closed.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class MenuItemJsonAdapter(moshi: Moshi) : JsonAdapter<MenuItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "url", "android_package_name", "alternative_url", "type", "image", "index", "services")
    /**
     * This has the same String type as nullableStringAdapter; the difference lies in fromJson,
     * which checks its result for null on id and type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet<Annotation>(), "id")
    /**
     * Types.newParameterizedType keeps both type arguments at runtime, so Moshi picks a map
     * adapter for String keys and String values, such as {"a":"x","b":"y"}.
     */
    private val mapAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet<Annotation>(), "name")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet<Annotation>(), "url")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet<Annotation>(), "index")

    override fun toString(): String = "GeneratedJsonAdapter(MenuItem)"

    override fun fromJson(reader: JsonReader): MenuItem {
        reader.beginObject()
        var id: String? = null
        var name: Map<String, String>? = null
        var url: String? = null
        var androidPackageName: String? = null
        var alternativeUrl: String? = null
        var type: String? = null
        var image: String? = null
        var index: Int? = null
        var services: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for id fails here at once, while a missing id fails only after
                // endObject, through missingProperty.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                // name has no null check, so a null value and an absent key both give a null map.
                1 -> name = mapAdapter.fromJson(reader)
                2 -> url = nullableStringAdapter.fromJson(reader)
                3 -> androidPackageName = nullableStringAdapter.fromJson(reader)
                4 -> alternativeUrl = nullableStringAdapter.fromJson(reader)
                5 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                6 -> image = nullableStringAdapter.fromJson(reader)
                7 -> index = nullableIntAdapter.fromJson(reader)
                8 -> services = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only id and type can throw here; if both are missing the error names id, because it is
        // checked first.
        return MenuItem(id ?: throw Util.missingProperty("id", "id", reader), name, url, androidPackageName, alternativeUrl, type ?: throw Util.missingProperty("type", "type", reader), image, index, services)
    }

    override fun toJson(writer: JsonWriter, value: MenuItem?) {
        // Null is rejected instead of written; wrapping with nullSafe() is the way to accept it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        mapAdapter.toJson(writer, value.name)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.name("android_package_name")
        nullableStringAdapter.toJson(writer, value.androidPackageName)
        writer.name("alternative_url")
        nullableStringAdapter.toJson(writer, value.alternativeUrl)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("image")
        nullableStringAdapter.toJson(writer, value.image)
        writer.name("index")
        nullableIntAdapter.toJson(writer, value.index)
        writer.name("services")
        nullableStringAdapter.toJson(writer, value.services)
        writer.endObject()
    }
}
