// Stand-in for the maker's ad-id library (smsbackup.smsrestore.myapplication, not served): fetches no ad ids.
package smsbackup.smsrestore.myapplication

import android.content.Context

object LiveAds {
    fun getLiveAds(context: Context, packageName: String) {}
}
