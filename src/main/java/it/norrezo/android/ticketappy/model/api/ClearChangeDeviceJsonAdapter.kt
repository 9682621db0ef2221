/*
 * Converts ClearChangeDevice to and from JSON with Moshi, using a String adapter for the required
 * fields and a nullable String adapter for code and message. fromJson reads keys in any order and
 * skips unknown ones, so extra fields in the input are tolerated. Required fields are verified
 * only after the whole object has been read.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ClearChangeDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<ClearChangeDevice>() {
  public override fun toJson(writer: JsonWriter, value_: ClearChangeDevice?) {
    // Nulls throw here; callers that need JSON null must wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("api_action")
    stringAdapter.toJson(writer, value_.apiAction)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("code")
    nullableStringAdapter.toJson(writer, value_.code)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }

  public override fun fromJson(reader: JsonReader): ClearChangeDevice {
    reader.beginObject()
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Both adapters read String values; the non-null contract for api_action and status comes
        // from the elvis check, which throws on an explicit JSON null.
        0 -> apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = nullableStringAdapter.fromJson(reader)
        3 -> message = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ClearChangeDevice(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message
        )
  }

  /**
   * Capacity 39 is 21 characters of prefix, 17 of class name and one closing parenthesis.
   */
  public override fun toString(): String = buildString(39) {
    append("GeneratedJsonAdapter(").append("ClearChangeDevice").append(')')
  }

  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code",
      "message")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "apiAction")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")
}
