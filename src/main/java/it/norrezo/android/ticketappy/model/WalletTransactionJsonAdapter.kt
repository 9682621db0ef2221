/*
 * Converts WalletTransaction objects to and from JSON with seven keys, using Moshi. fromJson
 * routes each key through the options table into a local. A null value for one of the five
 * required fields fails at once, and a missing one fails after the object is closed.
 * writeWalletTransaction writes all seven keys in options order. A required and an optional string
 * adapter from the Moshi instance serve both directions.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WalletTransactionJsonAdapter(moshi: Moshi) : JsonAdapter<WalletTransaction>() {
  /**
   * Positions here are what selectName returns and what the when branches match. Optional and
   * required keys are interleaved, for example "expiration_date" at 4 and "status" at 5, so
   * reordering would send values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "amount",
      "creation_date", "expiration_date", "status", "description")

  /**
   * Used for id, type, amount, creation_date and status; a null read through it is rejected in
   * fromJson.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * Used for expiration_date and description, whose nulls are kept.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "expirationDate")

  override fun toJson(writer: JsonWriter, value: WalletTransaction?) {
    writeWalletTransaction(writer, value)
  }

  /**
   * Each local stays null until its key is read. A repeated key overwrites, so the last value
   * wins.
   */
  override fun fromJson(reader: JsonReader): WalletTransaction {
    reader.beginObject()
    var id: String? = null
    var type: String? = null
    var amount: String? = null
    var creationDate: String? = null
    var expirationDate: String? = null
    var status: String? = null
    var description: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = stringAdapter.fromJson(reader)
          // An explicit JSON null for a required key fails here, before the rest of the object is
          // read.
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
        }
        1 -> {
          type = stringAdapter.fromJson(reader)
          if (type == null) {
            throw Util.unexpectedNull("type", "type", reader)
          }
        }
        2 -> {
          amount = stringAdapter.fromJson(reader)
          if (amount == null) {
            throw Util.unexpectedNull("amount", "amount", reader)
          }
        }
        3 -> {
          creationDate = stringAdapter.fromJson(reader)
          if (creationDate == null) {
            throw Util.unexpectedNull("creationDate", "creation_date", reader)
          }
        }
        4 -> {
          // Neither optional field is checked after the loop, so absent and null both give null.
          expirationDate = nullableStringAdapter.fromJson(reader)
        }
        5 -> {
          status = stringAdapter.fromJson(reader)
          if (status == null) {
            throw Util.unexpectedNull("status", "status", reader)
          }
        }
        6 -> {
          description = nullableStringAdapter.fromJson(reader)
        }
      }
    }
    reader.endObject()
    // The five required fields are checked in this order, so with both amount and status missing
    // the error names amount.
    if (id == null) {
      throw Util.missingProperty("id", "id", reader)
    }
    if (type == null) {
      throw Util.missingProperty("type", "type", reader)
    }
    if (amount == null) {
      throw Util.missingProperty("amount", "amount", reader)
    }
    if (creationDate == null) {
      throw Util.missingProperty("creationDate", "creation_date", reader)
    }
    if (status == null) {
      throw Util.missingProperty("status", "status", reader)
    }
    return WalletTransaction(
        id = id,
        type = type,
        amount = amount,
        creationDate = creationDate,
        expirationDate = expirationDate,
        status = status,
        description = description
    )
  }

  /**
   * Needs a non-null transaction. A null expirationDate or description goes to
   * nullableStringAdapter, and the writer's serializeNulls setting decides whether it is emitted.
   */
  fun writeWalletTransaction(writer: JsonWriter, value: WalletTransaction?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("amount")
    stringAdapter.toJson(writer, value.amount)
    writer.name("creation_date")
    stringAdapter.toJson(writer, value.creationDate)
    writer.name("expiration_date")
    nullableStringAdapter.toJson(writer, value.expirationDate)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value.description)
    writer.endObject()
  }

  /**
   * 39 is the length of the returned label: 21 for the prefix, 17 for WalletTransaction and 1 for
   * the parenthesis.
   */
  override fun toString(): String = buildString(39) {
    append("GeneratedJsonAdapter(").append("WalletTransaction").append(')')
  }
}
