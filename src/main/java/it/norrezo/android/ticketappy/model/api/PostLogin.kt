/*
 * Holds a Moshi-decoded login reply: the shared status fields, untyped device and user data, and
 * integer lock and timestamp values.
 */
package it.norrezo.android.ticketappy.model.api

import response.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PostLogin(
    @Json(name = "api_action") override val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
    @Json(name = "change_device") val changeDevice: Any?,
    @Json(name = "user_data") val userData: Any?,
    @Json(name = "locked_until") val lockedUntil: Int?,
    @Json(name = "current_timestamp") val currentTimestamp: Int?,
) : ApiResponse() {
    /**
     * Returns currentTimestamp unchanged, so it is null whenever current_timestamp was absent or
     * null.
     */
    val serverTimestamp get() = currentTimestamp
}
