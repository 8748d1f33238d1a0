/*
 * Opens the private cup shared preferences through CupApp on each access; clearData removes every
 * key asynchronously.
 */
package eu.jalvirix.cup_android.local

import android.content.Context
import eu.jalvirix.cup_android.CupApp

object LocalRepository {
    val preferences get() = CupApp.getInstance().getSharedPreferences("cup", Context.MODE_PRIVATE)

    fun clearData() = preferences.edit().clear().apply()
}
