/*
 * Lazily built singleton SQLite helper over cup.db that needs CupApp started first; its create and
 * upgrade hooks do nothing.
 */
package eu.jalvirix.cup_android.data_storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import eu.jalvirix.cup_android.CupApp

class Db private constructor(context: Context) : SQLiteOpenHelper(context, "cup.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun moduleDatabase(): Db = this

    fun clearTables() = writableDatabase.run {
        // Lists every table except android_metadata, which Android keeps for the locale, and
        // deletes their rows, so the tables stay defined.
        rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name != ?", arrayOf("table", "android_metadata")).use {
            while (it.moveToNext()) delete(it.getString(0), null, null)
        }
    }

    companion object {
        private val helper by lazy { Db(CupApp.getInstance()) }

        fun getInstance(): Db = helper
    }
}
