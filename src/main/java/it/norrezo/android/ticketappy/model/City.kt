package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class City(
    val id: String,
    val name: String,
    val service: String,
    val apiController: String,
    val invoice: Int,
)
