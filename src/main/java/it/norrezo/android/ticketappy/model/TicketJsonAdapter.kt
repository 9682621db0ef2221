/*
 * Converts Ticket objects to and from JSON objects with fourteen snake_case keys, using Moshi.
 * fromJson walks the object once, routing each key through the options table into a local
 * variable. It then checks that the nine required fields were seen before building the Ticket.
 * writeTicket emits all fourteen keys in one fixed order. Both directions share three delegate
 * adapters taken from the Moshi instance at construction: one for required strings, one for
 * optional strings and one for the string-to-string extra map.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TicketJsonAdapter(moshi: Moshi) : JsonAdapter<Ticket>() {
  /**
   * The position of each key here is the number selectName returns, and the when branches in
   * fromJson match on it. For example "status" sits at position 7 and lands in ticketStatus, so
   * inserting a key earlier in this list would shift every later branch onto the wrong field.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "sale_id", "type_name",
      "type_id", "type", "price", "validity", "status", "activation_date", "start_date",
      "expiration_date", "valid_until", "purchase_date", "extra")

  /**
   * Serves every required string field; a value that comes back null through it is rejected by the
   * branch in fromJson, not by the adapter.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * Same String type as stringAdapter but typed nullable, so the four optional date fields can
   * keep a JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "activationDate")

  /**
   * Reads and writes the extra object as a Map of String to String; a null result is kept as is.
   */
  private val mapAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
      String::class.java, String::class.java), emptySet(), "extra")

  override fun toJson(writer: JsonWriter, value: Ticket?) {
    writeTicket(writer, value)
  }

  /**
   * Each field starts null and stays null while its key is absent. A repeated key overwrites the
   * earlier value, so the last occurrence wins.
   */
  override fun fromJson(reader: JsonReader): Ticket {
    reader.beginObject()
    var id: String? = null
    var saleId: String? = null
    var typeName: String? = null
    var typeId: String? = null
    var type: String? = null
    var price: String? = null
    var validity: String? = null
    var ticketStatus: String? = null
    var activationDate: String? = null
    var startDate: String? = null
    var expirationDate: String? = null
    var validUntil: String? = null
    var purchaseDate: String? = null
    var extra: Map<String, String>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = stringAdapter.fromJson(reader)
          // A key present with JSON null fails here at once, while an absent key is caught only
          // after the loop.
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
        }
        1 -> {
          saleId = stringAdapter.fromJson(reader)
          if (saleId == null) {
            throw Util.unexpectedNull("saleId", "sale_id", reader)
          }
        }
        2 -> {
          typeName = stringAdapter.fromJson(reader)
          if (typeName == null) {
            throw Util.unexpectedNull("typeName", "type_name", reader)
          }
        }
        3 -> {
          typeId = stringAdapter.fromJson(reader)
          if (typeId == null) {
            throw Util.unexpectedNull("typeId", "type_id", reader)
          }
        }
        4 -> {
          type = stringAdapter.fromJson(reader)
          if (type == null) {
            throw Util.unexpectedNull("type", "type", reader)
          }
        }
        5 -> {
          price = stringAdapter.fromJson(reader)
          if (price == null) {
            throw Util.unexpectedNull("price", "price", reader)
          }
        }
        6 -> {
          validity = stringAdapter.fromJson(reader)
          if (validity == null) {
            throw Util.unexpectedNull("validity", "validity", reader)
          }
        }
        7 -> {
          ticketStatus = stringAdapter.fromJson(reader)
          if (ticketStatus == null) {
            throw Util.unexpectedNull("ticketStatus", "status", reader)
          }
        }
        // Keys 8 to 11 accept null and are never checked after the loop.
        8 -> {
          activationDate = nullableStringAdapter.fromJson(reader)
        }
        9 -> {
          startDate = nullableStringAdapter.fromJson(reader)
        }
        10 -> {
          expirationDate = nullableStringAdapter.fromJson(reader)
        }
        11 -> {
          validUntil = nullableStringAdapter.fromJson(reader)
        }
        // Unlike the other date keys, purchase_date is required: null fails here, and absence
        // fails after the loop.
        12 -> {
          purchaseDate = stringAdapter.fromJson(reader)
          if (purchaseDate == null) {
            throw Util.unexpectedNull("purchaseDate", "purchase_date", reader)
          }
        }
        13 -> {
          extra = mapAdapter.fromJson(reader)
        }
      }
    }
    reader.endObject()
    // Only nine fields are checked; the four optional dates and extra may be missing and reach the
    // Ticket as null. Checks run in this order, so with both id and price missing the error names
    // id.
    if (id == null) {
      throw Util.missingProperty("id", "id", reader)
    }
    if (saleId == null) {
      throw Util.missingProperty("saleId", "sale_id", reader)
    }
    if (typeName == null) {
      throw Util.missingProperty("typeName", "type_name", reader)
    }
    if (typeId == null) {
      throw Util.missingProperty("typeId", "type_id", reader)
    }
    if (type == null) {
      throw Util.missingProperty("type", "type", reader)
    }
    if (price == null) {
      throw Util.missingProperty("price", "price", reader)
    }
    if (validity == null) {
      throw Util.missingProperty("validity", "validity", reader)
    }
    if (ticketStatus == null) {
      throw Util.missingProperty("ticketStatus", "status", reader)
    }
    if (purchaseDate == null) {
      throw Util.missingProperty("purchaseDate", "purchase_date", reader)
    }
    return Ticket(
        id = id,
        saleId = saleId,
        typeName = typeName,
        typeId = typeId,
        type = type,
        price = price,
        validity = validity,
        ticketStatus = ticketStatus,
        activationDate = activationDate,
        startDate = startDate,
        expirationDate = expirationDate,
        validUntil = validUntil,
        purchaseDate = purchaseDate,
        extra = extra
    )
  }

  /**
   * Needs a non-null Ticket; wrapping with nullSafe() deals with a null before it gets here. All
   * fourteen names are written in options order, so reading and writing back keeps the known keys
   * and drops unknown ones.
   */
  fun writeTicket(writer: JsonWriter, value: Ticket?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("sale_id")
    stringAdapter.toJson(writer, value.saleId)
    writer.name("type_name")
    stringAdapter.toJson(writer, value.typeName)
    writer.name("type_id")
    stringAdapter.toJson(writer, value.typeId)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("price")
    stringAdapter.toJson(writer, value.price)
    writer.name("validity")
    stringAdapter.toJson(writer, value.validity)
    writer.name("status")
    stringAdapter.toJson(writer, value.ticketStatus)
    // For the optional dates and extra a null is handed to the delegate; whether the name and null
    // appear in the output depends on the writer's serializeNulls setting.
    writer.name("activation_date")
    nullableStringAdapter.toJson(writer, value.activationDate)
    writer.name("start_date")
    nullableStringAdapter.toJson(writer, value.startDate)
    writer.name("expiration_date")
    nullableStringAdapter.toJson(writer, value.expirationDate)
    writer.name("valid_until")
    nullableStringAdapter.toJson(writer, value.validUntil)
    writer.name("purchase_date")
    stringAdapter.toJson(writer, value.purchaseDate)
    writer.name("extra")
    mapAdapter.toJson(writer, value.extra)
    writer.endObject()
  }

  /**
   * The capacity 28 matches the length of the returned label: 21 characters of prefix, 6 for
   * Ticket and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(28) {
    append("GeneratedJsonAdapter(").append("Ticket").append(')')
  }
}
