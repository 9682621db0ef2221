/*
 * Holds invoice details, mapping Italian JSON keys to English property names, with every field
 * nullable so any key may be absent. The class is Serializable, and three extra read-only
 * properties expose companyName, pecAddress and VATNumber under other names.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class InvoiceData(
    @Json(name = "tipo") val type: String?,
    @Json(name = "rag_sociale") val companyName: String?,
    @Json(name = "nome") val firstName: String?,
    @Json(name = "cognome") val lastName: String?,
    @Json(name = "piva") val VATNumber: String?,
    @Json(name = "indirizzo") val address: String?,
    @Json(name = "citta") val city: String?,
    @Json(name = "provincia") val province: String?,
    @Json(name = "cap") val postalCode: String?,
    @Json(name = "stato") val country: String?,
    @Json(name = "codice_stato") val countryCode: String?,
    @Json(name = "pec") val pecAddress: String?,
    @Json(name = "codice_destinatario") val recipientCode: String?,
    @Json(name = "split_payment") val splitPayment: Boolean?
) : Serializable {
    /**
     * These getters are not constructor fields, so InvoiceDataJsonAdapter neither reads nor writes
     * them.
     */
    val businessName get() = companyName
    val pec get() = pecAddress
    val vatNumber get() = VATNumber
}
