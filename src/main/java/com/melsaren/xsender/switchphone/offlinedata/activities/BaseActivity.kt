/*
 * An abstract base for the app's activities that gives each subclass the same start-up settings
 * (portrait only, light theme, pan on soft keyboard), Firebase sign-in checks, and helpers for
 * opening or sharing files, launching other apps, changing language, a blocking progress dialog
 * and AdMob ads. The progress dialog, the current native ad, the fallback card and the loaded
 * interstitial are held as fields, so the show/hide and load/destroy calls work on shared state.
 * Native ads flow from refreshAd through its AdLoader callback into populateNativeAdView, then
 * into the caller's FrameLayout. Both ad loaders read their unit IDs from SharedPrefUtils.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.DataSendModel
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

import java.io.File
import java.util.Locale

import smsbackup.smsrestore.myapplication.LiveAds
import smsbackup.smsrestore.myapplication.SharedPrefUtils

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Not read or written anywhere in this class; subclasses share it through the base type.
     */
    var senderModelList: ArrayList<DataSendModel> = ArrayList()
    var firebaseAuth: FirebaseAuth? = null
    /**
     * Set by loadAdmobInters when an ad loads and reset to null on failure, so null means no
     * interstitial is ready to show.
     */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Holds only the latest dialog made by showDialog, and hideDialog acts on that one alone.
     */
    private var dialog: AlertDialog? = null
    public var mPathsList: ArrayList<FileToSendPath>? = null

    /**
     * The native ad on screen, kept so it can be destroyed when refreshAd replaces it and in
     * onDestroy.
     */
    var currentNativeAd: NativeAd? = null
    /**
     * Fallback view swapped with the ad frame; a subclass must assign it before any refreshAd
     * result arrives, because both ad callbacks dereference it with !!.
     */
    var cardViewAd: LinearLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // Applies app-wide, not just to this activity, so every screen stays in light mode
        // whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        firebaseAuth = FirebaseAuth.getInstance()
        // Passes this activity and its package name to LiveAds.getLiveAds on every activity
        // creation.
        LiveAds.getLiveAds(this, this.packageName)

    }

    fun isSignedIn(): Boolean {
        // Needs firebaseAuth, which onCreate sets, so calling this before onCreate throws.
        return firebaseAuth!!.currentUser != null
    }


    /**
     * Saves the code under "Language" and then swaps the default locale and this activity's
     * resources; for example "fr" becomes Locale("fr"). Screens already shown keep their old text
     * until they are recreated, and restart does that.
     */
    fun changeLanguage(code: String) {
        SharedPreferenceUtils.saveData(this, "Language", code)
        val config = Configuration()
        val locale = Locale(code)
        Locale.setDefault(locale)
        config.setLocale(locale)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) createConfigurationContext(config)
        // updateConfiguration is the step that changes the resources this activity uses; the
        // context built just above is not kept.
        resources.updateConfiguration(config, resources.displayMetrics)

    }

    fun restart(){
        startActivity(Intent(this,MainActivity::class.java))
        // finishAffinity closes this activity and those below it in the task, so MainActivity
        // starts fresh with the new settings.
        finishAffinity()
    }


    /**
     * Opens the file in whatever app handles its type. From Android N on, the
     * "$packageName.provider" authority must match a FileProvider declared by the app, and the
     * file must lie under that provider's configured paths, or getUriForFile throws.
     */
    fun openFile(file: File) {

        val intent = Intent(Intent.ACTION_VIEW)
        val fileUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    this,
                    "$packageName.provider",
                    file
                )
            } else {
                Uri.fromFile(file)

            }


        val mime = MimeTypeMap.getSingleton()
        val type =
            if (mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(fileUri.toString()))) mime.getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
            )!!
            else "*/*"

        intent.setDataAndType(fileUri, type)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Without this read grant, the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)

    }

    fun showToast(message: String) {

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    }

    /**
     * Does nothing if the path does not exist. setPackage limits the share to WhatsApp, so if it
     * is not installed startActivity throws ActivityNotFoundException, which the catch turns into
     * a toast.
     */
    fun shareToWhatsApp(imageUrl: String) {
        val share = Intent(Intent.ACTION_SEND)
        val file = File(imageUrl)
        if (file.exists()) {
            val uriToFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    this,
                    "$packageName.provider",
                    file
                )
            } else {
                Uri.parse("file://$imageUrl")
            }
            try {
                share.type = "*/*"
                share.setPackage("com.whatsapp")
                share.putExtra(Intent.EXTRA_STREAM, uriToFile)
                startActivity(share)
            } catch (e: java.lang.Exception) {
                showToast("WhatsApp Not Found on this Phone :(")
            }


        }

    }

    /**
     * Shows the same toast for a missing package, a package with no launcher activity (a null
     * launch intent makes startActivity throw) and any other failure.
     */
    fun openApp(packageName: String) {
        try {
            if (isAppInstalled(packageName)) {
                try {
                    startActivity(packageManager.getLaunchIntentForPackage(packageName))
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast(getString(R.string.no_launcher_for_app))
                }
            } else {
                showToast(getString(R.string.no_launcher_for_app))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showToast(getString(R.string.no_launcher_for_app))
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which becomes false.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        val pm = packageManager
        return try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The dialog cannot be cancelled, so each call must be paired with hideDialog. A second call
     * before hiding loses the reference to the first dialog, and it stays on screen.
     */
    fun showDialog(message: String) {
        dialog = setProgressDialog(message)
        dialog?.setCancelable(false)
        dialog?.show()
    }

    fun hideDialog() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }

    }

    /**
     * The layout is inflated without a parent because the dialog supplies its own container, and
     * the lint annotation covers this.
     */
    @SuppressLint("InflateParams")
    private fun setProgressDialog(message: String): AlertDialog {
        val dialogBuilder = MaterialAlertDialogBuilder(this)
        dialogBuilder.setCancelable(false)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.layout_loading_dialog, null)
        dialogBuilder.setView(dialogView)
        val dialogText: MaterialTextView = dialogView.findViewById(R.id.dialogText)
        dialogText.text = message
        return dialogBuilder.create()
    }

    fun getWifiName(): String {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // WifiInfo wraps a UTF-8 SSID in double quotes, for example "\"HomeNet\"", and can return
        // "<unknown ssid>" when the app lacks location permission or is not connected.
        return wifiManager.connectionInfo.ssid
    }

    override fun onDestroy() {
        super.onDestroy()
        if (currentNativeAd != null) {
            currentNativeAd!!.destroy()
        }
    }

    /**
     * Binds the headline, media, call-to-action and icon views of the layout to the ad.
     * nativeAd.images must have at least one entry, or get(0) throws; refreshAd catches that
     * exception.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.mediaView = adView.findViewById(R.id.ad_media)
        var blurImage: SimpleDraweeView =adView.findViewById(R.id.blurImage)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        (adView.headlineView as TextView).text = nativeAd.headline
        adView.mediaView.setMediaContent(nativeAd.mediaContent)

        // Blurred copy of the first ad image as background
        var imageRequest = ImageRequestBuilder.newBuilderWithSource(nativeAd.images.get(0).uri)
            .setPostprocessor(IterativeBoxBlurPostProcessor(7))
            .build()

        // Passing the old controller lets Fresco reuse it instead of building the drawee state
        // again.
        var draweeController = Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest)
            .setOldController(blurImage.getController())
            .build()

        blurImage.setController(draweeController)

        // INVISIBLE keeps the button's space in the layout, while a missing icon uses GONE and
        // collapses its space.
        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility =
                View.INVISIBLE
        } else {
            adView.callToActionView.visibility =
                View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }
        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        // Registers the view with the SDK after all asset views are assigned, so impressions and
        // clicks are tracked on the bound views.
        adView.setNativeAd(nativeAd)
        val videoController = nativeAd.mediaContent.videoController
        if (videoController.hasVideoContent()) {
            videoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                }
            })
        }
    }


    /**
     * Loads one native ad and puts it into frameLayout, hiding cardViewAd. On failure it hides the
     * frame and shows cardViewAd instead.
     */
    open fun refreshAd(frameLayout: FrameLayout) {
        var nativeAdID:String?= SharedPrefUtils.getStringData(applicationContext, "nativead")
        if(nativeAdID==null)
        {
            // When no ID is stored, the literal "no" is sent as the unit ID, so the request ends
            // in onAdFailedToLoad and the fallback card is shown.
            nativeAdID = "no"
        }
        val builder = AdLoader.Builder(this, nativeAdID)
        builder.forNativeAd { nativeAd: NativeAd ->
            try {
                // The ad can arrive after the activity is gone or being recreated; destroying it
                // here frees it instead of binding it to dead views.
                if (isDestroyed || isFinishing || isChangingConfigurations) {
                    nativeAd.destroy()
                    return@forNativeAd
                }
                if (currentNativeAd != null) {
                    currentNativeAd!!.destroy()
                }
                currentNativeAd = nativeAd
                // The cast requires R.layout.test to have a NativeAdView as its root; a mismatch
                // throws and is caught below, leaving the frame unchanged.
                val nativeAdLayout = layoutInflater.inflate(R.layout.test, null) as NativeAdView
                populateNativeAdView(nativeAd, nativeAdLayout)
                cardViewAd!!.visibility = View.GONE
                frameLayout.removeAllViews()
                frameLayout.addView(nativeAdLayout)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Video ads in this native slot start with sound on.
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(false)
            .build()
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()
        builder.withNativeAdOptions(adOptions)
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                frameLayout.visibility = View.GONE
                cardViewAd!!.visibility = View.VISIBLE
            }
        }).build()
        adLoader.loadAd(
            AdRequest.Builder().build()
        )
    }

    /**
     * The result arrives asynchronously, so mInterstitialAd is still null right after this returns
     * and must be checked before showing. The stored "inters" ID falls back to "no" just as in
     * refreshAd.
     */
    open fun loadAdmobInters() {
        var interAd: String? = SharedPrefUtils.getStringData(applicationContext, "inters")
        if (interAd == null) {
            interAd = "no"
        }
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this,interAd, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
                Log.i("TAG", "onAdLoaded")
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                Log.i("TAG", loadAdError.message)
                mInterstitialAd = null
            }
        })

    }

}
