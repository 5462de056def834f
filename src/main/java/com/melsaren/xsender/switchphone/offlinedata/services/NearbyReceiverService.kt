/*
 * Runs as a foreground service that advertises this device over Nearby Connections and receives
 * files from one sender at a time. A connection request is relayed to the UI through a local
 * broadcast, and the UI's reply is turned into an accept or a reject. After acceptance, each file
 * arrives as two payloads: a BYTES metadata message and a FILE payload, matched by payload id.
 * Each finished file is moved into a folder under external storage, its path, type and progress
 * are recorded in mPathsList, and a progress notification is updated. When the completed count
 * reaches the count the sender announced, the service posts a final notification, stops itself,
 * and may start ReceiveDataRankService.
 */
package com.melsaren.xsender.switchphone.offlinedata.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.collection.SimpleArrayMap
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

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
import com.google.firebase.auth.FirebaseAuth
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.utilities.ApiClient
import com.melsaren.xsender.switchphone.offlinedata.utilities.InternetConnection
import com.melsaren.xsender.switchphone.offlinedata.utilities.NotificationHelperHttpUtils
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

import java.io.File
import java.nio.charset.StandardCharsets

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class NearbyReceiverService : Service() {
    /**
     * Set to the endpoint id only when the connection result is STATUS_OK.
     */
    var connectedDeviceId: String? = null
    /**
     * Starts true and becomes false only when onStartCommand had to switch Wi-Fi on, so onDestroy
     * switches Wi-Fi off again only in that case.
     */
    var wasEnabled = true
    /**
     * Maps an endpoint id to the name reported in onConnectionInitiated, so later broadcasts for
     * that endpoint can carry the device name.
     */
    private val deviceName = SimpleArrayMap<String, String>()
    /**
     * Channel for the progress notification, separate from the "my_serviceR" channel used by the
     * foreground notification.
     */
    var CHANNEL_ID = "Phone CloneRX"
    /**
     * Shared by every progress update and by the final cancel; the foreground notification uses id
     * 112, so cancelling this id leaves that one in place.
     */
    private val notificationId = 600
    var notificationManager: NotificationManager? = null
    var notification: Notification? = null
    var builder: NotificationCompat.Builder? = null
    /**
     * Total number of files announced by the sender; each metadata message overwrites it, and the
     * last value received is the one compared with completeCounter.
     */
    private var listCount = 0
    /**
     * Incremented once per successful FILE transfer in initProgressNotify.
     */
    private var completeCounter = 0

    /**
     * Holds one entry per FILE payload in arrival order; fileIdPosition maps payload ids to these
     * indexes. It is dereferenced with !!, so onStartCommand must have created it before payloads
     * arrive.
     */
    var mPathsList: ArrayList<FileToSendPath>? = null

    /**
     * Assigned in onCreate, and onDestroy relies on that to unregister it.
     */
    private lateinit var localReceiver: LocalReceiver

    private var endpointName: String? = null
    var requestFound = false
    private var sEndpoint: String? = null
    var wifiManager: WifiManager? = null

    /**
     * Action and extra keys shared with the UI over LocalBroadcastManager: REQUEST_CALLBACK and
     * REJECT_REQUEST_CALLBACK come in, and the others go out.
     */
    companion object {
        const val REQUEST_FOUND = "REQUEST_FOUND"
        const val REQUEST_CALLBACK = "REQUEST_CALLBACK"
        const val REJECT_REQUEST_CALLBACK = "REJECT_REQUEST_CALLBACK"
        const val S_ENDPOINT = "S_ENDPOINT"
        const val ENDPOINT = "ENDPOINT"
        const val REQUEST_RECEIVER = "REQUEST_RECEIVER"
        const val CONNECTION_ACCECPTED = "CONNECTION_ACCECPTED"
        const val CONNECTION_REJECTED = "CONNECTION_REJECTED"
        const val CONNECTION_REJECTED_TWO = "CONNECTION_REJECTED_TWO"
        const val ONDISCONNECT = "ONDISCONNECT"
    }

    override fun onCreate() {
        super.onCreate()

        //set in foreground state
        startForeground()

        // Only the two reply actions are registered, so the broadcasts this service sends do not
        // come back to it.
        val intent = IntentFilter()
        intent.addAction(REQUEST_CALLBACK)
        intent.addAction(REJECT_REQUEST_CALLBACK)

        localReceiver = LocalReceiver()
        LocalBroadcastManager.getInstance(this@NearbyReceiverService)
            .registerReceiver(localReceiver, intent)

    }

    /**
     * Each start replaces mPathsList with an empty list and calls startAdvertising again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground()
        mPathsList = ArrayList()
        wifiManager =
            applicationContext
                .getSystemService(WIFI_SERVICE) as WifiManager
        // Records whether Wi-Fi was already on before turning it on, so the original state can be
        // restored in onDestroy.
        if (!wifiManager!!.isWifiEnabled) {
            wifiManager!!.isWifiEnabled = true
            wasEnabled = false
        }
        Log.d("TAG", "onStartCommand R: ")
        // Advertises under the device model, with the package name as the service id; a sender
        // must discover with the same service id and strategy. Connections are not accepted here,
        // because onConnectionInitiated waits for the UI.
        Nearby.getConnectionsClient(applicationContext).startAdvertising(
            Build.MODEL,
            packageName,
            mConnectionLifecycleCallback,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build()
        )

        // With START_STICKY the system may restart the service with a null intent; the intent is
        // never read here.
        return START_STICKY
    }

    /**
     * Builds a minimal ongoing notification and promotes the service with id 112; it is called
     * from both onCreate and onStartCommand.
     */
    private fun startForeground() {
        // Before API 26, the builder ignores the channel id, so an empty string is passed.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else {
                // If earlier version channel ID is not used
                ""
            }

        val notificationBuilder =
            NotificationCompat.Builder(
                this, channelId
            )
        val notification =
            notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.nearby_share))
                .setContentText("Will receive data in background using nearby share")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        startForeground(112, notification)
    }

    /**
     * The channel is built with IMPORTANCE_HIGH, but the importance property is then set to
     * IMPORTANCE_NONE before registration, so the channel is created with NONE.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = "my_serviceR"
        val channelName = "My Background ServiceR"
        val chan = NotificationChannel(
            channelId,
            channelName,

            NotificationManager.IMPORTANCE_HIGH
        )
        chan.lightColor = Color.BLUE
        chan.importance = NotificationManager.IMPORTANCE_NONE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Stops advertising, restores the Wi-Fi state and unregisters the local receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        Nearby.getConnectionsClient(applicationContext).stopAdvertising()

        // wasEnabled turns false only in onStartCommand after wifiManager is assigned, so the !!
        // here runs only when wifiManager is set.
        if (!wasEnabled) {
            wifiManager!!.isWifiEnabled = false
        }

        LocalBroadcastManager.getInstance(this@NearbyReceiverService).unregisterReceiver(localReceiver)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    var mConnectionLifecycleCallback: ConnectionLifecycleCallback =
        object : ConnectionLifecycleCallback() {
            // Does not accept the connection. It broadcasts REQUEST_RECEIVER with the endpoint id,
            // name and requestFound=true, and the UI must answer with REQUEST_CALLBACK or
            // REJECT_REQUEST_CALLBACK.
            override fun onConnectionInitiated(
                endpointId: String,
                connectionInfo: ConnectionInfo
            ) {
                Log.d("TAG", "onConnectionInitiated: ")
                requestFound = true
                deviceName.put(endpointId, connectionInfo.endpointName)
                val intent = Intent(REQUEST_RECEIVER)
                intent.putExtra(S_ENDPOINT, endpointId)
                intent.putExtra(ENDPOINT, deviceName[endpointId])
                intent.putExtra(REQUEST_FOUND, requestFound)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }

            override fun onConnectionResult(
                endpointId: String,
                connectionResolution: ConnectionResolution
            ) {
                // Only these three status codes are handled; any other code produces no broadcast
                // and no toast.
                when (connectionResolution.status.statusCode) {
                    ConnectionsStatusCodes.STATUS_OK -> {
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.connection_accept),
                            Toast.LENGTH_SHORT
                        ).show()
                        val intent = Intent(CONNECTION_ACCECPTED)
                         intent.putExtra(ENDPOINT, deviceName[endpointId])
                        LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(intent)
                        connectedDeviceId = endpointId
                        // Advertising stops after acceptance, so no further requests arrive while
                        // this sender is connected.
                        Nearby.getConnectionsClient(applicationContext).stopAdvertising()
                    }
                    ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> {
                        val intent = Intent(CONNECTION_REJECTED)
                        intent.putExtra(S_ENDPOINT, endpointId)
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.rej_conn),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    ConnectionsStatusCodes.ERROR -> {
                        val intent = Intent(CONNECTION_REJECTED_TWO)
                        intent.putExtra(S_ENDPOINT, endpointId)

                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.rej_conn),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // Tells the UI about the disconnect and advertises again with this same callback
            // object, so another sender can connect without restarting the service.
            override fun onDisconnected(endpointId: String) {
                val intent = Intent(ONDISCONNECT)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                Nearby.getConnectionsClient(applicationContext)
                    .startAdvertising(
                        Build.MODEL,
                        packageName,
                        this,
                        AdvertisingOptions.Builder().setStrategy(
                            Strategy.P2P_POINT_TO_POINT
                        ).build()
                    )
            }
        }

    /**
     * Turns the UI's decision into a Nearby call; the payload callback is attached only at
     * acceptance. sEndpoint!! throws if the S_ENDPOINT extra is missing.
     */
    private inner class LocalReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == REQUEST_CALLBACK) {
                endpointName = intent.getStringExtra(ENDPOINT)
                // Overwritten from the reply, and defaults to false when the extra is absent.
                requestFound = intent.getBooleanExtra(REQUEST_FOUND, false)
                sEndpoint = intent.getStringExtra(S_ENDPOINT)
                Nearby.getConnectionsClient(applicationContext)
                    .acceptConnection(sEndpoint!!, mPayLoadCallback)
            } else if (intent.action == REJECT_REQUEST_CALLBACK) {
                sEndpoint = intent.getStringExtra(S_ENDPOINT)
                Nearby.getConnectionsClient(applicationContext).rejectConnection(sEndpoint!!)

            }
        }
    }


    /**
     * A single instance is created with the service, so its maps and index persist across
     * connections for the service's lifetime.
     */
    var mPayLoadCallback: PayloadCallback = ReceiveFilePayloadCallback()

    /**
     * A file can be processed only after both its metadata message and its FILE SUCCESS update
     * have arrived. Either can come first, so processFilePayload is tried from both paths, and
     * whichever arrives second completes the move.
     */
    inner class ReceiveFilePayloadCallback : PayloadCallback() {

        // FILE payloads that have been received but have not yet reported SUCCESS.
        private val incomingFilePayloads = SimpleArrayMap<Long, Payload>()
        // Payloads whose transfer finished and that are waiting for their filename or for the
        // move.
        private val completedFilePayloads = SimpleArrayMap<Long, Payload>()
        // Filenames from metadata messages, removed once the file has been moved.
        private val filePayloadFilenames = SimpleArrayMap<Long, String>()
        // Payload id to index in mPathsList, used for progress, path and type updates.
        private val fileIdPosition = SimpleArrayMap<Long, Int>()
        // Records the type of every payload, BYTES included, so transfer updates for metadata
        // messages can be told apart and skipped for progress.
        private val fileIdType = SimpleArrayMap<Long, Int>()

        // Payload id to the file type string taken from the metadata message.
        private val recfileIdType = SimpleArrayMap<Long, String>()
        // Next position in mPathsList; the value 0 marks the first FILE payload.
        var index = 0


        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            if (payload.type == Payload.Type.BYTES) {
                val payloadFilenameMessage = String(payload.asBytes()!!, StandardCharsets.UTF_8)
                // Handles the case where the FILE transfer finished before its metadata message
                // arrived.
                processFilePayload(addPayloadFilename(payloadFilenameMessage))
            } else if (payload.type == Payload.Type.FILE) {
                // Add this to our tracking map, so that we can retrieve the payload later.
                incomingFilePayloads.put(payload.id, payload)
                val filedetail = FileToSendPath()
                // The name is read at this moment, so it is null if this id's metadata message has
                // not arrived yet.
                filedetail.name = filePayloadFilenames[payload.id]
                mPathsList!!.add(filedetail)
                fileIdPosition.put(payload.id, index)

                // The builder must exist before initProgressNotify runs, so it is created on the
                // first FILE payload.
                if (index == 0) {
                    initNotification()
                }
                index++
            }

            fileIdType.put(payload.id, payload.type)
        }

        // Message format: "<payloadId>:<filename>:<fileType>:<listCount>"
        private fun addPayloadFilename(payloadFilenameMessage: String): Long {
            val parts = payloadFilenameMessage.split(":").toTypedArray()
            val payloadId = parts[0].toLong()
            val filename = parts.slice(1 until parts.size - 2).joinToString(":")
            val fileType = parts[parts.size - 2]
            listCount = parts[parts.size - 1].toInt()
            recfileIdType.put(payloadId, fileType)
            filePayloadFilenames.put(payloadId, filename)
            recfileIdType.put(payloadId, fileType)
            return payloadId
        }


        // Acts only when both the finished payload and the filename are present. Both are removed
        // first, so a second call for the same id does nothing, even if the move below returns
        // early.
        private fun processFilePayload(payloadId: Long) {
            val filePayload = completedFilePayloads[payloadId]
            val filename = filePayloadFilenames[payloadId]
            if (filePayload != null && filename != null) {
                completedFilePayloads.remove(payloadId)
                filePayloadFilenames.remove(payloadId)
                // If the payload has no java.io.File, it returns without moving anything, and the
                // file is not retried because its entries were already removed.
                val file = filePayload.asFile()!!.asJavaFile() ?: return
                val path = Environment.getExternalStorageDirectory().absolutePath
                // The destination is the external storage root plus the "pathService" preference;
                // !! throws if that preference is unset.
                val folder = SharedPreferenceUtils.getStringData(applicationContext, "pathService")!!
                val dest = File(
                    path,
                    folder
                )
                if (!dest.isDirectory) {
                    dest.mkdirs()
                }
                val target = File(dest, filename)
                // Rejects names that resolve outside dest. For example, "../x" canonicalizes above
                // the folder, so the method returns and the file stays where Nearby stored it.
                if (!target.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
                    return
                }
                // If the rename fails, the list entry keeps a null path and type.
                if (!file.renameTo(target)) {
                    return
                }
                // Path and type are written only after a successful move.
                mPathsList!![fileIdPosition[payloadId]!!].path = target.path
                mPathsList!![fileIdPosition[payloadId]!!].type = recfileIdType[payloadId]
            }
        }

        // On SUCCESS, the payload moves from incoming to completed before processing. For a BYTES
        // id, the removal yields null and a null is stored, which processFilePayload skips.
        // Statuses other than SUCCESS and IN_PROGRESS are ignored.
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            if (update.status == PayloadTransferUpdate.Status.SUCCESS) {
                Log.d("TAG", "onPayloadTransferUpdate success transfer: ")
                val payloadId = update.payloadId
                val payload = incomingFilePayloads.remove(payloadId)
                completedFilePayloads.put(payloadId, payload)
                processFilePayload(payloadId)
                if (fileIdType[payloadId] == Payload.Type.FILE) {
                    initProgressNotify(fileIdPosition[payloadId]!!, update.status)
                }
            } else if (update.status == PayloadTransferUpdate.Status.IN_PROGRESS) {
                val transferType = fileIdType[update.payloadId]
                if (transferType != null && transferType == Payload.Type.FILE) {
                    // Example: 2,500,000 of 10,000,000 bytes gives 25.0, which is stored as 25.
                    val progress =
                        update.bytesTransferred.toFloat() / update.totalBytes.toFloat() * 100

                    mPathsList!![fileIdPosition[update.payloadId]!!].progress = progress.toInt()
                    initProgressNotify(fileIdPosition[update.payloadId]!!, update.status)
                }
            }
        }
    }

    /**
     * pos is the mPathsList index of the file. builder and notificationManager come from
     * initNotification, which runs on the first FILE payload.
     */
    private fun initProgressNotify(pos: Int, status: Int) {
        if (status == PayloadTransferUpdate.Status.SUCCESS) {
            builder!!.setProgress(
                0,
                0,
                false
            ).setContentText("Receiving Complete(" + "100" + "%)")
                .setSound(null)
                .setVibrate(null)
            notificationManager!!.notify(notificationId, builder!!.build())

            // Counts successful FILE transfers. For example, with listCount 3, the third success
            // enters the completion branch below.
            completeCounter++
            Log.d("TAG", "initProgressNotify: $completeCounter")
            Log.d("TAG", "initProgressNotify: " + mPathsList!!.size)
            Log.d("TAG", "initProgressNotify list count: $listCount")
            if (completeCounter == listCount) {
                builder!!.setProgress(
                    0,
                    0,
                    false
                ).setContentText("File Receive Successfully")
                    .setSound(null)
                    .setVibrate(null)
                notificationManager!!.notify(notificationId, builder!!.build())


                // The progress notification is cancelled right after its final text is posted, and
                // NotificationHelperHttpUtils then shows its own notification pointing at the
                // destination folder.
                notificationManager!!.cancel(notificationId)

                val notification = NotificationHelperHttpUtils(
                    this@NearbyReceiverService, Environment.getExternalStorageDirectory()
                        .toString() + File.separator + SharedPreferenceUtils.getStringData(
                        applicationContext,
                        "pathService"
                    )
                )
                notification.createNotificationNearbyReceive()
                // Stopping itself triggers onDestroy, which stops advertising and restores the
                // Wi-Fi state.
                stopService(
                    Intent(
                        applicationContext,
                        NearbyReceiverService::class.java
                    )
                )

                val internetConnection = InternetConnection()
                // ReceiveDataRankService starts only when there is a connection and a Firebase
                // user is signed in.
                if (internetConnection.checkConnection(applicationContext) && isSignedIn()){
                    startService(Intent(this@NearbyReceiverService, ReceiveDataRankService::class.java))
                }

            }
        } else {
            // Reached for IN_PROGRESS updates; it shows the file's stored percentage out of 100.
            builder!!.setProgress(
                100,
                mPathsList!![pos].progress,
                false
            ).setContentText("Receiving Files(" + mPathsList!![pos].progress + "%)")
                .setSound(null)
                .setVibrate(null)
            notificationManager!!.notify(notificationId, builder!!.build())
        }
    }

    private fun isSignedIn(): Boolean {
        return FirebaseAuth.getInstance().currentUser != null
    }

    /**
     * fileID is pos + 1, so pos 0 sends "1". size is the length of the file at the "pathService"
     * value joined with the entry's name, and File.length returns 0 when nothing exists there. The
     * uid preference is dereferenced with !!.
     */
    private fun dataTransfer(mPathsList: java.util.ArrayList<FileToSendPath>, pos: Int) {
        val apiClient = ApiClient().apiClient
        val uid = SharedPreferenceUtils.getStringData(applicationContext, "uid")!!
        val fileID = (pos + 1).toString()
        val download_count = "0"
        val swapStatus = "1"
        val size = File(SharedPreferenceUtils.getStringData(applicationContext, "pathService") + "/" + mPathsList[pos].name).length().toString()

        apiClient.dataTransfer(uid, fileID, download_count, swapStatus, size, NearbyReceiverServiceDataTransferClosure())
    }


    /**
     * Builds the builder at progress 0 of 100 without posting it; the first post happens in
     * initProgressNotify.
     */
    private fun initNotification() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createProgressNotificationChannel()

        builder = NotificationCompat.Builder(
            this,
            CHANNEL_ID
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Phone Clone")
            .setContentText("Receiving Files")
            .setTicker("Receiving started")
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setProgress(100, 0, false)
        notification = builder!!.build()
    }

    /**
     * Vibration and sound are disabled so that frequent progress updates stay silent; registering
     * an existing channel id again does not create a duplicate.
     */
    private fun createProgressNotificationChannel() {
        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel with all the parameters.
            val notificationChannel = NotificationChannel(
                CHANNEL_ID, "MY_DATA_CLoneRX",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.enableVibration(false)
            notificationChannel.setSound(null, null)
            notificationChannel.description = "DescyptionRX"


            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }
}
