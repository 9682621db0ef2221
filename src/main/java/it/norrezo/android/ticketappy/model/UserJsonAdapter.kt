/*
 * Converts User objects to and from JSON with Moshi, using six keys. fromJson reads the keys in
 * any order into locals via the options table. It rejects a null or missing value for the five
 * required fields and leaves metadata null when absent. writeUser writes all six keys in a fixed
 * order. Three delegate adapters built from the Moshi instance serve both directions.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {
  /**
   * Positions here are the numbers selectName returns and the when branches in fromJson match, for
   * example "is_private_email" at 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "surname", "email",
      "is_private_email", "metadata")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * Asks for the primitive boolean class, with the boxed class as the fallback should
   * javaPrimitiveType be null; a null read through it is rejected in fromJson.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType ?: Boolean::class.java, emptySet(), "isPrivateEmail")

  private val mapAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
      String::class.java, String::class.java), emptySet(), "metadata")

  override fun toJson(writer: JsonWriter, value: User?) {
    writeUser(writer, value)
  }

  /**
   * Locals stay null until their key is seen; a repeated key overwrites, so the last value wins.
   */
  override fun fromJson(reader: JsonReader): User {
    reader.beginObject()
    var id: String? = null
    var name: String? = null
    var surname: String? = null
    var email: String? = null
    var isPrivateEmail: Boolean? = null
    var metadata: Map<String, String>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
        }
        1 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        2 -> {
          surname = stringAdapter.fromJson(reader)
          if (surname == null) {
            throw Util.unexpectedNull("surname", "surname", reader)
          }
        }
        3 -> {
          email = stringAdapter.fromJson(reader)
          if (email == null) {
            throw Util.unexpectedNull("email", "email", reader)
          }
        }
        4 -> {
          // A present JSON null fails here; an absent key fails after the loop instead.
          isPrivateEmail = booleanAdapter.fromJson(reader)
          if (isPrivateEmail == null) {
            throw Util.unexpectedNull("isPrivateEmail", "is_private_email", reader)
          }
        }
        5 -> {
          // metadata has no null check in either place, so both an explicit null and a missing key
          // give a null map.
          metadata = mapAdapter.fromJson(reader)
        }
      }
    }
    reader.endObject()
    // Checks run for id, name, surname, email and isPrivateEmail in that order, so only the first
    // missing one is reported.
    if (id == null) {
      throw Util.missingProperty("id", "id", reader)
    }
    if (name == null) {
      throw Util.missingProperty("name", "name", reader)
    }
    if (surname == null) {
      throw Util.missingProperty("surname", "surname", reader)
    }
    if (email == null) {
      throw Util.missingProperty("email", "email", reader)
    }
    if (isPrivateEmail == null) {
      throw Util.missingProperty("isPrivateEmail", "is_private_email", reader)
    }
    return User(
        id = id,
        name = name,
        surname = surname,
        email = email,
        isPrivateEmail = isPrivateEmail,
        metadata = metadata
    )
  }

  /**
   * Needs a non-null User, as nullSafe() would handle null beforehand. A null metadata is passed
   * to mapAdapter, and the writer's serializeNulls setting decides whether it appears.
   */
  fun writeUser(writer: JsonWriter, value: User?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("surname")
    stringAdapter.toJson(writer, value.surname)
    writer.name("email")
    stringAdapter.toJson(writer, value.email)
    writer.name("is_private_email")
    booleanAdapter.toJson(writer, value.isPrivateEmail)
    writer.name("metadata")
    mapAdapter.toJson(writer, value.metadata)
    writer.endObject()
  }

  /**
   * 26 is the length of the returned label: 21 for the prefix, 4 for User and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(26) {
    append("GeneratedJsonAdapter(").append("User").append(')')
  }
}
