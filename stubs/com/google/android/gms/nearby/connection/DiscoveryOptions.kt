// Stand-in for Google Nearby Connections (play-services-nearby is not served): discovery options; the in-process stand-in has one strategy.
package com.google.android.gms.nearby.connection

class DiscoveryOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy): Builder = this

        fun build() = DiscoveryOptions()
    }
}
