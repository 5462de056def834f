// Stand-in for Google Nearby Connections (play-services-nearby is not served): the other side of a connection being set up.
package com.google.android.gms.nearby.connection

class ConnectionInfo internal constructor(val endpointName: String)
