/*
 * isValid rejects null and empty arrays but not empty lists; hasValue checks for a body.
 */
package eu.jalvirix.cup_android.utils

import retrofit2.Response

object ResponseUtils {
    fun isValid(value: Any?): Boolean = value != null && (value !is Array<*> || value.isNotEmpty())

    fun hasValue(response: Response<*>?): Boolean = response?.body() != null
}
