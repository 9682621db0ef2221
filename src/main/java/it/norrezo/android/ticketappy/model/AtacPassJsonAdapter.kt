/*
 * Reads and writes AtacPass as a JSON object keyed by the capitalised server names. fromJson
 * matches each key against one shared options table, decodes its value with an adapter picked by
 * type and nullability, and holds it in a local until the object closes; only then is AtacPass
 * built, so keys may arrive in any order. toJson sends the same fields back out through the same
 * adapters. The adapters are fetched once, in the constructor, from the Moshi passed in, and
 * reused for every call.
 */
package it.norrezo.android.ticketappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AtacPassJsonAdapter(moshi: Moshi) : JsonAdapter<AtacPass>() {
    /**
     * Position in this list is the number selectName returns, and each when branch in fromJson is
     * keyed by it: inserting or reordering a name here means renumbering those branches, or values
     * land in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "EndDateTime", "IsActiveOnPurchase", "IsPersonalized", "IsSingleRide",
        "PeriodOfValidity", "Price", "StartDateTime", "TicketTypeCode", "TicketTypeDescription",
        "TicketTypeName", "TimeOfValidity", "Description", "Warning",
        "MaxPurchasable", "DetailsUrl"
    )

    /**
     * Shared by the three required text fields (EndDateTime, TicketTypeName, Description); a null
     * it hands back is turned into an error in fromJson.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "endDateTime")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType,
        emptySet(), "isActiveOnPurchase")

    /**
     * Boxed Int type so the adapter can hand back null; only PeriodOfValidity uses it, and a JSON
     * null or a missing key both leave the field null.
     */
    private val nullableIntegerAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "periodOfValidity")

    /**
     * Primitive Int adapter for the six required numeric fields; a JSON null read through it ends
     * in an exception, never in a value.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType,
        emptySet(), "price")

    /**
     * Same String type as stringAdapter but kept for the three optional text fields, whose
     * branches accept null without a check.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "ticketTypeDescription")

    override fun toString(): String {
        // Capacity 30 fits the result exactly: 21 characters for "GeneratedJsonAdapter(", 8 for
        // "AtacPass" and 1 for the closing parenthesis.
        return StringBuilder(30).apply {
            append("GeneratedJsonAdapter(").append("AtacPass").append(')')
        }.toString()
    }

    /**
     * Every local starts null, so a required one still null after the loop means its key never
     * came; a key seen twice keeps its later value, and for an optional field a later null clears
     * an earlier value.
     */
    override fun fromJson(reader: JsonReader): AtacPass {
        // Fails unless the reader stands at the start of an object, so an array or a bare value
        // never reaches the loop.
        reader.beginObject()

        var endDateTime: String? = null
        var isActiveOnPurchase: Boolean? = null
        var isPersonalized: Boolean? = null
        var isSingleRide: Boolean? = null
        var periodOfValidity: Int? = null
        var price: Int? = null
        var startDateTime: Int? = null
        var ticketTypeCode: Int? = null
        var ticketTypeDescription: String? = null
        var ticketTypeName: String? = null
        var timeOfValidity: Int? = null
        var description: String? = null
        var warning: String? = null
        var maxPurchasable: Int? = null
        var detailsUrl: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    endDateTime = stringAdapter.fromJson(reader)
                    // An explicit null is refused here at once, while an absent key is only caught
                    // after the loop; both errors name the Kotlin property and the JSON key.
                    if (endDateTime == null) {
                        throw Util.unexpectedNull(
                            "endDateTime", "EndDateTime",
                            reader
                        )
                    }
                }

                1 -> {
                    isActiveOnPurchase = booleanAdapter.fromJson(reader)
                    if (isActiveOnPurchase == null) {
                        throw Util.unexpectedNull(
                            "isActiveOnPurchase",
                            "IsActiveOnPurchase", reader
                        )
                    }
                }

                2 -> {
                    isPersonalized = booleanAdapter.fromJson(reader)
                    if (isPersonalized == null) {
                        throw Util.unexpectedNull(
                            "isPersonalized", "IsPersonalized",
                            reader
                        )
                    }
                }

                3 -> {
                    isSingleRide = booleanAdapter.fromJson(reader)
                    if (isSingleRide == null) {
                        throw Util.unexpectedNull(
                            "isSingleRide", "IsSingleRide",
                            reader
                        )
                    }
                }

                // No null check: null is a legal value for this key, as for branches 8, 12 and 14.
                4 -> periodOfValidity = nullableIntegerAdapter.fromJson(reader)

                5 -> {
                    price = intAdapter.fromJson(reader)
                    if (price == null) {
                        throw Util.unexpectedNull(
                            "price", "Price",
                            reader
                        )
                    }
                }

                6 -> {
                    startDateTime = intAdapter.fromJson(reader)
                    if (startDateTime == null) {
                        throw Util.unexpectedNull(
                            "startDateTime", "StartDateTime", reader
                        )
                    }
                }

                7 -> {
                    ticketTypeCode = intAdapter.fromJson(reader)
                    if (ticketTypeCode == null) {
                        throw Util.unexpectedNull(
                            "ticketTypeCode", "TicketTypeCode", reader
                        )
                    }
                }

                8 -> ticketTypeDescription = nullableStringAdapter.fromJson(reader)

                9 -> {
                    ticketTypeName = stringAdapter.fromJson(reader)
                    if (ticketTypeName == null) {
                        throw Util.unexpectedNull(
                            "ticketTypeName", "TicketTypeName", reader
                        )
                    }
                }

                10 -> {
                    timeOfValidity = intAdapter.fromJson(reader)
                    if (timeOfValidity == null) {
                        throw Util.unexpectedNull(
                            "timeOfValidity", "TimeOfValidity", reader
                        )
                    }
                }

                11 -> {
                    description = stringAdapter.fromJson(reader)
                    if (description == null) {
                        throw Util.unexpectedNull(
                            "description", "Description", reader
                        )
                    }
                }

                12 -> warning = nullableStringAdapter.fromJson(reader)

                13 -> {
                    maxPurchasable = intAdapter.fromJson(reader)
                    if (maxPurchasable == null) {
                        throw Util.unexpectedNull(
                            "maxPurchasable", "MaxPurchasable", reader
                        )
                    }
                }

                14 -> detailsUrl = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName leaves an unmatched name unread, so the name and then its whole
                    // value, nested objects or arrays included, must be skipped to keep the reader
                    // aligned on the next key.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace; reached only once every key has been read or skipped.
        reader.endObject()
        // The elvis operators are what enforce presence of required keys. The first absent one
        // throws missingProperty, and the four nullable fields pass through as read.
        @Suppress("USELESS_ELVIS")
        return AtacPass(
            endDateTime = endDateTime ?: throw Util.missingProperty(
                "endDateTime", "EndDateTime", reader),
            isActiveOnPurchase = isActiveOnPurchase ?: throw Util.missingProperty(
                "isActiveOnPurchase", "IsActiveOnPurchase", reader),
            isPersonalized = isPersonalized ?: throw Util.missingProperty(
                "isPersonalized", "IsPersonalized", reader),
            isSingleRide = isSingleRide ?: throw Util.missingProperty(
                "isSingleRide", "IsSingleRide", reader),
            periodOfValidity = periodOfValidity,
            price = price ?: throw Util.missingProperty(
                "price", "Price", reader),
            startDateTime = startDateTime ?: throw Util.missingProperty(
                "startDateTime", "StartDateTime", reader),
            ticketTypeCode = ticketTypeCode ?: throw Util.missingProperty(
                "ticketTypeCode", "TicketTypeCode", reader),
            ticketTypeDescription = ticketTypeDescription,
            ticketTypeName = ticketTypeName ?: throw Util.missingProperty(
                "ticketTypeName", "TicketTypeName", reader),
            timeOfValidity = timeOfValidity ?: throw Util.missingProperty(
                "timeOfValidity", "TimeOfValidity", reader),
            description = description ?: throw Util.missingProperty(
                "description", "Description", reader),
            warning = warning,
            maxPurchasable = maxPurchasable ?: throw Util.missingProperty(
                "maxPurchasable", "MaxPurchasable", reader),
            detailsUrl = detailsUrl,
        )
    }

    /**
     * A null argument is rejected before beginObject, so nothing is written for it.
     */
    override fun toJson(writer: JsonWriter, value_: AtacPass?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys are written in declaration order. Null values for the four nullable fields are
        // dropped unless the writer serializes nulls.
        writer.beginObject()
        // fromJson can read this output back into an equal AtacPass: no required key is ever left
        // out, and a dropped optional key reads back as null, the value it had.
        writer.name("EndDateTime")
        stringAdapter.toJson(writer, value_.endDateTime)
        writer.name("IsActiveOnPurchase")
        booleanAdapter.toJson(writer, value_.isActiveOnPurchase)
        writer.name("IsPersonalized")
        booleanAdapter.toJson(writer, value_.isPersonalized)
        writer.name("IsSingleRide")
        booleanAdapter.toJson(writer, value_.isSingleRide)
        writer.name("PeriodOfValidity")
        nullableIntegerAdapter.toJson(writer, value_.periodOfValidity)
        writer.name("Price")
        intAdapter.toJson(writer, value_.price)
        writer.name("StartDateTime")
        intAdapter.toJson(writer, value_.startDateTime)
        writer.name("TicketTypeCode")
        intAdapter.toJson(writer, value_.ticketTypeCode)
        writer.name("TicketTypeDescription")
        nullableStringAdapter.toJson(writer, value_.ticketTypeDescription)
        writer.name("TicketTypeName")
        stringAdapter.toJson(writer, value_.ticketTypeName)
        writer.name("TimeOfValidity")
        intAdapter.toJson(writer, value_.timeOfValidity)
        writer.name("Description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("Warning")
        nullableStringAdapter.toJson(writer, value_.warning)
        writer.name("MaxPurchasable")
        intAdapter.toJson(writer, value_.maxPurchasable)
        writer.name("DetailsUrl")
        nullableStringAdapter.toJson(writer, value_.detailsUrl)
        writer.endObject()
    }
}
