/*
 * Reads and writes InvoiceData as a JSON object whose fourteen keys match the Italian names in
 * InvoiceData's @Json annotations. One shared string adapter handles thirteen fields, and a boxed
 * Boolean adapter handles split_payment; both come from the Moshi instance passed in. Unlike the
 * City adapter, no field is required. fromJson starts every local at null, fills those whose keys
 * appear and passes the rest on as null, so an empty object {} yields an InvoiceData with all
 * fields null.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class InvoiceDataJsonAdapter(moshi: Moshi) : JsonAdapter<InvoiceData>() {
    /**
     * selectName returns the index in this list, so "tipo" is 0, "cap" is 8 and "split_payment" is
     * 13; the when branches below depend on this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("tipo", "rag_sociale", "nome", "cognome", "piva", "indirizzo", "citta", "provincia", "cap", "stato", "codice_stato", "pec", "codice_destinatario", "split_payment")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet<Annotation>(), "type")
    /**
     * javaObjectType asks for the boxed java.lang.Boolean adapter rather than the primitive one,
     * matching the nullable splitPayment property.
     */
    private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet<Annotation>(), "splitPayment")

    override fun toString(): String = "GeneratedJsonAdapter(InvoiceData)"

    override fun fromJson(reader: JsonReader): InvoiceData {
        reader.beginObject()
        var type: String? = null
        var companyName: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var vatNumber: String? = null
        var address: String? = null
        var city: String? = null
        var province: String? = null
        var postalCode: String? = null
        var country: String? = null
        var countryCode: String? = null
        var pecAddress: String? = null
        var recipientCode: String? = null
        var splitPayment: Boolean? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Whatever the adapter returns, including null, is stored without a check, and a
                // repeated key keeps its last value.
                0 -> type = stringAdapter.fromJson(reader)
                1 -> companyName = stringAdapter.fromJson(reader)
                2 -> firstName = stringAdapter.fromJson(reader)
                3 -> lastName = stringAdapter.fromJson(reader)
                4 -> vatNumber = stringAdapter.fromJson(reader)
                5 -> address = stringAdapter.fromJson(reader)
                6 -> city = stringAdapter.fromJson(reader)
                7 -> province = stringAdapter.fromJson(reader)
                8 -> postalCode = stringAdapter.fromJson(reader)
                9 -> country = stringAdapter.fromJson(reader)
                10 -> countryCode = stringAdapter.fromJson(reader)
                11 -> pecAddress = stringAdapter.fromJson(reader)
                12 -> recipientCode = stringAdapter.fromJson(reader)
                13 -> splitPayment = booleanAdapter.fromJson(reader)
                -1 -> {
                    // An unknown name is not consumed by selectName, so it is skipped before its
                    // value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The call is positional and most arguments are String?, so a reordered InvoiceData
        // constructor would still compile but put values into the wrong fields; here the local
        // vatNumber fills VATNumber.
        return InvoiceData(type, companyName, firstName, lastName, vatNumber, address, city, province, postalCode, country, countryCode, pecAddress, recipientCode, splitPayment)
    }

    override fun toJson(writer: JsonWriter, value: InvoiceData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys go out in the same order as the options list, and null fields are passed to the
        // adapters unchanged.
        writer.name("tipo")
        stringAdapter.toJson(writer, value.type)
        writer.name("rag_sociale")
        stringAdapter.toJson(writer, value.companyName)
        writer.name("nome")
        stringAdapter.toJson(writer, value.firstName)
        writer.name("cognome")
        stringAdapter.toJson(writer, value.lastName)
        writer.name("piva")
        stringAdapter.toJson(writer, value.VATNumber)
        writer.name("indirizzo")
        stringAdapter.toJson(writer, value.address)
        writer.name("citta")
        stringAdapter.toJson(writer, value.city)
        writer.name("provincia")
        stringAdapter.toJson(writer, value.province)
        writer.name("cap")
        stringAdapter.toJson(writer, value.postalCode)
        writer.name("stato")
        stringAdapter.toJson(writer, value.country)
        writer.name("codice_stato")
        stringAdapter.toJson(writer, value.countryCode)
        writer.name("pec")
        stringAdapter.toJson(writer, value.pecAddress)
        writer.name("codice_destinatario")
        stringAdapter.toJson(writer, value.recipientCode)
        writer.name("split_payment")
        booleanAdapter.toJson(writer, value.splitPayment)
        writer.endObject()
    }
}
