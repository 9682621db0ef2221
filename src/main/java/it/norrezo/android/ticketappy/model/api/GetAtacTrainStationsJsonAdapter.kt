package it.norrezo.android.ticketappy.model.api

import N1.f_2
import N1.i_2
import N1.m_2
import N1.p_2
import N1.s_2

import O1.b_2

import d2.Y_2

class GetAtacTrainStationsJsonAdapter(
    moshi: p_2
) : f_2<GetAtacTrainStations>() {
    /**
     * Positions in this list are the branch numbers in the read loop below and must stay in step
     * with them.
     */
    private val options: i_2.a_2 = i_2.a_2.a("status", "code", "message",
            "stations")

    private val statusAdapter: f_2<String> = moshi.f(String::class.java,
            Y_2.e(), "status")

    private val codeAdapter: f_2<String?> = moshi.f(String::class.java,
            Y_2.e(), "code")

    private val stationsAdapter: f_2<List<String>?> = moshi.f(s_2.j(List::class.java,
            String::class.java), Y_2.e(), "stations")

    /**
     * Capacity 42 is the exact length: 21 for "GeneratedJsonAdapter(", 20 for
     * "GetAtacTrainStations" and 1 for ")".
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("GetAtacTrainStations").append(')')
    }

    override fun a(reader: i_2): GetAtacTrainStations {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var stations: List<String>? = null
        reader.b()
        while (reader.u()) {
            when (reader.f0(options)) {
                0 -> {
                    // An explicit null status fails here, a missing one only when the object is
                    // built.
                    status = statusAdapter.a(reader) ?: throw b_2.v("status",
                            "status", reader)
                }

                1 -> code = codeAdapter.a(reader)
                2 -> message = codeAdapter.a(reader)
                // An absent or null stations key leaves stations null. A repeated key overwrites
                // the earlier value.
                3 -> stations = stationsAdapter.a(reader)
                -1 -> {
                    reader.h0()
                    reader.i0()
                }
            }
        }
        reader.e()
        return GetAtacTrainStations(status ?: throw b_2.n("status", "status", reader),
                code, message, stations)
    }

    override fun f(writer: m_2,
            value: GetAtacTrainStations?) {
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
        writer.y("stations")
        stationsAdapter.f(writer, value.stations)
        writer.p()
    }
}
