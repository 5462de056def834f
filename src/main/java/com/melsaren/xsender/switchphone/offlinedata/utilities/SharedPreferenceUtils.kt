/*
 * Stores string and boolean settings in one private preferences file. Writes use apply, so they
 * reach disk in the background while reads in the same process see them at once; a missing key
 * gives null for strings and false for booleans.
 */
package com.melsaren.xsender.switchphone.offlinedata.utilities

import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceUtils {
    companion object {
        private const val PREFS_NAME = "XSenderPrefs"

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        fun saveData(context: Context, key: String, value: String) {
            prefs(context).edit().putString(key, value).apply()
        }

        fun saveData(context: Context, key: String, value: Boolean) {
            prefs(context).edit().putBoolean(key, value).apply()
        }

        fun getStringData(context: Context, key: String): String? = prefs(context).getString(key, null)

        fun getBooleanData(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)
    }
}
