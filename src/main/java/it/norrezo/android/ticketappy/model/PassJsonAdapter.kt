/*
 * Converts Pass objects to and from JSON objects with Moshi, using the snake_case keys listed in
 * options in both directions. fromJson gathers each key into a nullable local and builds the Pass
 * only after the object ends, so a missing required key is found only once every key has been
 * read. toJson writes all thirteen keys in one fixed order. The three child adapters are taken
 * once from the Moshi instance passed in and reused on every call.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class PassJsonAdapter(moshi: Moshi) : JsonAdapter<Pass>() {
  /**
   * Position in this list is the index selectName returns, so each when branch in fromJson must
   * keep the number of its key here; a name not in the list gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "parent_id", "category_id",
      "category_description", "name", "description", "price", "type", "max_purchasable",
      "extra_fields", "activation_fields", "warning", "details_url")

  /**
   * Serves all six required string properties, not only id.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * Shared by the five nullable string properties.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "parentId")

  /**
   * Reads both field maps; since the value type is Any, nested values come back as whatever
   * Moshi's generic adapter builds, such as maps, lists, strings, doubles and booleans.
   */
  private val nullableMapAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter(Types.
      newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(),
      "extraFields")

  override fun toString(): String = "GeneratedJsonAdapter(Pass)"

  override fun fromJson(reader: JsonReader): Pass {
    var id: String? = null
    var parentId: String? = null
    var categoryId: String? = null
    var categoryDescription: String? = null
    var name: String? = null
    var description: String? = null
    var price: String? = null
    var type: String? = null
    var maxPurchasable: String? = null
    var extraFields: Map<String, Any>? = null
    var activationFields: Map<String, Any>? = null
    var warning: String? = null
    var detailsUrl: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites its local, so the last value in the object wins.
      when (reader.selectName(options)) {
        // A JSON null for a required key fails here at once, while an absent key is caught only
        // when the Pass is built.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        // Nullable keys accept JSON null and stay null when absent.
        1 -> parentId = nullableStringAdapter.fromJson(reader)
        2 -> categoryId = nullableStringAdapter.fromJson(reader)
        3 -> categoryDescription = nullableStringAdapter.fromJson(reader)
        4 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        5 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description", "description",
            reader)
        6 -> price = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price", reader)
        7 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        8 -> maxPurchasable = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxPurchasable",
            "max_purchasable", reader)
        9 -> extraFields = nullableMapAdapter.fromJson(reader)
        10 -> activationFields = nullableMapAdapter.fromJson(reader)
        11 -> warning = nullableStringAdapter.fromJson(reader)
        12 -> detailsUrl = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The name was already skipped, and skipping its value too leaves the reader at the next
          // key, so unknown fields never fail parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required local still null here means the key never appeared, e.g. an object without
    // "price" throws missingProperty naming price; nullable locals pass through as null.
    return Pass(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        description = description ?: throw Util.missingProperty("description", "description", reader),
        price = price ?: throw Util.missingProperty("price", "price", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        maxPurchasable = maxPurchasable ?: throw Util.missingProperty("maxPurchasable", "max_purchasable", reader),
        parentId = parentId,
        categoryId = categoryId,
        categoryDescription = categoryDescription,
        extraFields = extraFields,
        activationFields = activationFields,
        warning = warning,
        detailsUrl = detailsUrl
    )
  }

  /**
   * Every property is written, null or not; whether null values reach the output depends on the
   * writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: Pass?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("parent_id")
    nullableStringAdapter.toJson(writer, value_.parentId)
    writer.name("category_id")
    nullableStringAdapter.toJson(writer, value_.categoryId)
    writer.name("category_description")
    nullableStringAdapter.toJson(writer, value_.categoryDescription)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.name("price")
    stringAdapter.toJson(writer, value_.price)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("max_purchasable")
    stringAdapter.toJson(writer, value_.maxPurchasable)
    writer.name("extra_fields")
    nullableMapAdapter.toJson(writer, value_.extraFields)
    writer.name("activation_fields")
    nullableMapAdapter.toJson(writer, value_.activationFields)
    writer.name("warning")
    nullableStringAdapter.toJson(writer, value_.warning)
    writer.name("details_url")
    nullableStringAdapter.toJson(writer, value_.detailsUrl)
    writer.endObject()
  }
}
