/*
 * Holds a user's profile as read from JSON, with is_private_email mapped to isPrivateEmail;
 * firstName and lastName just return name and surname.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class User(
  val id: String,
  val name: String,
  val surname: String,
  val email: String,
  @Json(name = "is_private_email") val isPrivateEmail: Boolean,
  val metadata: Map<String, String>?
) : Serializable {
  val firstName get() = name
  val lastName get() = surname
}
