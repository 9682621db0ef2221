package it.norrezo.android.ticketappy.model.api

import N1.f_2
import N1.i_2
import N1.m_2
import N1.p_2

import O1.b_2

import d2.Y_2

import it.norrezo.android.ticketappy.model.Wallet

class GetAtacWalletBalanceJsonAdapter(
    moshi: p_2
) : f_2<GetAtacWalletBalance>() {
    /**
     * Positions in this list are the branch numbers in the read loop below, so names and branches
     * must be reordered together.
     */
    private val options: i_2.a_2 = i_2.a_2.a("api_action", "status", "code", "message",
            "user_id", "result")

    /**
     * One adapter serves apiAction, status and userId because all three are non-null strings.
     */
    private val stringAdapter: f_2<String> = moshi.f(String::class.java,
            Y_2.e(), "apiAction")

    private val codeAdapter: f_2<String?> = moshi.f(String::class.java,
            Y_2.e(), "code")

    private val walletAdapter: f_2<Wallet> = moshi.f(Wallet::class.java,
            Y_2.e(), "wallet")

    /**
     * Capacity 42 is the exact length: 21 for "GeneratedJsonAdapter(", 20 for
     * "GetAtacWalletBalance" and 1 for ")".
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("GetAtacWalletBalance").append(')')
    }

    override fun a(reader: i_2): GetAtacWalletBalance {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var userId: String? = null
        var wallet: Wallet? = null
        reader.b()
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
                4 -> {
                    userId = stringAdapter.a(reader) ?: throw b_2.v("userId",
                            "user_id", reader)
                }

                5 -> {
                    // The wallet comes from the "result" key, and a null result is rejected just
                    // like a missing one.
                    wallet = walletAdapter.a(reader) ?: throw b_2.v("wallet",
                            "result", reader)
                }

                -1 -> {
                    reader.h0()
                    reader.i0()
                }
            }
        }
        reader.e()
        // Four keys are required: api_action, status, user_id and result. Arguments are checked
        // left to right, so the first missing key in that order is the one reported.
        return GetAtacWalletBalance(apiAction ?: throw b_2.n("apiAction", "api_action",
                reader), status ?: throw b_2.n("status", "status", reader), code, message,
                userId ?: throw b_2.n("userId", "user_id", reader), wallet ?: throw b_2.n("wallet",
                "result", reader)
        )
    }

    override fun f(writer: m_2,
            value: GetAtacWalletBalance?) {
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
        writer.y("user_id")
        stringAdapter.f(writer, value.userId)
        writer.y("result")
        walletAdapter.f(writer, value.wallet)
        writer.p()
    }
}
