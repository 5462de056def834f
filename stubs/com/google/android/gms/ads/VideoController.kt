// Stand-in for Google Mobile Ads (play-services-ads is not served): never fills.
package com.google.android.gms.ads

abstract class VideoController {
    abstract fun hasVideoContent(): Boolean
    abstract fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks)

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}
