/*
 * Converts AcceptanceRequests to and from JSON with Moshi. Three delegate adapters, taken from the
 * Moshi instance at construction, handle the string, nullable string and list fields. fromJson
 * matches keys against a fixed options table in one pass, then checks the required fields before
 * building the object.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.ticketappy.model.AcceptanceRequest

class AcceptanceRequestsJsonAdapter(moshi: Moshi) : JsonAdapter<AcceptanceRequests>() {
  public override fun toJson(writer: JsonWriter, value_: AcceptanceRequests?) {
    // A null value is rejected rather than written as JSON null; wrapping the adapter with
    // nullSafe() allows it.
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
    writer.name("acceptance_requests")
    acceptanceRequestsAdapter.toJson(writer, value_.acceptanceRequests)
    writer.endObject()
  }

  public override fun fromJson(reader: JsonReader): AcceptanceRequests {
    reader.beginObject()
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var acceptanceRequests: List<AcceptanceRequest>? = null
    while (reader.hasNext()) {
      // selectName returns the key's position in options, so cases 0 to 4 must follow the order of
      // the names given to JsonReader.Options.of; -1 means no match.
      when (reader.selectName(options)) {
        // An explicit JSON null for a required key fails at once, while a missing key is caught
        // only after the loop; a repeated key overwrites the earlier value.
        0 -> apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = nullableStringAdapter.fromJson(reader)
        3 -> message = nullableStringAdapter.fromJson(reader)
        4 -> acceptanceRequests = acceptanceRequestsAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"status":"ok"} leaves apiAction null, so missingProperty throws instead of
    // constructing the object.
    return AcceptanceRequests(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        acceptanceRequests = acceptanceRequests
        )
  }

  /**
   * Capacity 40 is exact: 21 characters of prefix, 18 of class name and one parenthesis.
   */
  public override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(").append("AcceptanceRequests").append(')')
  }

  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code",
      "message", "acceptance_requests")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "apiAction")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val acceptanceRequestsAdapter: JsonAdapter<List<AcceptanceRequest>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AcceptanceRequest::class.java),
      emptySet(), "acceptanceRequests")
}
