package it.norrezo.android.ticketappy.model.api

import N1.f_2
import N1.i_2
import N1.m_2
import N1.p_2
import O1.b_2
import it.norrezo.android.ticketappy.model.User

@Suppress("unused", "SpellCheckingInspection")
public class RegistrationJsonAdapter(
    moshi: p_2,
) : f_2<Registration>() {
    /**
     * Each key's position here is its branch index in the when below, so the two must change
     * together.
     */
    private val options: i_2.a_2 = i_2.a_2.a("api_action",
      "status",
      "code",
      "message",
      "token",
      "otc",
      "user")

    private val stringAdapter: f_2<String> = moshi.f(String::class.java, emptySet(),
      "apiAction")

    private val nullableStringAdapter: f_2<String?> = moshi.f(String::class.java,
      emptySet(), "code")

    /**
     * The nested user object is handed to the adapter resolved for User, so it follows that type's
     * own parsing rules.
     */
    private val nullableUserAdapter: f_2<User?> = moshi.f(User::class.java, emptySet(),
      "user")

    override fun a(reader: i_2): Registration {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var token: String? = null
        var otc: String? = null
        var user: User? = null

        reader.b()
        while (reader.u()) {
            when (reader.f0(options)) {
                // A null api_action or status fails immediately. A missing one fails only after
                // the loop, when Registration is built.
                0 -> apiAction = stringAdapter.a(reader) ?: throw
                        b_2.v("apiAction", "api_action", reader)

                1 -> status = stringAdapter.a(reader) ?: throw
                        b_2.v("status", "status", reader)

                2 -> code = nullableStringAdapter.a(reader)

                3 -> message = nullableStringAdapter.a(reader)

                4 -> token = nullableStringAdapter.a(reader)

                5 -> otc = nullableStringAdapter.a(reader)

                6 -> user = nullableUserAdapter.a(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.h0()
                    reader.i0()
                }
            }
        }
        reader.e()
        return Registration(
            apiAction = apiAction ?: throw b_2.n("apiAction", "api_action", reader),
            status = status ?: throw b_2.n("status", "status", reader),
            code = code,
            message = message,
            token = token,
            otc = otc,
            user = user
        )
    }

    /**
     * All seven key names are always written, in options order, using the same spellings that
     * reading expects.
     */
    override fun f(writer: m_2, value_: Registration?) {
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

        writer.y("token")
        nullableStringAdapter.f(writer, value_.token)

        writer.y("otc")
        nullableStringAdapter.f(writer, value_.otc)

        writer.y("user")
        nullableUserAdapter.f(writer, value_.user)

        writer.p()
    }

    /**
     * 34 is the exact length: 21 for "GeneratedJsonAdapter(", 12 for "Registration" and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("Registration").append(')')
    }
}
