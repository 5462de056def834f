/*
 * Runs the receiving side of a nearby transfer: it starts the receiver service, shows the folder
 * where incoming files will be saved, and talks to the service through local broadcasts. When the
 * service reports an incoming request, the activity records the endpoint and its name, then at
 * once broadcasts REQUEST_CALLBACK back with the same data. When the connection is accepted, it
 * switches the views, shows a toast and moves to MainActivity, after an interstitial ad if one is
 * loaded. The broadcast receiver is registered only between onResume and onPause, and leaving
 * through back or onBack stops the service.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.SimpleArrayMap
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cunoraz.gifview.library.GifView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.textview.MaterialTextView
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.services.NearbyReceiverService
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReceiveActivity : BaseActivity() {


    /**
     * Name of the remote device from the latest REQUEST_RECEIVER or CONNECTION_ACCECPTED
     * broadcast; the connected message shows it.
     */
    private var endpointName: String? = null
    /**
     * Maps each requesting endpoint id (S_ENDPOINT) to its display name; a repeated id overwrites
     * the earlier name, and generateConnection reads the name back from here.
     */
    private val deviceName = SimpleArrayMap<String, String>()

    private var localReceiver: LocalReceiver? = null
    /**
     * Set from the latest REQUEST_RECEIVER broadcast and sent back unchanged in
     * generateConnection; it defaults to false when the extra is missing.
     */
    private var requestFound: Boolean = false
    private var sEndpoint: String? = null
    var animationView: GifView? = null
    var elseLinear: FrameLayout? = null
    var myRecyclerView: RecyclerView? = null
    var textView: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive1)

        // The service starts before the views are set up, so it can already be working while the
        // layout loads.
        val mServiceIntent = Intent(this, NearbyReceiverService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mServiceIntent)
        } else {
            startService(mServiceIntent)
        }
        localReceiver = LocalReceiver()
        textView = findViewById(R.id.receive_activity_text)
        animationView = findViewById(R.id.receive_animation_view)
        elseLinear = findViewById(R.id.receive_linear_else)
        myRecyclerView = findViewById(R.id.receive_recycler)
        myRecyclerView!!.layoutManager = LinearLayoutManager(applicationContext)

        // Each launch gets a new timestamped folder name relative to external storage, stored
        // under the key pathService; two launches within the same second get the same name because
        // the format stops at seconds.
        val timeDate = "XSenderAppTransfer/" + getTimeDate()
        SharedPreferenceUtils.saveData(this, "pathService", timeDate)
        val textPath: MaterialTextView = findViewById(R.id.recivePath)
        textPath.text =
            getString(R.string.nearby_path_is) + " " + Environment.getExternalStorageDirectory() + File.separator + timeDate
        loadAdmobInters()

        val cardView: LinearLayout = findViewById(R.id.cardViewAd)
        cardViewAd = cardView
        val nativeAdLayout: FrameLayout = findViewById(R.id.nativeAd)
        refreshAd(nativeAdLayout)

    }

    private fun getTimeDate(): String {
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        return sdf.format(Date())
    }

    override fun onResume() {
        super.onResume()
        // Only these action strings reach LocalReceiver, so they must match exactly the actions
        // the service broadcasts, spelling included.
        val intentFilter = IntentFilter()
        intentFilter.addAction("REQUEST_RECEIVER")
        intentFilter.addAction("CONNECTION_ACCECPTED")
        intentFilter.addAction("CONNECTION_REJECTED")
        intentFilter.addAction("CONNECTION_REJECTED_TWO")
        intentFilter.addAction("ONDISCONNECT")
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver!!, intentFilter)
    }

    /**
     * Stops the service first, so receiving does not go on after leaving this screen, then returns
     * to MainActivity and removes this activity.
     */
    override fun onBackPressed() {
        stopService(Intent(applicationContext, NearbyReceiverService::class.java))
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; LocalBroadcastManager delivers only to
        // registered receivers, so broadcasts sent while this activity is paused are not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver!!)
    }


    private inner class LocalReceiver : BroadcastReceiver() {


        override fun onReceive(context: Context?, intent: Intent?) {
            // Throws if the intent is null; every branch below reads its action.
            intent!!
            when {
                intent.action == "REQUEST_RECEIVER" -> {
                    endpointName = intent.getStringExtra("ENDPOINT")
                    requestFound = intent.getBooleanExtra("REQUEST_FOUND", false)
                    sEndpoint = intent.getStringExtra("S_ENDPOINT")
                    // The name is stored before generateConnection runs, because that method looks
                    // it up by sEndpoint rather than using endpointName directly.
                    deviceName.put(sEndpoint, endpointName)
                    generateConnection()
                }
                intent.action == "CONNECTION_ACCECPTED" -> {
                    endpointName = intent.getStringExtra("ENDPOINT")
                    textView!!.text = "Connected to  $endpointName"
                    textView!!.visibility = View.VISIBLE
                    animationView!!.visibility = View.GONE
                    myRecyclerView!!.visibility = View.VISIBLE
                    elseLinear!!.visibility = View.GONE
                    showToast(getString(R.string.data_receive_bg_text))
                    // Called after the views switch to the connected state, so the screen changes
                    // before navigation starts.
                    startActivityByAds()
                }
                intent.action == "CONNECTION_REJECTED" -> {
                    sEndpoint = intent.getStringExtra("S_ENDPOINT")
                    // Shows the endpoint id from S_ENDPOINT, not the device name kept in
                    // deviceName.
                    textView!!.text = "Could not connect to  $sEndpoint"
                    textView!!.visibility = View.VISIBLE
                    animationView!!.visibility = View.INVISIBLE
                }
                intent.action == "CONNECTION_REJECTED_TWO" -> {
                    sEndpoint = intent.getStringExtra("S_ENDPOINT")
                    textView!!.text = "There was an error in connection to   " + sEndpoint
                    textView!!.visibility = View.VISIBLE
                    animationView!!.visibility = View.INVISIBLE
                }
                intent.action == "ONDISCONNECT" -> textView!!.text = getString(R.string.disconnect)
            }
        }
    }

    private fun startActivityByAds() {
        // With an ad loaded, it is shown and the callback sends the user to MainActivity once the
        // ad fails or is dismissed; with no ad loaded, the run branch does this at once.
        mInterstitialAd?.also { ad ->
            ad.show(this)

            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    // Clearing the reference stops this ad from being shown a second time.
                    mInterstitialAd = null
                    Log.d("TAG", "The ad was shown.")
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("TAG", "The ad failed to show.")
                    mInterstitialAd = null
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                    finish()
                }

                override fun onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.")
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                    finish()
                }

            }


        } ?: run {
            startActivity(Intent(applicationContext, MainActivity::class.java))
            finish()
        }
    }

    private fun generateConnection() {
        // Reply to the service for the request just recorded: the endpoint id, its name looked up
        // in deviceName, and the REQUEST_FOUND flag.
        val intent = Intent("REQUEST_CALLBACK")
        intent.putExtra("S_ENDPOINT", sEndpoint)
        intent.putExtra("ENDPOINT", deviceName[sEndpoint])
        intent.putExtra("REQUEST_FOUND", requestFound)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Does the same as onBackPressed: stops the service, opens MainActivity and finishes this
     * activity.
     */
    fun onBack(view: View) {
        stopService(Intent(applicationContext, NearbyReceiverService::class.java))
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }
}
