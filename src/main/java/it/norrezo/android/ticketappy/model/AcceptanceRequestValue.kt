/*
 * Serializable record of a text, an integer value and a default flag, named isDefault() for Java.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class AcceptanceRequestValue(
    val text: String,
    val value: Int,
    @get:JvmName("isDefault") val default: Boolean
) : Serializable
