/*
 * Four enum values naming a logging verbosity, declared from NONE to BODY.
 */
package it.norrezo.android.appengine.library.apiclient

enum class LogLevel() {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
