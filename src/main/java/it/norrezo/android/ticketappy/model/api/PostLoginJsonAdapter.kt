package it.norrezo.android.ticketappy.model.api

import N1.f_2
import N1.i_2
import N1.m_2
import N1.p_2
import O1.b_2

@Suppress("unused", "SpellCheckingInspection")
public class PostLoginJsonAdapter(
    moshi: p_2,
) : f_2<PostLogin>() {
    /**
     * The position of each key in this list is the index the when below matches on, so reordering
     * keys means renumbering those branches.
     */
    private val options: i_2.a_2 = i_2.a_2.a("api_action",
      "status",
      "code",
      "message",
      "change_device",
      "user_data",
      "locked_until",
      "current_timestamp")

    private val stringAdapter: f_2<String> = moshi.f(String::class.java, emptySet(),
      "apiAction")

    private val nullableStringAdapter: f_2<String?> = moshi.f(String::class.java,
      emptySet(), "code")

    private val nullableAnyAdapter: f_2<Any?> = moshi.f(Any::class.java, emptySet(),
      "changeDevice")

    private val nullableIntAdapter: f_2<Int?> = moshi.f(Int::class.javaObjectType,
      emptySet(), "lockedUntil")

    override fun a(reader: i_2): PostLogin {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var changeDevice: Any? = null
        var userData: Any? = null
        var lockedUntil: Int? = null
        var currentTimestamp: Int? = null

        reader.b()
        while (reader.u()) {
            when (reader.f0(options)) {
                // A present but null api_action or status fails right here. An absent key is
                // caught only after the loop, when the object is built.
                0 -> apiAction = stringAdapter.a(reader) ?: throw
                        b_2.v("apiAction", "api_action", reader)

                1 -> status = stringAdapter.a(reader) ?: throw
                        b_2.v("status", "status", reader)

                2 -> code = nullableStringAdapter.a(reader)

                3 -> message = nullableStringAdapter.a(reader)

                4 -> changeDevice = nullableAnyAdapter.a(reader)

                5 -> userData = nullableAnyAdapter.a(reader)

                6 -> lockedUntil = nullableIntAdapter.a(reader)

                7 -> currentTimestamp = nullableIntAdapter.a(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.h0()
                    reader.i0()
                }
            }
        }
        reader.e()
        // Only apiAction and status must be present. Every other field stays null when its key is
        // missing or null.
        return PostLogin(
            apiAction = apiAction ?: throw b_2.n("apiAction", "api_action", reader),
            status = status ?: throw b_2.n("status", "status", reader),
            code = code,
            message = message,
            changeDevice = changeDevice,
            userData = userData,
            lockedUntil = lockedUntil,
            currentTimestamp = currentTimestamp
        )
    }

    /**
     * Every key name is written, in the same order as the options list, whether or not its value
     * is null.
     */
    override fun f(writer: m_2, value_: PostLogin?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.b()
        writer.y("api_action")
        stringAdapter.f(writer, value_.apiAction)

        writer.y("status")
        stringAdapter.f(writer, value_.status)

        writer.y("code")
        nullableStringAdapter.f(writer, value_.code)

        writer.y("message")
        nullableStringAdapter.f(writer, value_.message)

        writer.y("change_device")
        nullableAnyAdapter.f(writer, value_.changeDevice)

        writer.y("user_data")
        nullableAnyAdapter.f(writer, value_.userData)

        writer.y("locked_until")
        nullableIntAdapter.f(writer, value_.lockedUntil)

        writer.y("current_timestamp")
        nullableIntAdapter.f(writer, value_.currentTimestamp)

        writer.p()
    }

    /**
     * Capacity 31 is the exact length: 21 for "GeneratedJsonAdapter(", 9 for "PostLogin" and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("PostLogin").append(')')
    }
}
