/*
 * Converts the wallet transactions JSON object into GetAtacWalletTransactions and back. Only
 * api_action and status must be present and non-null; code, message, balance and results stay null
 * when missing. fromJson reads keys in any order into locals, skipping unknown ones, and passes
 * them to the constructor after endObject. toJson writes all six keys in the fixed order of the
 * options table.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util


import it.norrezo.android.ticketappy.model.WalletTransaction

class GetAtacWalletTransactionsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetAtacWalletTransactions>() {
    /**
     * selectName returns the index of a matched name here, so the when branches 0 to 5 depend on
     * this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code", "message",
            "balance", "results")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "apiAction")

    /**
     * This nullable String adapter decodes code, message and balance.
     */
    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "code")

    private val resultsAdapter: JsonAdapter<List<WalletTransaction>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
            WalletTransaction::class.java), emptySet(), "results")

    /**
     * 47 is 21 prefix characters plus 25 in "GetAtacWalletTransactions" plus 1.
     */
    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("GetAtacWalletTransactions").append(')')
    }

    override fun fromJson(reader: JsonReader):
            GetAtacWalletTransactions {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var balance: String? = null
        var results: List<WalletTransaction>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
                            "api_action", reader)
                }

                1 -> {
                    status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                            "status", reader)
                }

                2 -> code = codeAdapter.fromJson(reader)
                3 -> message = codeAdapter.fromJson(reader)
                // A JSON null for balance is stored as null rather than rejected.
                4 -> balance = codeAdapter.fromJson(reader)
                5 -> results = resultsAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // When both required keys are missing, the error names apiAction because it is checked
        // first.
        return GetAtacWalletTransactions(apiAction ?: throw Util.missingProperty("apiAction",
                "api_action", reader), status ?: throw Util.missingProperty("status", "status", reader),
                code, message, balance, results)
    }

    override fun toJson(writer: JsonWriter,
            value: GetAtacWalletTransactions?) {
        // Writing a null object is refused; the nullable fields inside a non-null value are still
        // passed to their adapters.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_action")
        stringAdapter.toJson(writer, value.apiAction)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("code")
        codeAdapter.toJson(writer, value.code)
        writer.name("message")
        codeAdapter.toJson(writer, value.message)
        writer.name("balance")
        codeAdapter.toJson(writer, value.balance)
        writer.name("results")
        resultsAdapter.toJson(writer, value.results)
        writer.endObject()
    }
}
