/*
 * Scans for nearby phones with Nearby Connections, lists each one found, asks it for a connection
 * and, once connected, sends a short UTF-8 header followed by the file whose path arrived in the
 * "imagePath" intent extra. Discovery results fill deviceName and deviceFoundList and go straight
 * to makeConnection. connectionLifecycleCallback accepts the link and sends the payloads.
 * payloadCallback turns transfer updates into progress on a list row through recyclerIdPosition.
 * Back navigation may show an interstitial ad first, and it stops Nearby and finishes only after
 * that ad is gone.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.SimpleArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.DeviceFound
import java.io.File
import java.nio.charset.StandardCharsets

class NearByScanActivity : BaseActivity() {
    /**
     * Maps endpoint id to the advertised name, so onDisconnected can request the same endpoint
     * again under that name.
     */
    private var deviceName = SimpleArrayMap<String, String>()
    /**
     * Rows appear in discovery order; each progress value starts at 0 and is raised by
     * payloadCallback.
     */
    private var deviceFoundList = ArrayList<DeviceFound>()
    private var adapter = DeviceFoundAdapter()
    /**
     * Set only on a STATUS_OK result; stopNearbySearch reads it with !!.
     */
    private var deviceId: String? = null
    /**
     * Maps a payload id to the adapter row whose progress its transfer updates drive.
     */
    private var recyclerIdPosition = SimpleArrayMap<Long, Int>()
    /**
     * Next insert position, kept equal to deviceFoundList.size; after three endpoints are found it
     * is 3.
     */
    private var index = 0
    private var imagePath: String? = null
    private var uri: Uri? = null
    private var payload: Payload? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_near_by_scan)
        // Read once here and dereferenced with !! when a connection succeeds, so a missing extra
        // only throws at that point.
        imagePath = intent.getStringExtra("imagePath")
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        val endpointDiscoveryCallback = object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                deviceName.put(endpointId, info.endpointName)
                deviceFoundList.add(DeviceFound(info.endpointName, 0))
                // The row is announced at the old index before it is incremented: the first
                // endpoint goes in at 0 and index becomes 1.
                adapter.notifyItemInserted(index)
                index++
                makeConnection(info, endpointId)

            }

            // Only a toast is shown; the lost endpoint's row and map entry stay.
            override fun onEndpointLost(endpointId: String) {
                showToast("Connection to new phone is lost!")
            }
        }

        // Clears any discovery already running on this client, so the following startDiscovery
        // call is not rejected as already discovering.
        Nearby.getConnectionsClient(this).stopDiscovery()
        // The package name serves as the service id; an advertiser is only found if it uses the
        // same id and strategy.
        Nearby.getConnectionsClient(this).startDiscovery(
                packageName, endpointDiscoveryCallback,
                DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build()
        )
        val cardViewAd = findViewById<LinearLayout>(R.id.cardViewAd)
        // Hands the container to the inherited cardViewAd field before the ad calls below.
        this.cardViewAd = cardViewAd
        val frameLayout = findViewById<android.widget.FrameLayout>(R.id.nativeAd)
        refreshAd(frameLayout)
        loadAdmobInters()
    }

    private val connectionLifecycleCallback: ConnectionLifecycleCallback =
            object : ConnectionLifecycleCallback() {

                override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
                    // Accepts each initiated connection and routes its incoming payloads and
                    // transfer updates to payloadCallback.
                    Nearby.getConnectionsClient(this@NearByScanActivity).acceptConnection(endpointId, payloadCallback)
                }

                override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
                    when (result.status.statusCode) {
                        ConnectionsStatusCodes.STATUS_OK -> {
                            deviceId = endpointId
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
                            // The path is wrapped as a file Uri and opened read-only;
                            // Payload.fromFile gives the file payload an id before anything is
                            // sent.
                            uri = Uri.fromFile(File(imagePath!!))
                            var parcelFileDescriptor: ParcelFileDescriptor =
                                    contentResolver.openFileDescriptor(uri!!, "r")!!
                            payload = Payload.fromFile(parcelFileDescriptor)
                            // Header "<payloadId>:<fileName>:1" sent ahead of the file itself
                            val filenamePayload =
                                    (payload!!.id.toString() + ":" + uri!!.lastPathSegment + ":1").toByteArray(
                                            StandardCharsets.UTF_8
                                    )
                            Nearby.getConnectionsClient(this@NearByScanActivity).sendPayload(
                                    endpointId,
                                    Payload.fromBytes(filenamePayload)
                            )
                            // Pauses 100 ms on the callback's thread between the header send and
                            // the file send.
                            Thread.sleep(100);
                            Nearby.getConnectionsClient(this@NearByScanActivity)
                                    .sendPayload(endpointId, payload!!)
                            // Ties the file payload's id to row 0, so its updates set progress on
                            // the first row whichever endpoint connected; the header payload's id
                            // is never recorded.
                            recyclerIdPosition.put(payload!!.id, 0)
                        }
                        // Rejection and error only toast and keep the list visible; other status
                        // codes fall through to the empty else.
                        ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> {
                            showToast("Connection to this device $endpointId is rejected")
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
                        }
                        ConnectionsStatusCodes.STATUS_ERROR -> {
                            showToast("Some error occurred while connecting to $endpointId")
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
                        }
                        else -> {}
                    }
                }

                override fun onDisconnected(endpointId: String) {
                    // Requests the same endpoint again with its stored name and this same
                    // callback; deviceName.get(...)!! throws if the id was never discovered.
                    Nearby.getConnectionsClient(this@NearByScanActivity).requestConnection(
                            deviceName.get(endpointId)!!,
                            endpointId,
                            this
                    ).addOnSuccessListener { showToast("Connection request place towards new phone") }
                            .addOnFailureListener { showToast("Error on generating new connection request to new phone") }
                }
            }
    private fun makeConnection(info: DiscoveredEndpointInfo, endpointId: String) {
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
        // The discovered endpoint's own name is passed as the local endpoint name of the request.
        Nearby.getConnectionsClient(this).requestConnection(
                info.endpointName, endpointId, connectionLifecycleCallback
        ).addOnSuccessListener {
            // Once the request is accepted, discovery stops, so no further endpoints are found or
            // asked.
            Nearby.getConnectionsClient(this@NearByScanActivity).stopDiscovery()

        }.addOnSuccessListener {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            // Runs on the same success as the listener above, so "Connected" shows when the
            // request is accepted, before onConnectionResult reports the outcome.
            findViewById<TextView>(R.id.textView22).text = "Connected"
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE

        }.addOnFailureListener {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
            Log.d("TAG", "makeConnection: " + it.message)
            showToast("Error on generating new connection request to new phone")
        }
    }


    /**
     * Binds deviceFoundList straight through; the activity's code calls notifyItemInserted and
     * notifyItemChanged itself.
     */
    inner class DeviceFoundAdapter :
            RecyclerView.Adapter<DeviceFoundAdapter.MyHolder>() {
        inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.nearby_item_layout, parent, false)
            return MyHolder(view)
        }

        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            val currentEntry = deviceFoundList[position]

            holder.itemView.findViewById<TextView>(R.id.music_file_name).text =
                    currentEntry.deviceName
            // The tick appears only at exactly 100, which the integer progress reaches only when
            // bytesTransferred equals totalBytes.
            if (currentEntry.progress == 100) {
                holder.itemView.findViewById<ImageView>(R.id.tick_img).visibility = View.VISIBLE
            }
        }

        override fun getItemCount(): Int {
            return deviceFoundList.size
        }
    }

    fun onBack(view: View) {
        onBackBtn()
    }

    override fun onBackPressed() {
        onBackBtn()
    }

    /**
     * With an interstitial loaded, finishing waits for the ad callback; otherwise Nearby stops and
     * the activity finishes at once.
     */
    private fun onBackBtn() {
        if (mInterstitialAd != null) {
            mInterstitialAd!!.show(this)
            mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {

                override fun onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d("TAG", "The ad was dismissed.")
                    stopNearbySearch()
                    finish()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when ad failed to show.
                    Log.d("TAG", "The ad failed to show.")
                    // Clears the reference on failure, so a later back press takes the direct
                    // stopNearbySearch and finish path.
                    mInterstitialAd = null
                    stopNearbySearch()
                    finish()
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mInterstitialAd = null
                    Log.d("TAG", "The ad was shown.")
                }
            }
        } else {
            stopNearbySearch()
            finish()
        }
    }

    /**
     * Incoming payloads are only logged; transfer updates drive the list.
     */
    private val payloadCallback: PayloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, receivedPayload: Payload) {
            Log.d("TAG", "onPayloadReceived: ")
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            if (update.status == PayloadTransferUpdate.Status.SUCCESS) {
                Log.d("TAG", "onPayloadTransferUpdate: ")
            }
            // Set on every update, whatever its status or payload id.
            findViewById<TextView>(R.id.textView22).text = "Sending Started"
            // Only SUCCESS or IN_PROGRESS updates for ids in recyclerIdPosition change a row, so
            // the header payload's updates are skipped here.
            if ((update.status == PayloadTransferUpdate.Status.SUCCESS || update.status == PayloadTransferUpdate.Status.IN_PROGRESS) && recyclerIdPosition.get(update.payloadId) != null) {
                val positionInRecycler = recyclerIdPosition[update.payloadId]!!
                // For 512000 of 2048000 bytes this is 0.25 × 100 = 25, stored after truncation to
                // an Int.
                val progress = ((update.bytesTransferred.toFloat() / update.totalBytes) * 100)
                deviceFoundList[positionInRecycler].progress = progress.toInt()
                adapter.notifyItemChanged(positionInRecycler)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopNearbySearch()
    }

    /**
     * Pausing stops only discovery; an open connection and any running transfer are left alone.
     */
    override fun onPause() {
        super.onPause()
        Nearby.getConnectionsClient(this).stopDiscovery()
    }

    /**
     * Both calls share one try: with deviceId null the !! throws before stopDiscovery, and the
     * exception is only printed.
     */
    private fun stopNearbySearch() {
        try {
            Nearby.getConnectionsClient(this).disconnectFromEndpoint(deviceId!!)
            Nearby.getConnectionsClient(this).stopDiscovery()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
