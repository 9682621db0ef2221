/*
 * Maps SaveFCMToken to and from a JSON object through Moshi. fromJson reads the keys in any order,
 * matches each to an index in options and parses the value with the string adapter suited to that
 * field, skipping unknown keys. The presence of api_action and status is checked only after the
 * whole object is consumed, so a missing key fails at the end while an explicit null fails as soon
 * as it is read. toJson writes the four keys in a fixed order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class SaveFCMTokenJsonAdapter(moshi: Moshi) : JsonAdapter<SaveFCMToken>() {
  /**
   * The position of each key sets the index that selectName returns, so this list and the when
   * branches in fromJson must stay in the same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code", "message")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "apiAction")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "code")

  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("SaveFCMToken").append(')') }

  public override fun fromJson(reader: JsonReader): SaveFCMToken {
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = nullableStringAdapter.fromJson(reader)
        3 -> message = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName leaves an unmatched key unread, which is why skipName runs before
          // skipValue.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SaveFCMToken(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
    )
  }

  public override fun toJson(writer: JsonWriter, value: SaveFCMToken?): Unit {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("api_action")
    stringAdapter.toJson(writer, value.apiAction)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("code")
    nullableStringAdapter.toJson(writer, value.code)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
