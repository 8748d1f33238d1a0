/*
 * Memory copies of countries and languages that UserRepository fills; clear forces a fresh fetch.
 */
package eu.jalvirix.cup_android.local

import eu.jalvirix.cup_android.view_model.UserInfoViewModel

object Cache {
    var countries: Array<UserInfoViewModel.Country>? = null
    var languages: Array<String>? = null

    fun clear() {
        countries = null
        languages = null
    }
}
