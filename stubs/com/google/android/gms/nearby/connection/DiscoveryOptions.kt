// Stand-in for Google Nearby Connections (play-services-nearby is not served): discovery options (only the strategy).
package com.google.android.gms.nearby.connection

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER

        fun setStrategy(strategy: Strategy): Builder {
            this.strategy = strategy
            return this
        }

        fun build() = DiscoveryOptions(strategy)
    }
}
