// Stand-in for Google Nearby Connections (play-services-nearby is not served): one ConnectionsClient per Context, all meeting in one in-process air.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.Air
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = Air.client(context)
}
