/*
 * Converts Wallet objects to and from JSON with two keys, balance and wallet, both optional.
 * fromJson fills each field when its key is present and skips any other key, so an empty object
 * yields a Wallet with both fields null. writeWallet always writes both names.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WalletJsonAdapter(moshi: Moshi) : JsonAdapter<Wallet>() {
  private val options: JsonReader.Options = JsonReader.Options.of("balance", "wallet")

  /**
   * One nullable string adapter serves both fields, so neither direction needs a null check.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "balance")

  override fun toJson(writer: JsonWriter, value: Wallet?) {
    writeWallet(writer, value)
  }

  override fun fromJson(reader: JsonReader): Wallet {
    reader.beginObject()
    var balance: String? = null
    var wallet: String? = null
    while (reader.hasNext()) {
      // Index 0 is balance and 1 is the wallet key, which is stored into the Wallet's name
      // property.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          balance = stringAdapter.fromJson(reader)
        }
        1 -> {
          wallet = stringAdapter.fromJson(reader)
        }
      }
    }
    reader.endObject()
    return Wallet(
        balance = balance,
        name = wallet
    )
  }

  /**
   * Needs a non-null Wallet; a null name is still passed on, and the writer's serializeNulls
   * setting decides its output.
   */
  fun writeWallet(writer: JsonWriter, value: Wallet?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("balance")
    stringAdapter.toJson(writer, value.balance)
    writer.name("wallet")
    stringAdapter.toJson(writer, value.name)
    writer.endObject()
  }

  override fun toString(): String = buildString(28) {
    append("GeneratedJsonAdapter(").append("Wallet").append(')')
  }
}
