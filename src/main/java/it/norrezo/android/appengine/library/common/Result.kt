/*
 * Sealed result holding either non-null Success data or an Error exception, with a toString that
 * names the case.
 */
package it.norrezo.android.appengine.library.common

sealed class Result<out T> {

    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }
}
