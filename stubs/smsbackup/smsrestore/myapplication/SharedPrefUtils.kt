// Stand-in for the maker's ad-id library (smsbackup.smsrestore.myapplication, not served): reads the app's preferences.
package smsbackup.smsrestore.myapplication

import android.content.Context

object SharedPrefUtils {
    fun getStringData(context: Context, key: String): String? =
        context.getSharedPreferences("XSenderPrefs", Context.MODE_PRIVATE).getString(key, null)
}
