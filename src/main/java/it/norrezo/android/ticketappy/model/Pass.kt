package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Every price and count is held as a string, and the two field maps are untyped. Only parent,
 * category, maps, warning and details_url may be null.
 */
@JsonClass(generateAdapter = true)
data class Pass(
    val id: String,
    @Json(name = "parent_id") val parentId: String?,
    @Json(name = "category_id") val categoryId: String?,
    @Json(name = "category_description") val categoryDescription: String?,
    val name: String,
    val description: String,
    val price: String,
    val type: String,
    @Json(name = "max_purchasable") val maxPurchasable: String,
    @Json(name = "extra_fields") val extraFields: Map<String, Any>?,
    @Json(name = "activation_fields") val activationFields: Map<String, Any>?,
    val warning: String?,
    @Json(name = "details_url") val detailsUrl: String?
) : Serializable {
    val code get() = id
    val title get() = name
    val groupId get() = categoryId
    val groupName get() = categoryDescription
    val notes get() = warning
}
