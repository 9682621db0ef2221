/*
 * Describes one menu entry read from JSON; only id and type are non-null, and two snake_case keys
 * are renamed to camelCase properties.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class MenuItem(
    val id: String,
    val name: Map<String, String>?,
    val url: String?,
    @Json(name = "android_package_name") val androidPackageName: String?,
    @Json(name = "alternative_url") val alternativeUrl: String?,
    val type: String,
    val image: String?,
    val index: Int?,
    val services: String?) :
    Serializable
