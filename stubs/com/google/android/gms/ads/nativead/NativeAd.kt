// Stand-in for Google Mobile Ads (play-services-ads is not served): never fills.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.MediaContent

abstract class NativeAd {
    abstract val headline: String?
    abstract val callToAction: String?
    abstract val icon: Image
    abstract val images: List<Image>
    abstract val mediaContent: MediaContent
    abstract fun destroy()

    abstract class Image {
        abstract val drawable: Drawable
        abstract val uri: Uri
    }
}
