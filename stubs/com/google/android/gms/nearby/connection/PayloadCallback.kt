// Stand-in for Google Nearby Connections (play-services-nearby is not served): payload events, called on the main thread.
package com.google.android.gms.nearby.connection

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
