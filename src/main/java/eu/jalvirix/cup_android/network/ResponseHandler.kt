/*
 * Maps a Retrofit response to listener callbacks by status code; onUnauthorized and onForbidden
 * fall back to onError unless overridden.
 */
package eu.jalvirix.cup_android.network

import retrofit2.Response

object ResponseHandler {

    interface Listener {
        fun onError(popup: Int? = null)
        fun onUnauthorized(popup: Int? = null) = onError(popup)
        fun onForbidden(popup: Int?) = onError(popup)
        fun onResponseCode(code: Int)
        fun consumesResponseCode(code: Int): Boolean
    }

    fun handle(response: Response<*>?, listener: Listener) {
        val code = response?.code()
        // A null response is an error, consumed codes win over 401 and 403, and an unconsumed 2xx
        // triggers nothing.
        when {
            code == null -> listener.onError()
            listener.consumesResponseCode(code) -> listener.onResponseCode(code)
            code == 401 -> listener.onUnauthorized()
            code == 403 -> listener.onForbidden(null)
            code !in 200..299 -> listener.onError()
        }
    }
}
