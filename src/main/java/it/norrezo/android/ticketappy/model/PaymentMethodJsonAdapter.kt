/*
 * Converts PaymentMethod objects to and from JSON with Moshi, using keys that match the property
 * names, including pinRequest and extraData. fromJson gathers each key into a nullable local and
 * builds the object after endObject, throwing when any of the five required values is missing or
 * null. toJson writes all eight keys in a fixed order through five child adapters taken once from
 * the Moshi instance.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PaymentMethodJsonAdapter(moshi: Moshi) : JsonAdapter<PaymentMethod>() {
  /**
   * Index order here must match the when branches in fromJson; names outside the list come back as
   * -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "description", "default",
      "zorder", "type", "pinRequest", "extraData", "controller")

  /**
   * Serves id, default and zorder; Moshi's int adapter rejects JSON numbers that are not whole int
   * values, such as 1.5.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "description")

  /**
   * Uses the boxed Integer type so a JSON null yields null instead of failing.
   */
  private val nullableIntegerAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "pinRequest")

  /**
   * extraData keeps whatever JSON it receives; with Moshi's generic adapter a number such as 3
   * comes back as the Double 3.0 and an object as a Map.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "extraData")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "controller")


  override fun fromJson(reader: JsonReader): PaymentMethod {
    var id: Int? = null
    var description: String? = null
    var defaultFlag: Int? = null
    var zorder: Int? = null
    var type: String? = null
    var pinRequest: Int? = null
    var extraData: Any? = null
    var controller: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description", "description",
            reader)
        // The JSON key "default" fills the local defaultFlag, which becomes the default property
        // at construction.
        2 -> defaultFlag = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("default", "default", reader)
        3 -> zorder = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zorder", "zorder", reader)
        4 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        5 -> pinRequest = nullableIntegerAdapter.fromJson(reader)
        6 -> extraData = nullableAnyAdapter.fromJson(reader)
        7 -> controller = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both name and value leaves the reader at the next key, so unknown fields are
          // ignored.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any of id, description, default, zorder or type never seen raises missingProperty; the three
    // optional values stay null.
    return PaymentMethod(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        description = description ?: throw Util.missingProperty("description", "description", reader),
        default = defaultFlag ?: throw Util.missingProperty("default", "default", reader),
        zorder = zorder ?: throw Util.missingProperty("zorder", "zorder", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        pinRequest = pinRequest,
        extraData = extraData,
        controller = controller
    )
  }

  override fun toJson(writer: JsonWriter, value_: PaymentMethod?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.name("default")
    intAdapter.toJson(writer, value_.default)
    writer.name("zorder")
    intAdapter.toJson(writer, value_.zorder)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("pinRequest")
    nullableIntegerAdapter.toJson(writer, value_.pinRequest)
    writer.name("extraData")
    nullableAnyAdapter.toJson(writer, value_.extraData)
    writer.name("controller")
    nullableStringAdapter.toJson(writer, value_.controller)
    writer.endObject()
  }

  /**
   * Preallocates 35 characters, exactly the length of GeneratedJsonAdapter(PaymentMethod): 21 for
   * the prefix, 13 for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("PaymentMethod").append(')') }
}
