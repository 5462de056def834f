// Stand-in for Google Nearby Connections (play-services-nearby is not served): the outcome of a connection, as a served basement Status.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class ConnectionResolution internal constructor(val status: Status)
