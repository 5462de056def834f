/*
 * Starts the nearby send service with the chosen files, then drives this screen from local
 * broadcasts received while it is resumed. Each REQUEST_NEARBY broadcast adds one tappable row per
 * endpoint. Tapping a row shows the waiting view and broadcasts FROM_ACTIVITTY_GENERATE for that
 * endpoint. Later broadcasts switch between the waiting and discovery views, update the status
 * text, or leave for MainActivity, which on a result goes through startActivityByAds.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cunoraz.gifview.library.GifView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.services.NearbySendService

class SendActivity : BaseActivity() {


    /**
     * Created once in onCreate and registered only between onResume and onPause, so broadcasts
     * sent while the screen is paused are not delivered.
     */
    private var localReceiver: LocalReceiver? = null


    /**
     * The waiting view and the discovery views (mainDiscoveryLayout, animation) are shown
     * alternately, and each state change below flips all three together.
     */
    var  waitingLayout: LinearLayout? = null
    var  waitingText: TextView? = null
    var  mainDiscoveryLayout: RelativeLayout? = null
    var  animation: GifView? = null
    var finalshareTextView: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nearby_transfer)

        // The cast needs the launching intent to carry an ArrayList of FileToSendPath under
        // nearbyList; a missing extra makes it throw.
        mPathsList = intent.getSerializableExtra("nearbyList") as ArrayList<FileToSendPath>


        val intent = Intent(this@SendActivity, NearbySendService::class.java)
        intent.putExtra("nearbyList", mPathsList)
        // From Android O a service started this way must use startForegroundService; older
        // versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        // Created here, before onResume registers it, which is what the !! there relies on.
        localReceiver = LocalReceiver()
        waitingLayout = findViewById(R.id.waiting)
        waitingText = findViewById(R.id.waiting_text)
        mainDiscoveryLayout = findViewById(R.id.layout_main)
        animation = findViewById(R.id.send_animation_view)
        finalshareTextView = findViewById(R.id.finalshare_activity_text)
        loadAdmobInters()

        cardViewAd = findViewById(R.id.cardViewAd)
        val nativeAdLayout = findViewById<FrameLayout>(R.id.nativeAd)
        refreshAd(nativeAdLayout)
    }


    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction("REQUEST_NEARBY")
        intentFilter.addAction("REQUEST_ACCEPT_CONNECTION")
        intentFilter.addAction("WAIT_FOR_RESPONSE")
        intentFilter.addAction("REQUEST_CONNEXTION_FAIL")
        intentFilter.addAction("CONNECTION_REJECTED")
        intentFilter.addAction("CONNECTION_RESULT")
        LocalBroadcastManager.getInstance(this@SendActivity).registerReceiver(localReceiver!!, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this@SendActivity).unregisterReceiver(localReceiver!!)
    }


    private fun startActivityByAds() {


        // With no loaded interstitial the user goes straight to MainActivity; otherwise navigation
        // waits for the ad's dismiss or failure callback.
        if (mInterstitialAd != null) {
            mInterstitialAd!!.show(this@SendActivity)
            mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.")
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                    finish()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("TAG", "The ad failed to show.")
                    mInterstitialAd = null
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                    finish()
                }

                override fun onAdShowedFullScreenContent() {
                    mInterstitialAd = null
                    Log.d("TAG", "The ad was shown.")
                }
            }
        } else {

            startActivity(Intent(applicationContext, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Rows are keyed by the endpoint id stored as the view tag, so a repeated REQUEST_NEARBY for
     * the same endpoint returns early and adds nothing; container must be non-null or the !!
     * throws.
     */
    private fun setView(container: RelativeLayout?, sEndpoint: String, discoveredEndpointInfo: String) {
        //one row per phone, each below the one found before it
        if (container!!.findViewWithTag<View>(sEndpoint) != null) return
        // Inflated without a parent, so the row's LayoutParams are built below rather than taken
        // from the layout root.
        val view: View = layoutInflater.inflate(R.layout.device_layout, null, false)
        val deviceNameView = view.findViewById<TextView>(R.id.found_dev_name)
        view.setOnClickListener {
            generateNewConn(discoveredEndpointInfo, sEndpoint)
        }
        deviceNameView.text = discoveredEndpointInfo
        view.tag = sEndpoint
        // A generated id is needed because the next row's BELOW rule refers to this row by its id.
        view.id = View.generateViewId()
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Example: with rows A and B present, a new row C is placed BELOW B's id; the first row
        // gets no rule and sits at the top.
        if (container.childCount > 0) params.addRule(RelativeLayout.BELOW, container.getChildAt(container.childCount - 1).id)
        container.addView(view, params)
    }

    private fun generateNewConn(discoveredEndpointInfo: String, sEndpoint: String) {

        waitingLayout!!.visibility = View.VISIBLE
        mainDiscoveryLayout!!.visibility = View.GONE
        animation!!.visibility = View.GONE

        waitingText!!.text = getString(R.string.generate_conn_req)
        // Sends back the same ENDPOINT_NAME and S_ENDPOINT values that REQUEST_NEARBY delivered
        // for this row.
        val intent = Intent("FROM_ACTIVITTY_GENERATE")
        intent.putExtra("ENDPOINT_NAME", discoveredEndpointInfo)
        intent.putExtra("S_ENDPOINT", sEndpoint)

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)


    }


    private inner class LocalReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            // Only the six actions registered in onResume reach this receiver; the !! assumes a
            // non-null intent.
            if (intent!!.action == "REQUEST_NEARBY") {
                val stringExtra = intent.getStringExtra("ENDPOINT_NAME")
                // A REQUEST_NEARBY without ENDPOINT_NAME is ignored; a missing S_ENDPOINT still
                // adds a row, tagged with the text "null" from toString.
                if (stringExtra != null) {
                    val sEndpoint = intent.getStringExtra("S_ENDPOINT")
                    val container: RelativeLayout? = findViewById(R.id.layout3)
                    setView(container, sEndpoint.toString(), stringExtra)

                }
            } else if (intent.action == "REQUEST_ACCEPT_CONNECTION") {

                val stringExtra = intent.getStringExtra("REQUEST_ACCEPT_TEXT")
                finalshareTextView!!.text = stringExtra

            } else if (intent.action == "WAIT_FOR_RESPONSE") {
                val stringExtra = intent.getStringExtra("WAIT_R_TEXT")
                // Same view switch as generateNewConn, but the status text comes from the
                // broadcast.
                waitingLayout!!.visibility = View.VISIBLE
                mainDiscoveryLayout!!.visibility = View.GONE
                animation!!.visibility = View.GONE
                waitingText!!.text = stringExtra
            } else if (intent.action == "REQUEST_CONNEXTION_FAIL") {
                // Returns to the discovery views so another device can be picked; rows already
                // listed stay in layout3.
                waitingLayout!!.visibility = View.GONE
                mainDiscoveryLayout!!.visibility = View.VISIBLE
                animation!!.visibility = View.VISIBLE
            } else if (intent.action == "CONNECTION_REJECTED") {
                val stringExtra = intent.getStringExtra("CONNECTION_REJECT_TEXT")
                finalshareTextView!!.text = stringExtra
                mainDiscoveryLayout!!.visibility = View.VISIBLE
                animation!!.visibility = View.VISIBLE
                waitingLayout!!.visibility = View.GONE
                // Even after restoring the discovery views, a rejection leaves for MainActivity
                // and finishes.
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
            } else if (intent.action == "CONNECTION_RESULT") {
                val stringExtra = intent.getStringExtra("CONNECTION_R_TEXT")
                finalshareTextView!!.text = stringExtra
                // A result always ends this screen, either at once or after the interstitial
                // closes or fails.
                showToast(getString(R.string.data_send_bg_text))
                    startActivityByAds()
            }
        }

    }

    override fun onBackPressed() {
        // Stops the service started in onCreate before returning to MainActivity; onBack does the
        // same.
        stopService(Intent(applicationContext,NearbySendService::class.java))
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

    fun onBack(view: View) {
        stopService(Intent(applicationContext,NearbySendService::class.java))
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }
}
