package it.norrezo.android.appengine.library.apiclient

/**
 * JSON: the body is parsed into the parser class. STRING: the body is handed on as it came.
 */
enum class ResponseType {
    JSON,
    STRING
}
