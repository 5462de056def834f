// Stand-in for Google Mobile Ads (play-services-ads is not served): never fills.
package com.google.android.gms.ads

class LoadAdError(message: String) : AdError(message) {
    companion object {
        const val NO_FILL = "No fill."
    }
}
