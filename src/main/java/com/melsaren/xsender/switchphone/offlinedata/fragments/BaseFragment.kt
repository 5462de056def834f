/*
 * Gives each tab screen a root view, media lists and an adapter slot, and forwards toasts, dialogs
 * and ads to the hosting BaseActivity. The ad properties read and write the activity's own fields,
 * so all fragments of one activity share one ad view and one interstitial.
 */
package com.melsaren.xsender.switchphone.offlinedata.fragments

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.melsaren.xsender.switchphone.offlinedata.activities.BaseActivity
import com.melsaren.xsender.switchphone.offlinedata.adapters.WhatsMediaAdapter
import com.melsaren.xsender.switchphone.offlinedata.models.AllOtherDataModel
import com.melsaren.xsender.switchphone.offlinedata.models.WhatsMediaModel

abstract class BaseFragment : Fragment() {

    /**
     * Subclasses assign this in onCreateView; reading it before then throws.
     */
    lateinit var root: View
    var mediaModelList: ArrayList<AllOtherDataModel> = ArrayList()
    var whatsMediaModelList: ArrayList<WhatsMediaModel>? = ArrayList()
    var tempList: ArrayList<WhatsMediaModel>? = ArrayList()
    var whatsMediaAdapter: WhatsMediaAdapter? = null
    private val queuedVideoLinks = ArrayList<String>()

    /**
     * Needs the fragment attached to a BaseActivity: requireActivity throws when it is detached,
     * and the cast fails for any other activity.
     */
    private val baseActivity: BaseActivity
        get() = requireActivity() as BaseActivity

    var cardViewAd: LinearLayout?
        get() = baseActivity.cardViewAd
        set(value) {
            baseActivity.cardViewAd = value
        }

    var mInterstitialAd: InterstitialAd?
        get() = baseActivity.mInterstitialAd
        set(value) {
            baseActivity.mInterstitialAd = value
        }

    /**
     * Gives a new value on every read: the current time in milliseconds as text.
     */
    val downloadFileName: String
        get() = System.currentTimeMillis().toString()

    /**
     * Returns the backing list itself, so changes made by callers persist in this fragment.
     */
    fun videoList(): ArrayList<String> = queuedVideoLinks

    fun showToast(message: String) = baseActivity.showToast(message)

    fun showDialog(message: String) = baseActivity.showDialog(message)

    fun hideDialog() = baseActivity.hideDialog()

    fun refreshAd(frameLayout: FrameLayout) = baseActivity.refreshAd(frameLayout)

    fun loadAdmobInters() = baseActivity.loadAdmobInters()
}
