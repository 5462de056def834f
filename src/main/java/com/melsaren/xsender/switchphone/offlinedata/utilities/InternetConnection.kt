/*
 * Reports whether the active network is connected; with no active network, activeNetworkInfo is
 * null and the result is false.
 */
package com.melsaren.xsender.switchphone.offlinedata.utilities

import android.content.Context
import android.net.ConnectivityManager

class InternetConnection {
    fun checkConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
