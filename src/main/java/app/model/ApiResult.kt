package app.model

/**
 * One answer that ApiViewModel posts for a request: the action it was sent as, its parameters and
 * either the parsed response or the error message. Callers read the same values under the other
 * names below.
 */
class ApiResult(
    val action: String,
    val parameters: Map<*, *>?,
    val response: Any? = null,
    val error: String? = null
) {
    val requestName = action
    val data = response
    val result = response
    val key = parameters
    val detail = error
}
