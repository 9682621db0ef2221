package it.norrezo.android.ticketappy.model

import N1.JsonAdapter
import N1.JsonReader
import N1.JsonWriter
import N1.Moshi
import N1.Types
import O1.Util

/**
 * Five fields are required. Only metadata may be absent or null.
 */
class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {
  /**
   * Branch numbers in fromJson are positions in this list, so keep the two in step.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "surname", "email",
      "is_private_email", "metadata")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * A null from this adapter for is_private_email throws below, so the flag is never left unset.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType ?: Boolean::class.java, emptySet(), "isPrivateEmail")

  private val mapAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.j(Map::class.java,
      String::class.java, String::class.java), emptySet(), "metadata")

  override fun toJson(writer: JsonWriter, value: User?) {
    writeUser(writer, value)
  }

  override fun fromJson(reader: JsonReader): User {
    reader.b()
    var id: String? = null
    var name: String? = null
    var surname: String? = null
    var email: String? = null
    var isPrivateEmail: Boolean? = null
    var metadata: Map<String, String>? = null
    while (reader.u()) {
      when (reader.f0(options)) {
        -1 -> {
          reader.h0()
          reader.i0()
        }
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) {
            throw Util.v("id", "id", reader)
          }
        }
        1 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.v("name", "name", reader)
          }
        }
        2 -> {
          surname = stringAdapter.fromJson(reader)
          if (surname == null) {
            throw Util.v("surname", "surname", reader)
          }
        }
        3 -> {
          email = stringAdapter.fromJson(reader)
          if (email == null) {
            throw Util.v("email", "email", reader)
          }
        }
        4 -> {
          isPrivateEmail = booleanAdapter.fromJson(reader)
          // false is a valid value here and only null is rejected.
          if (isPrivateEmail == null) {
            throw Util.v("isPrivateEmail", "is_private_email", reader)
          }
        }
        5 -> {
          metadata = mapAdapter.fromJson(reader)
        }
      }
    }
    // Missing required keys are checked after reading ends, and the first one absent in the order
    // id, name, surname, email, is_private_email is reported.
    reader.e()
    if (id == null) {
      throw Util.n("id", "id", reader)
    }
    if (name == null) {
      throw Util.n("name", "name", reader)
    }
    if (surname == null) {
      throw Util.n("surname", "surname", reader)
    }
    if (email == null) {
      throw Util.n("email", "email", reader)
    }
    if (isPrivateEmail == null) {
      throw Util.n("isPrivateEmail", "is_private_email", reader)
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
   * Writes all six keys in the order of options. A null User throws.
   */
  fun writeUser(writer: JsonWriter, value: User?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.b()
    writer.y("id")
    stringAdapter.toJson(writer, value.id)
    writer.y("name")
    stringAdapter.toJson(writer, value.name)
    writer.y("surname")
    stringAdapter.toJson(writer, value.surname)
    writer.y("email")
    stringAdapter.toJson(writer, value.email)
    writer.y("is_private_email")
    booleanAdapter.toJson(writer, value.isPrivateEmail)
    writer.y("metadata")
    mapAdapter.toJson(writer, value.metadata)
    writer.p()
  }

  /**
   * 26 is the exact length: 21 for "GeneratedJsonAdapter(", 4 for "User", 1 for ")".
   */
  override fun toString(): String = buildString(26) {
    append("GeneratedJsonAdapter(").append("User").append(')')
  }
}
