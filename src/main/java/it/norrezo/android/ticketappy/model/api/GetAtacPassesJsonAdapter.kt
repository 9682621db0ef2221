package it.norrezo.android.ticketappy.model.api

import N1.f_2
import N1.i_2
import N1.m_2
import N1.p_2
import N1.s_2

import O1.b_2

import d2.Y_2

import it.norrezo.android.ticketappy.model.AtacPass

class GetAtacPassesJsonAdapter(
    moshi: p_2
) : f_2<GetAtacPasses>() {
    /**
     * Positions in this list are the branch numbers in the read loop below, so reordering names
     * without renumbering the branches would send values to the wrong fields.
     */
    private val options: i_2.a_2 = i_2.a_2.a("status", "code", "message",
            "pass_list")

    private val statusAdapter: f_2<String> = moshi.f(String::class.java,
            Y_2.e(), "status")

    private val codeAdapter: f_2<String?> = moshi.f(String::class.java,
            Y_2.e(), "code")

    private val passListAdapter: f_2<List<AtacPass>?> = moshi.f(s_2.j(List::class.java,
            AtacPass::class.java), Y_2.e(), "passList")

    /**
     * Capacity 35 is the exact length: 21 for "GeneratedJsonAdapter(", 13 for "GetAtacPasses" and
     * 1 for ")".
     */
    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("GetAtacPasses").append(')')
    }

    override fun a(reader: i_2): GetAtacPasses {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var passList: List<AtacPass>? = null
        reader.b()
        while (reader.u()) {
            when (reader.f0(options)) {
                0 -> {
                    // An explicit null status fails here at once, while a missing status fails
                    // only after the loop.
                    status = statusAdapter.a(reader) ?: throw b_2.v("status",
                            "status", reader)
                }

                1 -> code = codeAdapter.a(reader)
                // Message shares the code adapter because both are nullable strings.
                2 -> message = codeAdapter.a(reader)
                3 -> passList = passListAdapter.a(reader)
                -1 -> {
                    reader.h0()
                    reader.i0()
                }
            }
        }
        reader.e()
        return GetAtacPasses(status ?: throw b_2.n("status", "status", reader), code,
                message, passList)
    }

    override fun f(writer: m_2,
            value: GetAtacPasses?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.b()
        writer.y("status")
        statusAdapter.f(writer, value.status)
        writer.y("code")
        codeAdapter.f(writer, value.code)
        writer.y("message")
        codeAdapter.f(writer, value.message)
        writer.y("pass_list")
        passListAdapter.f(writer, value.passList)
        writer.p()
    }
}
