/*
 * Maps the wallet balance JSON object to GetAtacWalletBalance and back. Four fields are required
 * here, api_action, status, user_id and result, and only code and message may be absent or null.
 * fromJson holds each value in a local while reading, then checks the required ones as constructor
 * arguments after endObject. The JSON key result is stored in the wallet property and decoded by
 * the Wallet adapter.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util


import it.norrezo.android.ticketappy.model.Wallet

class GetAtacWalletBalanceJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetAtacWalletBalance>() {
    /**
     * Index order here fixes the branch numbers 0 to 5 below, with 5 meaning "result".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code", "message",
            "user_id", "result")

    /**
     * One non-null String adapter reads and writes apiAction, status and userId alike.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "apiAction")

    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "code")

    private val walletAdapter: JsonAdapter<Wallet> = moshi.adapter(Wallet::class.java,
            emptySet(), "wallet")

    /**
     * 42 counts 21 prefix characters, 20 in "GetAtacWalletBalance" and the closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("GetAtacWalletBalance").append(')')
    }

    override fun fromJson(reader: JsonReader): GetAtacWalletBalance {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var userId: String? = null
        var wallet: Wallet? = null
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
                4 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                            "user_id", reader)
                }

                5 -> {
                    // A JSON null under result fails at once, reporting the property name wallet
                    // and the JSON name result.
                    wallet = walletAdapter.fromJson(reader) ?: throw Util.unexpectedNull("wallet",
                            "result", reader)
                }

                -1 -> {
                    // Unknown keys are skipped name and value, so extra fields from the server
                    // have no effect.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required checks run in argument order, so if both user_id and result are missing the
        // error reports userId and wallet is never checked.
        return GetAtacWalletBalance(apiAction ?: throw Util.missingProperty("apiAction", "api_action",
                reader), status ?: throw Util.missingProperty("status", "status", reader), code, message,
                userId ?: throw Util.missingProperty("userId", "user_id", reader), wallet ?: throw Util.missingProperty("wallet",
                "result", reader)
        )
    }

    override fun toJson(writer: JsonWriter,
            value: GetAtacWalletBalance?) {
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
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("result")
        walletAdapter.toJson(writer, value.wallet)
        writer.endObject()
    }
}
