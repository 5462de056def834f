/*
 * Receives files from a nearby phone over Nearby Connections. On creation the screen turns Wi-Fi
 * on if needed, starts a 50-second timeout and advertises under the device model, with the package
 * name as service ID. It accepts every incoming connection and wires that connection's payloads to
 * mPayLoadCallback. For each file, a BYTES payload carrying "id:name:count" is paired with the
 * FILE payload of that id, and the file is then moved into a folder on external storage. Every
 * exit stops advertising and turns Wi-Fi back off if this screen turned it on.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.SimpleArrayMap
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.melsaren.xsender.switchphone.offlinedata.R
import java.io.File
import java.nio.charset.StandardCharsets

class NearbyReceiveActivity: BaseActivity() {

    /**
     * Maps each endpoint ID to the name the sender advertised. An entry is added when a connection
     * is initiated, and a repeat request from the same endpoint overwrites its name.
     */
    private var deviceName = SimpleArrayMap<String,String>()

    /**
     * Set when a connection succeeds, so onDestroy can disconnect from that endpoint.
     */
    private var connectedDeviceId : String? = null

    private lateinit var wifiManager: WifiManager

    /**
     * False only when this screen switched Wi-Fi on. Each exit path checks it to switch Wi-Fi back
     * off.
     */
    private var wasEnabled = true

    /**
     * Path of the last file moved into place. The view button opens it and does nothing while it
     * is null.
     */
    private var imagePath : String? = null

    /**
     * Last field of the most recent filename message. Here it is only logged.
     */
    private var listCount: Int = 0

    private var timeoutTask : AsyncTaskRunner? = null

    /**
     * Set by the first connection request. The timeout task reads it to decide whether to close
     * the screen.
     */
    private var requestFound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_near_by_scan)

        findViewById<TextView>(R.id.titleText).text = getString(R.string.nearby_receiving)

        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // The original Wi-Fi state is remembered so that leaving the screen restores it.
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
            wasEnabled = false
        }

        // Starting the timer before advertising makes the 50 seconds count from screen creation.
        // THREAD_POOL_EXECUTOR runs the task in parallel rather than queuing it behind other
        // AsyncTasks.
        timeoutTask = AsyncTaskRunner()
        timeoutTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        // Nearby pairs advertisers with discoverers by service ID, so a sender has to discover
        // using this package name.
        Nearby.getConnectionsClient(this@NearbyReceiveActivity)
                .startAdvertising(
                        Build.MODEL,
                        packageName,
                        connectionLifecycleCallback,
                        AdvertisingOptions
                                .Builder()
                                .setStrategy(Strategy.P2P_CLUSTER).build())

        findViewById<FrameLayout>(R.id.viewBtn).setOnClickListener {
            imagePath?.let { openFile(File(it)) }
        }

        val cardViewAd : LinearLayout = findViewById(R.id.cardViewAd)
        this.cardViewAd = cardViewAd

        val nativeAd : FrameLayout = findViewById(R.id.nativeAd)
        refreshAd(nativeAd)

    }


    private var connectionLifecycleCallback: ConnectionLifecycleCallback = object : ConnectionLifecycleCallback() {

        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            // Automatically accept the incoming connection.

            requestFound = true
            // The name is recorded before the connection is accepted.
            deviceName.put(endpointId,connectionInfo.endpointName)
            // Accepting routes every payload from this endpoint to mPayLoadCallback.
            Nearby.getConnectionsClient(this@NearbyReceiveActivity)
                .acceptConnection(endpointId, mPayLoadCallback)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {

            when (result.status.statusCode) {

                // Advertising stops on success, so no further senders can find this device while
                // the connection lasts.
                ConnectionsStatusCodes.STATUS_OK ->{

                    findViewById<TextView>(R.id.textView22).text="Connected"
                    showToast("Connected to Friend's Phone")
                    connectedDeviceId = endpointId
                    Nearby.getConnectionsClient(this@NearbyReceiveActivity)
                        .stopAdvertising()
                }

                // Status codes other than the three handled here do nothing.
                ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> {
                    showToast("Connection to this device $endpointId is rejected")
                }

                ConnectionsStatusCodes.STATUS_ERROR -> {

                    showToast("Some error occured while connecting to $endpointId")

                }

            }

        }

        // Passing this same callback back in lets another sender connect after a drop.
        // connectedDeviceId keeps the old endpoint.
        override fun onDisconnected(endpointId: String) {

            showToast("Connection got disconnected!")
            Nearby.getConnectionsClient(this@NearbyReceiveActivity).startAdvertising(
                Build.MODEL,
                packageName,
                this,
                AdvertisingOptions
                    .Builder()
                    .setStrategy(Strategy.P2P_CLUSTER).build())

        }
    }

    /**
     * Keeps state keyed by payload ID across the two payloads sent for one file. A FILE payload
     * waits in incomingFilePayloads until its transfer succeeds, then moves to
     * completedFilePayloads. The name from the BYTES payload waits in filePayloadFilenames.
     */
    private var mPayLoadCallback: PayloadCallback = object : PayloadCallback() {

        private val incomingFilePayloads = SimpleArrayMap<Long, Payload>()
        private val completedFilePayloads = SimpleArrayMap<Long, Payload>()
        private val filePayloadFilenames = SimpleArrayMap<Long, String>()
        private val fileIdPosition = SimpleArrayMap<Long,Int>()
        // Running count of FILE payloads received; each payload's position is stored in
        // fileIdPosition.
        var index = 0
        private val fileIdType = SimpleArrayMap<Long,Int>()
        private val recfileIdType = SimpleArrayMap<Long, String>()

        override fun onPayloadReceived(endpointId: String, payload: Payload) {

            if(payload.type == Payload.Type.BYTES){

                // BYTES payloads are decoded as UTF-8 text and treated as the filename message for
                // a file payload.
                val payloadFilenameMessage = String(payload.asBytes()!!, StandardCharsets.UTF_8)
                val filePayloadId = addPayloadFilename(payloadFilenameMessage)
                processFilePayload(filePayloadId)

            }else if (payload.type == Payload.Type.FILE){

                incomingFilePayloads.put(payload.id, payload)
                fileIdPosition.put(payload.id,index)
                index++
            }

            // The type is stored for both kinds of payload so onPayloadTransferUpdate can pick out
            // FILE transfers.
            fileIdType.put(payload.id,payload.type)

        }

        // Parses "id:name:count". The first field is the file payload ID and the last is the
        // count; the fields in between are rejoined with ':' so names containing colons survive.
        // Example: "42:a:b.jpg:3" gives ID 42, name "a:b.jpg" and count 3. A non-numeric first or
        // last field throws NumberFormatException.
        private fun addPayloadFilename(payloadFilenameMessage: String): Long {
            val parts = payloadFilenameMessage.split(":".toRegex()).toTypedArray()
            val filePayloadId = parts[0].toLong()
            val filename = parts.slice(1 until parts.size - 1).joinToString(":")
            listCount = parts[parts.size - 1].toInt()
            Log.d("TAG", "addPayloadFilename: $listCount")
            recfileIdType.put(filePayloadId, "image")
            filePayloadFilenames.put(filePayloadId, filename)
            recfileIdType.put(filePayloadId, "image")
            return filePayloadId
        }

        // Called both when a name arrives and when a file transfer succeeds. It acts only once the
        // completed file and its name are both present, so the two payloads can arrive in either
        // order. Removing the entries first makes any later call for the same ID do nothing.
        private fun processFilePayload(payloadId: Long) {

            val filePayload = completedFilePayloads[payloadId]
            val filename = filePayloadFilenames[payloadId]
            if (filePayload != null && filename != null) {
                completedFilePayloads.remove(payloadId)
                filePayloadFilenames.remove(payloadId)
                val payloadFile = filePayload.asFile()!!.asJavaFile()
                val path = Environment.getExternalStorageDirectory()
                val dir =
                    File(path.absolutePath,"XSenderAppTransfer/ShareClub")
                // mkdirs creates any missing parent folders as well.
                if (!dir.isDirectory) {
                    dir.mkdirs()
                }

                findViewById<TextView>(R.id.textView22).text = "Receiving started"
                val target = File(dir, filename)
                // The canonical-path check refuses names such as "../x" that resolve outside dir.
                // On that refusal, or when the rename fails, imagePath is not updated and the file
                // stays where Nearby stored it.
                if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator) || !payloadFile!!.renameTo(target)) {
                    return
                }
                imagePath = target.path

            }

        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {

            // On SUCCESS the payload moves from incoming to completed. For a BYTES payload ID,
            // incomingFilePayloads holds nothing, so null is stored and processFilePayload finds
            // no file to act on.
            if(update.status == PayloadTransferUpdate.Status.SUCCESS) {

                val id = update.payloadId
                val payload = incomingFilePayloads.remove(id)
                completedFilePayloads.put(id, payload)
                processFilePayload(id)

            }
            if (update.status == PayloadTransferUpdate.Status.SUCCESS || update.status == PayloadTransferUpdate.Status.IN_PROGRESS) {

                val payloadType = fileIdType[update.payloadId]
                if (payloadType != null) {
                    if (payloadType == Payload.Type.FILE) {
                        // Example: 512 of 2048 bytes gives 25. The receive panel appears only when
                        // the result reaches exactly 100, meaning the whole file has arrived.
                        val progress =
                            (update.bytesTransferred.toFloat() / update.totalBytes.toFloat() * 100).toInt()
                        if (progress == 100) {

                            findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.viewReceive).visibility = View.VISIBLE

                        }
                    }
                }

            }

        }

    }

    /**
     * Layout click handler that runs the same shutdown as onBackPressed and then returns to
     * MainActivity.
     */
    fun onBack(view: View) {

        // cancel(true) interrupts the sleeping timer. A cancelled AsyncTask skips onPostExecute,
        // so the timeout toast never fires.
        timeoutTask!!.cancel(true)

        if (!wasEnabled) {
            wifiManager.isWifiEnabled = false
        }

        Nearby.getConnectionsClient(this@NearbyReceiveActivity).stopAdvertising()
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()

    }

    override fun onBackPressed() {

        timeoutTask!!.cancel(true)

        if (!wasEnabled) {
            wifiManager.isWifiEnabled = false
        }

        Nearby.getConnectionsClient(this@NearbyReceiveActivity).stopAdvertising()
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

    /**
     * Also reached when the timeout finishes the screen. Advertising, any live connection, the
     * timer and Wi-Fi are released here as well.
     */
    override fun onDestroy() {
        super.onDestroy()

        Nearby.getConnectionsClient(this@NearbyReceiveActivity).stopAdvertising()
        connectedDeviceId?.let { Nearby.getConnectionsClient(this@NearbyReceiveActivity).disconnectFromEndpoint(it) }
        timeoutTask!!.cancel(true)

        if (!wasEnabled) {
            wifiManager.isWifiEnabled = false
        }
    }

    /**
     * One-shot timer: it sleeps off the UI thread, then on the UI thread closes the screen if no
     * connection request has arrived.
     */
    inner class AsyncTaskRunner : AsyncTask<Void?, Void?, Void?>() {

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Void?): Void? {
            try{
                Thread.sleep(50000)
            }catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            if(!requestFound){
                showToast("Connection Timed Out! Exiting..")
                finish()
            }
        }
    }
}
