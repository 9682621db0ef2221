package response

/**
 * A reply of the app's backend that names its api_action; its subclasses add the payload. Not a
 * subclass of ApiErrorResponse and not its superclass: the screens test the two apart.
 */
abstract class ApiResponse {
    abstract val apiAction: String
    abstract val status: String
    abstract val code: String?
    abstract val message: String?
}
