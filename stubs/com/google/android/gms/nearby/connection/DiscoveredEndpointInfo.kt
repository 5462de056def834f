// Stand-in for Google Nearby Connections (play-services-nearby is not served): an advertiser found by discovery.
package com.google.android.gms.nearby.connection

class DiscoveredEndpointInfo internal constructor(val endpointName: String)
