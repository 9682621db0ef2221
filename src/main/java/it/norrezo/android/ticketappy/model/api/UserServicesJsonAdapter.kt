/*
 * Converts UserServices to and from JSON through Moshi. fromJson loops over the object's keys,
 * resolves each through options to an index and reads the value into a local with the matching
 * adapter, skipping unknown keys. After endObject it builds the object and throws if api_action or
 * status never appeared. toJson rejects a null value and writes all five keys in declaration
 * order, with the services array last.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util

class UserServicesJsonAdapter(moshi: Moshi) : JsonAdapter<UserServices>() {
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code", "message", "services")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "apiAction")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "code")

  /**
   * The adapter is built from a parameterized List<String> type, so the elements of the services
   * array are read and written as strings.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(
      MutableList::class.java, String::class.java), emptySet(), "services")

  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("UserServices").append(')') }

  public override fun fromJson(reader: JsonReader): UserServices {
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var services: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = nullableStringAdapter.fromJson(reader)
        3 -> message = nullableStringAdapter.fromJson(reader)
        // Unlike api_action and status, this value gets no null check, so a null or missing
        // services entry both produce a null list.
        4 -> services = listOfStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName consumes no name when it returns -1, so skipName must come before skipValue
          // to drop the whole unknown entry.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UserServices(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        services = services,
    )
  }

  public override fun toJson(writer: JsonWriter, value: UserServices?): Unit {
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
    writer.name("services")
    listOfStringAdapter.toJson(writer, value.services)
    writer.endObject()
  }
}
