/*
 * Converts a Config to and from a JSON object with Moshi, one property per key, each value going
 * through a child adapter taken from the Moshi instance at construction; several child adapters
 * are shared by properties of the same type. fromJson collects values into local variables while
 * walking the object and builds Config only after the closing brace, failing when api_action or
 * status is missing or null. toJson writes all fifteen keys in a fixed order and refuses a null
 * Config.
 */
package it.norrezo.android.ticketappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util

import it.norrezo.android.ticketappy.model.AcceptanceRequest
import it.norrezo.android.ticketappy.model.AtacConfiguration
import it.norrezo.android.ticketappy.model.MenuItem
import it.norrezo.android.ticketappy.model.PaymentMethod

/**
 * @see [Config]
 */
class ConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Config>() {
    /**
     * Key order is the contract with fromJson: selectName returns the position of the matched key,
     * so "status" yields 1 and "linea_c_message" yields 14, and inserting or reordering a key here
     * means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action",
        "status", "code", "message", "atac", "payment_methods", "menu",
        "acceptance_requests", "recycle_conferment_enabled", "recycle_credit_usage_enabled",
        "recycle_notice", "subscription_thresholds", "time_offset", "linea_c_flag", "linea_c_message")
    /**
     * Used for both api_action and status; it can still return null for a JSON null, which is why
     * fromJson checks its result.
     */
    private val apiActionAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "apiAction")
    /**
     * Shared string adapter for code, message, recycle_notice and linea_c_message, all of which
     * may stay null.
     */
    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "code")
    private val atacAdapter: JsonAdapter<AtacConfiguration?> =
        moshi.adapter(AtacConfiguration::class.java, emptySet(), "atac")
    private val paymentMethodsAdapter: JsonAdapter<List<PaymentMethod>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            PaymentMethod::class.java), emptySet(), "paymentMethods")
    private val menuAdapter: JsonAdapter<List<MenuItem>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            MenuItem::class.java), emptySet(), "menu")
    private val acceptanceRequestsAdapter: JsonAdapter<List<AcceptanceRequest>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            AcceptanceRequest::class.java), emptySet(), "acceptanceRequests")
    /**
     * One boxed Boolean adapter serves recycle_conferment_enabled, recycle_credit_usage_enabled
     * and linea_c_flag.
     */
    private val recycleConfermentEnabledAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(),
            "recycleConfermentEnabled")
    /**
     * Reads a map from string keys to boxed integers, so {"a": 3} becomes a map with "a" mapped to
     * 3.
     */
    private val subscriptionThresholdsAdapter: JsonAdapter<Map<String, Int>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java,
                Int::class.javaObjectType), emptySet(), "subscriptionThresholds")
    private val timeOffsetAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "timeOffset")

    @Suppress("CyclomaticComplexMethod", "LongMethod", "NestedBlockDepth")
    override fun fromJson(reader: JsonReader): Config {
        // Every property starts null; a key absent from the input leaves it null, and a repeated
        // key overwrites the earlier value.
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var atac: AtacConfiguration? = null
        var paymentMethods: List<PaymentMethod>? = null
        var menu: List<MenuItem>? = null
        var acceptanceRequests: List<AcceptanceRequest>? = null
        var recycleConfermentEnabled: Boolean? = null
        var recycleCreditUsageEnabled: Boolean? = null
        var recycleNotice: String? = null
        var subscriptionThresholds: Map<String, Int>? = null
        var timeOffset: Int? = null
        var lineCFlag: Boolean? = null
        var lineCMessage: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well as the name leaves the reader at the next key, so
                    // extra keys from the server are tolerated.
                    reader.skipValue()
                }
                0 -> {
                            // An explicit null for api_action fails here at once with the JSON
                            // path, whereas an absent key is only caught after the loop.
                            apiAction =
                                apiActionAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("apiAction",
                                        "api_action", reader)
                        }
                1 -> {
                            status =
                                apiActionAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("status",
                                        "status", reader)
                        }
                2 -> code = codeAdapter.fromJson(reader)
                3 -> message = codeAdapter.fromJson(reader)
                4 -> atac = atacAdapter.fromJson(reader)
                5 -> paymentMethods = paymentMethodsAdapter.fromJson(reader)
                6 -> menu = menuAdapter.fromJson(reader)
                7 -> acceptanceRequests = acceptanceRequestsAdapter.fromJson(reader)
                8 -> recycleConfermentEnabled =
                    recycleConfermentEnabledAdapter.fromJson(reader)
                9 -> recycleCreditUsageEnabled =
                    recycleConfermentEnabledAdapter.fromJson(reader)
                10 -> recycleNotice = codeAdapter.fromJson(reader)
                11 -> subscriptionThresholds =
                    subscriptionThresholdsAdapter.fromJson(reader)
                12 -> timeOffset = timeOffsetAdapter.fromJson(reader)
                13 -> lineCFlag = recycleConfermentEnabledAdapter.fromJson(reader)
                14 -> lineCMessage = codeAdapter.fromJson(reader)
            }
        }
        // Required-property checks come after endObject because only then is it known that a key
        // never appeared.
        reader.endObject()
        // Only apiAction and status are enforced; every other property is passed through as read,
        // null when absent or null in the input.
        return Config(apiAction = apiAction ?: throw Util.missingProperty("apiAction",
            "api_action", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            atac = atac,
            paymentMethods = paymentMethods,
            menu = menu,
            acceptanceRequests = acceptanceRequests,
            recycleConfermentEnabled = recycleConfermentEnabled,
            recycleCreditUsageEnabled = recycleCreditUsageEnabled,
            recycleNotice = recycleNotice,
            subscriptionThresholds = subscriptionThresholds,
            timeOffset = timeOffset,
            lineCFlag = lineCFlag,
            lineCMessage = lineCMessage
        )
    }

    @Suppress("LongMethod", "NestedBlockDepth", "CyclomaticComplexMethod")
    override fun toJson(writer: JsonWriter, value: Config?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys go out in the same order as the options list; a null property goes through its
        // adapter's null handling, so whether its key appears depends on the writer's
        // serializeNulls setting.
        writer.beginObject()
        writer.name("api_action")
        apiActionAdapter.toJson(writer, value.apiAction)
        writer.name("status")
        apiActionAdapter.toJson(writer, value.status)
        writer.name("code")
        codeAdapter.toJson(writer, value.code)
        writer.name("message")
        codeAdapter.toJson(writer, value.message)
        writer.name("atac")
        atacAdapter.toJson(writer, value.atac)
        writer.name("payment_methods")
        paymentMethodsAdapter.toJson(writer, value.paymentMethods)
        writer.name("menu")
        menuAdapter.toJson(writer, value.menu)
        writer.name("acceptance_requests")
        acceptanceRequestsAdapter.toJson(writer, value.acceptanceRequests)
        writer.name("recycle_conferment_enabled")
        recycleConfermentEnabledAdapter.toJson(writer, value.recycleConfermentEnabled)
        writer.name("recycle_credit_usage_enabled")
        recycleConfermentEnabledAdapter.toJson(writer, value.recycleCreditUsageEnabled)
        writer.name("recycle_notice")
        codeAdapter.toJson(writer, value.recycleNotice)
        writer.name("subscription_thresholds")
        subscriptionThresholdsAdapter.toJson(writer, value.subscriptionThresholds)
        writer.name("time_offset")
        timeOffsetAdapter.toJson(writer, value.timeOffset)
        writer.name("linea_c_flag")
        recycleConfermentEnabledAdapter.toJson(writer, value.lineCFlag)
        writer.name("linea_c_message")
        codeAdapter.toJson(writer, value.lineCMessage)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Config)"
}
