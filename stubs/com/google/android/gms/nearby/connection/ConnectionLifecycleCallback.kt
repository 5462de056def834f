// Stand-in for Google Nearby Connections (play-services-nearby is not served): connection events, called on the main thread.
package com.google.android.gms.nearby.connection

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}
