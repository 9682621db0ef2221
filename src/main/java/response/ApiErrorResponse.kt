package response

/**
 * A reply of the app's backend; its subclasses add the payload. Not a subclass of ApiResponse and
 * not its superclass: the screens test the two apart, each in its own branch.
 */
abstract class ApiErrorResponse {
    abstract val status: String
    abstract val code: String?
    abstract val message: String?
}
