// Stand-in for Google Mobile Ads (play-services-ads is not served): never fills.
package com.google.android.gms.ads

interface MediaContent {
    val videoController: VideoController
}
