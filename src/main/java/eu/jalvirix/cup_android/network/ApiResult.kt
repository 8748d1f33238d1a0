/*
 * Success holds a body; Failure holds the HTTP code, or null if no response came.
 */
package eu.jalvirix.cup_android.network

sealed class ApiResult<T> {
    data class Success<T>(val value: T) : ApiResult<T>()
    data class Failure<T>(val code: Int?) : ApiResult<T>()
}
