package it.norrezo.android.appengine.library.apiclient

/**
 * The verbs APIClient.loadURL sends: GET, or POST with a form body.
 */
enum class HTTPMethod {
    GET,
    POST
}
