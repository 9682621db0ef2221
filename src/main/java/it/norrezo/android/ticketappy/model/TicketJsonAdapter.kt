package it.norrezo.android.ticketappy.model

import N1.JsonAdapter
import N1.JsonReader
import N1.JsonWriter
import N1.Moshi
import N1.Types
import O1.Util

/**
 * Reads and writes Ticket under fixed snake_case keys. Nine fields are required. activation_date,
 * start_date, expiration_date, valid_until and extra may be null or absent.
 */
class TicketJsonAdapter(moshi: Moshi) : JsonAdapter<Ticket>() {
  /**
   * Each branch number in fromJson is the position of its name in this list, so reordering or
   * inserting a name here means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "sale_id", "type_name",
      "type_id", "type", "price", "validity", "status", "activation_date", "start_date",
      "expiration_date", "valid_until", "purchase_date", "extra")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "activationDate")

  /**
   * extra is read as a map of string to string and stays null when the key is absent or null.
   */
  private val mapAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.j(Map::class.java,
      String::class.java, String::class.java), emptySet(), "extra")

  override fun toJson(writer: JsonWriter, value: Ticket?) {
    writeTicket(writer, value)
  }

  /**
   * If a key repeats, the later value replaces the earlier one. For a required key, a later null
   * throws even after a good value was read.
   */
  override fun fromJson(reader: JsonReader): Ticket {
    reader.b()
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
    while (reader.u()) {
      when (reader.f0(options)) {
        -1 -> {
          reader.h0()
          reader.i0()
        }
        0 -> {
          id = stringAdapter.fromJson(reader)
          // An explicit null for a required key fails here, as soon as it is read, rather than at
          // the end.
          if (id == null) {
            throw Util.v("id", "id", reader)
          }
        }
        1 -> {
          saleId = stringAdapter.fromJson(reader)
          if (saleId == null) {
            throw Util.v("saleId", "sale_id", reader)
          }
        }
        2 -> {
          typeName = stringAdapter.fromJson(reader)
          if (typeName == null) {
            throw Util.v("typeName", "type_name", reader)
          }
        }
        3 -> {
          typeId = stringAdapter.fromJson(reader)
          if (typeId == null) {
            throw Util.v("typeId", "type_id", reader)
          }
        }
        4 -> {
          type = stringAdapter.fromJson(reader)
          if (type == null) {
            throw Util.v("type", "type", reader)
          }
        }
        5 -> {
          price = stringAdapter.fromJson(reader)
          if (price == null) {
            throw Util.v("price", "price", reader)
          }
        }
        6 -> {
          validity = stringAdapter.fromJson(reader)
          if (validity == null) {
            throw Util.v("validity", "validity", reader)
          }
        }
        7 -> {
          ticketStatus = stringAdapter.fromJson(reader)
          if (ticketStatus == null) {
            throw Util.v("ticketStatus", "status", reader)
          }
        }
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
        12 -> {
          // purchase_date is required, unlike the four date fields before it, so a null here
          // throws.
          purchaseDate = stringAdapter.fromJson(reader)
          if (purchaseDate == null) {
            throw Util.v("purchaseDate", "purchase_date", reader)
          }
        }
        13 -> {
          extra = mapAdapter.fromJson(reader)
        }
      }
    }
    // Required keys that never appeared are only caught once the whole object has been read, and
    // the first missing one in this order is the one reported.
    reader.e()
    if (id == null) {
      throw Util.n("id", "id", reader)
    }
    if (saleId == null) {
      throw Util.n("saleId", "sale_id", reader)
    }
    if (typeName == null) {
      throw Util.n("typeName", "type_name", reader)
    }
    if (typeId == null) {
      throw Util.n("typeId", "type_id", reader)
    }
    if (type == null) {
      throw Util.n("type", "type", reader)
    }
    if (price == null) {
      throw Util.n("price", "price", reader)
    }
    if (validity == null) {
      throw Util.n("validity", "validity", reader)
    }
    if (ticketStatus == null) {
      throw Util.n("ticketStatus", "status", reader)
    }
    if (purchaseDate == null) {
      throw Util.n("purchaseDate", "purchase_date", reader)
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
   * Always writes all fourteen keys, nullable ones included, in the same order as options. A null
   * Ticket throws instead of producing JSON null.
   */
  fun writeTicket(writer: JsonWriter, value: Ticket?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.b()
    writer.y("id")
    stringAdapter.toJson(writer, value.id)
    writer.y("sale_id")
    stringAdapter.toJson(writer, value.saleId)
    writer.y("type_name")
    stringAdapter.toJson(writer, value.typeName)
    writer.y("type_id")
    stringAdapter.toJson(writer, value.typeId)
    writer.y("type")
    stringAdapter.toJson(writer, value.type)
    writer.y("price")
    stringAdapter.toJson(writer, value.price)
    writer.y("validity")
    stringAdapter.toJson(writer, value.validity)
    writer.y("status")
    stringAdapter.toJson(writer, value.ticketStatus)
    writer.y("activation_date")
    nullableStringAdapter.toJson(writer, value.activationDate)
    writer.y("start_date")
    nullableStringAdapter.toJson(writer, value.startDate)
    writer.y("expiration_date")
    nullableStringAdapter.toJson(writer, value.expirationDate)
    writer.y("valid_until")
    nullableStringAdapter.toJson(writer, value.validUntil)
    writer.y("purchase_date")
    stringAdapter.toJson(writer, value.purchaseDate)
    writer.y("extra")
    mapAdapter.toJson(writer, value.extra)
    writer.p()
  }

  /**
   * 28 is the exact length: 21 for "GeneratedJsonAdapter(", 6 for "Ticket", 1 for ")".
   */
  override fun toString(): String = buildString(28) {
    append("GeneratedJsonAdapter(").append("Ticket").append(')')
  }
}
