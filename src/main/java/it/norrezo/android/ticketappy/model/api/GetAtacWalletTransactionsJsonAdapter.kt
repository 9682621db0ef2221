package it.norrezo.android.ticketappy.model.api

import N1.f_2
import N1.i_2
import N1.m_2
import N1.p_2
import N1.s_2

import O1.b_2

import d2.Y_2

import it.norrezo.android.ticketappy.model.WalletTransaction

class GetAtacWalletTransactionsJsonAdapter(
    moshi: p_2
) : f_2<GetAtacWalletTransactions>() {
    /**
     * Positions in this list are the branch numbers in the read loop below and must stay in step
     * with them.
     */
    private val options: i_2.a_2 = i_2.a_2.a("api_action", "status", "code", "message",
            "balance", "results")

    private val stringAdapter: f_2<String> = moshi.f(String::class.java,
            Y_2.e(), "apiAction")

    private val codeAdapter: f_2<String?> = moshi.f(String::class.java,
            Y_2.e(), "code")

    private val resultsAdapter: f_2<List<WalletTransaction>?> = moshi.f(s_2.j(List::class.java,
            WalletTransaction::class.java), Y_2.e(), "results")

    /**
     * Capacity 47 is the exact length: 21 for "GeneratedJsonAdapter(", 25 for
     * "GetAtacWalletTransactions" and 1 for ")".
     */
    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("GetAtacWalletTransactions").append(')')
    }

    override fun a(reader: i_2):
            GetAtacWalletTransactions {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var balance: String? = null
        var results: List<WalletTransaction>? = null
        reader.b()
        // A repeated key overwrites the value read earlier.
        while (reader.u()) {
            when (reader.f0(options)) {
                0 -> {
                    // An explicit null fails here at once, while an absent key fails only when the
                    // object is built.
                    apiAction = stringAdapter.a(reader) ?: throw b_2.v("apiAction",
                            "api_action", reader)
                }

                1 -> {
                    status = stringAdapter.a(reader) ?: throw b_2.v("status",
                            "status", reader)
                }

                2 -> code = codeAdapter.a(reader)
                3 -> message = codeAdapter.a(reader)
                // Balance is a nullable string, so it reuses the code adapter. An absent or null
                // balance stays null.
                4 -> balance = codeAdapter.a(reader)
                5 -> results = resultsAdapter.a(reader)
                -1 -> {
                    reader.h0()
                    reader.i0()
                }
            }
        }
        reader.e()
        // Only api_action and status are required, and api_action is checked first. Balance and
        // results may both be null.
        return GetAtacWalletTransactions(apiAction ?: throw b_2.n("apiAction",
                "api_action", reader), status ?: throw b_2.n("status", "status", reader),
                code, message, balance, results)
    }

    override fun f(writer: m_2,
            value: GetAtacWalletTransactions?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.b()
        writer.y("api_action")
        stringAdapter.f(writer, value.apiAction)
        writer.y("status")
        stringAdapter.f(writer, value.status)
        writer.y("code")
        codeAdapter.f(writer, value.code)
        writer.y("message")
        codeAdapter.f(writer, value.message)
        writer.y("balance")
        codeAdapter.f(writer, value.balance)
        writer.y("results")
        resultsAdapter.f(writer, value.results)
        writer.p()
    }
}
