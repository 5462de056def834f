// Stand-in for Google Nearby Connections (play-services-nearby is not served): discovery events, called on the main thread.
package com.google.android.gms.nearby.connection

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}
