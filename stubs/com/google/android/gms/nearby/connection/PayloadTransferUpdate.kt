// Stand-in for Google Nearby Connections (play-services-nearby is not served): progress of one payload; status values as in the real library.
package com.google.android.gms.nearby.connection

class PayloadTransferUpdate internal constructor(
    val payloadId: Long,
    val status: Int,
    val totalBytes: Long,
    val bytesTransferred: Long
) {
    /**
     * No FAILURE or CANCELED here, unlike the real class.
     */
    object Status {
        const val SUCCESS = 1
        const val IN_PROGRESS = 3
    }
}
