package it.norrezo.android.ticketappy.model.api

import N1.e_2
import N1.g_2
import it.norrezo.android.ticketappy.model.User
import response.ApiResponse

/**
 * Only apiAction carries an explicit JSON name. The other keys match their property names exactly
 * as written.
 */
@g_2(generateAdapter = true)
public data class Registration(
    @e_2(name = "api_action")
    override val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
    val token: String?,
    val otc: String?,
    val user: User?,
) : ApiResponse()
