/*
 * Process-wide holders for trip and vehicle lists; null means nothing is cached.
 */
package eu.jalvirix.cup_android.cache

object InfoCache {
    var cachedTrips: List<Any>? = null
    var cachedVehicles: List<Any>? = null
}
