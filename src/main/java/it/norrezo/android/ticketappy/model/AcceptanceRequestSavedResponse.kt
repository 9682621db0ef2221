/*
 * Stored answer to an acceptance request: required value, date text and answered version.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class AcceptanceRequestSavedResponse(
        val value: Int,
        val date: String,
        val version: Int
) : Serializable
