/*
 * Reads and writes UpdateUserMetadata as JSON with Moshi. One non-null string adapter serves
 * api_action and status, and one nullable adapter serves code and message. fromJson collects each
 * recognised value into a local, so a later duplicate key overwrites an earlier one, and it builds
 * the object only after endObject. toJson fails at once on a null value and otherwise emits
 * api_action, status, code and message in that order.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class UpdateUserMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<UpdateUserMetadata>() {
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code", "message")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "apiAction")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "code")

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("UpdateUserMetadata").append(')') }

  public override fun fromJson(reader: JsonReader): UpdateUserMetadata {
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here throws at once, naming both the Kotlin property and the JSON key,
        // instead of waiting for the missing-property check after the loop.
        0 -> apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        // An absent code and a null code both leave code null, so the two cases cannot be told
        // apart afterward.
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
    // For example, {"status":"ok"} gets through the loop but throws here, because apiAction is
    // still null.
    return UpdateUserMetadata(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
    )
  }

  public override fun toJson(writer: JsonWriter, value: UpdateUserMetadata?): Unit {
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
