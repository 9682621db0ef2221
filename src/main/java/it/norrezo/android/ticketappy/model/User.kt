package it.norrezo.android.ticketappy.model

import N1.Json
import N1.JsonClass
import java.io.Serializable

/**
 * The JSON key is_private_email maps to isPrivateEmail, and only metadata may be null.
 */
@JsonClass(generateAdapter = true)
data class User(
  val id: String,
  val name: String,
  val surname: String,
  val email: String,
  @Json(name = "is_private_email") val isPrivateEmail: Boolean,
  val metadata: Map<String, String>?
) : Serializable
