// Stand-in for Google Nearby Connections (play-services-nearby is not served): the strategies the app names; the in-process air ignores them.
package com.google.android.gms.nearby.connection

class Strategy private constructor() {
    companion object {
        @JvmField
        val P2P_CLUSTER = Strategy()
        @JvmField
        val P2P_POINT_TO_POINT = Strategy()
    }
}
