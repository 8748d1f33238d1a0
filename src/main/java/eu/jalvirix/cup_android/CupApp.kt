/*
 * Application that stores itself for static access in onCreate, plants a Timber debug tree, and
 * reports whether any network is active.
 */
package eu.jalvirix.cup_android

import android.app.Application
import android.net.ConnectivityManager
import timber.log.Timber

class CupApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Timber.plant(Timber.DebugTree())
    }

    fun isConnected(): Boolean = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork != null

    companion object {
        private lateinit var instance: CupApp

        fun getInstance(): CupApp = instance
    }
}
