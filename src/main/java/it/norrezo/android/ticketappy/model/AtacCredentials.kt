/*
 * Record of name, surname, password and email, all required non-null strings.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AtacCredentials (
        val name: String,
        val surname: String,
        val password: String,
        val email: String
)
