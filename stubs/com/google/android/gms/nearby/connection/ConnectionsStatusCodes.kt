// Stand-in for Google Nearby Connections (play-services-nearby is not served): the status codes the app compares, with the real library's values.
package com.google.android.gms.nearby.connection

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val ERROR = 13
    const val STATUS_ERROR = 13
    const val STATUS_CONNECTION_REJECTED = 8004
}
