/*
 * Runs a foreground service that discovers nearby devices through Nearby Connections, connects to
 * the one the user picks, and sends a list of files to it while showing progress in a
 * notification. The file list arrives in the start intent. Each endpoint found is reported to the
 * UI by local broadcast, and the UI answers with a FROM_ACTIVITTY_GENERATE broadcast naming the
 * endpoint to request. Once connected, each readable file goes out as a short text header followed
 * by a file payload, and payload ids are mapped to list positions so transfer updates can drive
 * the notification. When successful transfers equal the list size, the service posts a completion
 * notification, stops itself and, if online and signed in, hands the list to SendDataRankService.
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
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.collection.SimpleArrayMap
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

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
import com.google.firebase.auth.FirebaseAuth
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.utilities.ApiClient
import com.melsaren.xsender.switchphone.offlinedata.utilities.InternetConnection
import com.melsaren.xsender.switchphone.offlinedata.utilities.NotificationHelperHttpUtils
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

import retrofit.Callback

import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets
import java.util.ArrayList

class NearbySendService : Service()
{






    /*AND BEFOR ALL M USING PATH TO SEND DATA */

    /***For Notification  ***/
    private val notificationId = 800
    /**
     * Channel id for the progress notification built in initNotification; the foreground
     * notification uses a separate channel from createNotificationChannel.
     */
    var CHANNEL_ID: String = "Phone CloneXS"
    var builder: NotificationCompat.Builder? = null
    var notificationManager : NotificationManager? = null
    /**
     * Counts SUCCESS updates for file payloads only; initProgressNotify finishes the service when
     * this equals the size of mPathsList.
     */
    private var completeCounter = 0
    /**
     * Maps a file payload id to that file's index in mPathsList. Header byte payloads are never
     * added, so their transfer updates find no entry and are ignored.
     */
    private val recyclerIdPosition   = SimpleArrayMap<Long, Int>()
    /**
     * Endpoint id to the advertised endpoint name, filled on discovery and read again for the
     * connected message and for reconnecting in onDisconnected.
     */
    private val deviceName = SimpleArrayMap<String, String>()
    private var localReceiver :LocalReceiver? = null
    var uri : Uri? = null
    var filePayload : Payload? = null
    var notification : Notification? = null
    var mPathsList : ArrayList<FileToSendPath>? = null
    var connectedDeviceId : String? = null
    /**
     * Counts endpoints announced to the UI; the when block in onEndpointFound only broadcasts
     * while this is 0 to 3, so at most four endpoints are shown.
     */
    var index = 0 // just a index number to keep track the connection request to show to the dailog.


    override fun onBind(intent: Intent?): IBinder?
    {
        return null
    }

    override fun onCreate()
    {
        super.onCreate()

        /*for start service in foreground*/
        startForeground()


        // The receiver is registered for the whole life of the service and unregistered in
        // onDestroy; it only listens for the UI's choice of endpoint.
        var intentfilter = IntentFilter()
        intentfilter.addAction(FROM_ACTIVITTY_GENERATE)
        localReceiver =  LocalReceiver()
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver!!,intentfilter)



    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {

        //get ArrayList that will hold the paths of all the file that will be transfer to other endpoint

        //restarted by the system with no intent: the list to send is gone
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The caller must put an ArrayList of FileToSendPath under "nearbyList"; a missing extra
        // makes this cast throw.
        mPathsList =  intent.getSerializableExtra("nearbyList") as ArrayList<FileToSendPath>

        Log.d("TAG", "onStartCommand: ${mPathsList!!.size}")

        //call for initializing nearby method
        initNearby()


        // A sticky restart comes back with a null intent, which the check above turns into
        // stopSelf.
        return START_STICKY
    }
    /**
     * Discovery is stopped before it is started again, so a second onStartCommand restarts
     * discovery rather than adding to a running one. The service id is its own package name, so it
     * finds advertisers using that same id, with a point-to-point strategy.
     */
    private fun initNearby()
    {


        Log.d("TAG", "initNearby: ")
        val endpointDiscoveryCallback : EndpointDiscoveryCallback = object:EndpointDiscoveryCallback(){
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
            {
                Log.d("TAG", "onEndpointFound: $endpointId")
                deviceName.put(endpointId,info.endpointName)

                // Every found endpoint is stored in deviceName, but only the first four reach
                // setView; a fifth endpoint is remembered and not shown.
                when(index){

                    0->{
                        setView(endpointId, info)
                        index++
                    }

                    1->{
                        setView(endpointId, info)
                        index++
                    }
                    2->{
                        setView(endpointId, info)
                        index++
                    }

                    3 ->{
                        setView(endpointId, info)
                        index++
                    }


                }



            }

            // Only a toast: the lost endpoint stays in deviceName and the index count is not
            // reduced.
            override fun onEndpointLost(endpointId: String) {
                Toast.makeText(applicationContext, getString(R.string.device_lost), Toast.LENGTH_SHORT).show()
            }
        }


       Nearby.getConnectionsClient(this).stopDiscovery()
       Nearby.getConnectionsClient(this).startDiscovery(
           packageName,
           endpointDiscoveryCallback,
           DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build()
       )


    }

    /**
     * Any exception is printed and later steps are skipped, for example a failed disconnect skips
     * stopDiscovery and unregistering, but super.onDestroy still runs.
     */
    override fun onDestroy()
    {
        try {
            //if this service get destroyed due to any reason.......
            //disconnect from the endpoint, stop discovery.......
            //and unregister the receiver....
            connectedDeviceId?.let { Nearby.getConnectionsClient(this).disconnectFromEndpoint(it) }
            Nearby.getConnectionsClient(this).stopDiscovery()
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver!!)

        }catch (e : Exception)
        {
            e.printStackTrace()
        }

        super.onDestroy()

    }

    /**
     * Sends the endpoint name and id to the UI under ENDPOINT_NAME and S_ENDPOINT; the UI returns
     * the same pair in its FROM_ACTIVITTY_GENERATE broadcast.
     */
    private fun setView( endpointId: String,info: DiscoveredEndpointInfo) {

        //sending broadcast about the found endpoint to the UI
        val intent = Intent(REQUEST_NEARBY)
        intent.putExtra(ENDPOINT_NAME, info.endpointName)
        intent.putExtra(S_ENDPOINT, endpointId)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

    }

    /**
     * Must run from onCreate so the started service is in the foreground before any Nearby work.
     */
    private  fun startForeground() {

        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else {
                // If earlier version channel ID is not used
                // https://developer.android.com/reference/android/support/v4/app/NotificationCompat.Builder.html#NotificationCompat.Builder(android.content.Context)
                ""
            }

        // On versions before O the builder gets an empty channel id, which the platform does not
        // use there.
        val notificationBuilder = NotificationCompat.Builder(this, channelId )
        val notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.nearby_share))
            .setContentText("Will send data in background using nearby share")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        // Id 110 differs from notificationId 800, so the progress notification never replaces the
        // foreground one.
        startForeground(110, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String{
        val channelId = "my_serviceXS"
        val channelName = "My Background ServiceXSS"
        val chan = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_HIGH)
        chan.lightColor = Color.BLUE
        // Importance is changed to NONE before the channel is registered, so the channel is
        // created with IMPORTANCE_NONE rather than the HIGH given to the constructor.
        chan.importance = NotificationManager.IMPORTANCE_NONE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }
    private inner class LocalReceiver : BroadcastReceiver()
    {
        /**
         * The intent is unwrapped with !!, and a broadcast without an ENDPOINT_NAME extra is
         * dropped; with a name present, S_ENDPOINT must be present too or the !! below throws.
         */
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent!!.action.equals(FROM_ACTIVITTY_GENERATE))
            {
                val i = intent.getStringExtra(ENDPOINT_NAME)
                //request method......
                    if (i != null) {

                        val e = intent.getStringExtra(S_ENDPOINT)
                        //calling request method.......


                        //calling method to initlised the calling methods for the requestion methods...

                        generateNewConnectionRequest(e!!, i)


                    }



            }


        }


    }

    /**
     * Used for both the first connection request and the reconnect in onDisconnected.
     */
    private val mConnectionLifecycleCallback : ConnectionLifecycleCallback = object:ConnectionLifecycleCallback()
    {
        // mPayLoadCallback is declared further down but is only read when this callback fires, by
        // which time the property is set.
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
        {
           /*
           *
           * Accept the connection without any prompt ...
           * */

            Nearby.getConnectionsClient(applicationContext).acceptConnection(endpointId,mPayLoadCallback)
        }

        // STATUS_OK starts the transfer, while the rejected and error cases only notify the UI; no
        // other status code is handled.
        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {

            when(resolution.status.statusCode)
            {
                ConnectionsStatusCodes.STATUS_OK ->{


                    // Must come before the loop, because transfer updates call initProgressNotify,
                    // which uses builder and notificationManager with !!.
                    initNotification()

                    val msz = "connected to ${deviceName[endpointId]}"

                    val intent = Intent(CONNECTION_RESULT)
                    intent.putExtra(CONNECTION_R_TEXT,msz)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)



                   //storing this endpoint id in the member varible  ....to Disconnet client w.r.to id.......

                    connectedDeviceId = endpointId

                    //perform actual data Transfer now..........
                    //a file that can no longer be read is left out, so both sides count only what is sent
                    mPathsList!!.removeAll { !File(it.path).canRead() }



                    // Each file is sent as a header and then a payload. Example: payload id 42 for
                    // /sdcard/a.jpg with 3 files in the list gives the header "42:a.jpg:<type>:3",
                    // where type is path.type as text.
                    for((i, path) in mPathsList!!.withIndex()) {

                        uri =  Uri.fromFile(File(mPathsList!![i].path))
                        val name = mPathsList!![i].name


                        try {

                            //open file descriptor for the file uri ....
                            val pfd = contentResolver.openFileDescriptor(uri!!, "r")
                            // The descriptor is handed to the payload; a file that cannot be
                            // opened is skipped with continue and never gets an entry in
                            // recyclerIdPosition.
                            filePayload = Payload.fromFile(pfd!!)

                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                            continue
                        }


                        // The list size is read after unreadable files were removed, so the count
                        // in the header matches the files actually queued.
                        val str: String =
                            "" + filePayload!!.id + ":" + uri!!.getLastPathSegment().toString() + ":" + path.type.toString() + ":" + mPathsList!!.size

                        //send Name of file before the actual payload.
                        Nearby.getConnectionsClient(applicationContext)
                                .sendPayload(endpointId, Payload.fromBytes(str.toByteArray(StandardCharsets.UTF_8)))



                        try {

                            // Gives the header payload a 100 ms head start before the file payload
                            // it describes.
                            Thread.sleep(100)

                        }catch (e:InterruptedException)
                        {
                            e.printStackTrace()
                        }

                        //send Actual payload here.

                        Nearby.getConnectionsClient(applicationContext).sendPayload(
                            endpointId,
                            filePayload!!
                        )


                        // The index is stored so later IN_PROGRESS and SUCCESS updates for this
                        // payload can find its entry in mPathsList.
                        recyclerIdPosition.put(filePayload!!.id,i)

                    }


                }
                /*If Requester Reject the connection*/
                ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED ->{

                    // Rejected and error results use the same CONNECTION_REJECTED action and
                    // differ only in their text.
                    val msz = "connection to $endpointId rejected"

                    val intent = Intent(CONNECTION_REJECTED)
                    intent.putExtra(CONNECTION_REJECT_TEXT,msz)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                    Toast.makeText(applicationContext,getString(R.string.rej_conn),Toast.LENGTH_SHORT).show()

                }

                /*
                *
                *  If Error occures in between connection*/

                ConnectionsStatusCodes.STATUS_ERROR ->{
                    val msz = "There was an error connecting to $endpointId"

                    val intent = Intent(CONNECTION_REJECTED)
                    intent.putExtra(CONNECTION_REJECT_TEXT,msz)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                    Toast.makeText(applicationContext,getString(R.string.rej_conn),Toast.LENGTH_SHORT).show()
                }



            }
        }

        // Requests the same endpoint again with its stored name and this callback; deviceName must
        // hold the id or the !! throws.
        override fun onDisconnected(endpointId: String)
        {
            Toast.makeText(applicationContext,getString(R.string.disconnect),Toast.LENGTH_SHORT).show()



            Nearby.getConnectionsClient(applicationContext).requestConnection(deviceName[endpointId]!!,endpointId,this).addOnSuccessListener{aVoid->
                Toast.makeText(applicationContext,getString(R.string.conn_req),Toast.LENGTH_SHORT).show()



            }.addOnFailureListener{
                Toast.makeText(applicationContext,getString(R.string.failed_recon_req),Toast.LENGTH_SHORT).show()

            }


        }
    }

    /*Function to Generate New Connecton Request Here........*/
    private fun generateNewConnectionRequest(endPoint_id :String, endPoint: String)
    {
        // The endpoint's name is passed as the name argument, and mConnectionLifecycleCallback
        // receives the connection events.
        Nearby.getConnectionsClient(this)
            .requestConnection(endPoint,endPoint_id, mConnectionLifecycleCallback)
            .addOnSuccessListener { aVoid-> Toast.makeText(applicationContext,"Connection Requested",Toast.LENGTH_SHORT).show()
                // Two success listeners are attached: this one stops discovery and sends
                // REQUEST_ACCEPT_CONNECTION, and the next one sends WAIT_FOR_RESPONSE, so the UI
                // gets both broadcasts.
                val msz = this.getString(R.string.conn_req)+" "+ endPoint+""+this.getString(R.string.for_send_data)
                //connection requested.... stop the discovery.........
                Nearby.getConnectionsClient(this).stopDiscovery()

                //sending msz to the UI to show dailog for accepting connection.........
                val intent = Intent(REQUEST_ACCEPT_CONNECTION)
                intent.putExtra(REQUEST_ACCEPT_TEXT,msz)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

            }
            .addOnSuccessListener {

                // Called when connection request has been sent.....


                // Waiting response msz.............
                val intent = Intent(WAIT_FOR_RESPONSE)
                intent.putExtra(WAIT_R_TEXT,this.getString(R.string.wait_for_response))
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }
            .addOnFailureListener {
                // The failure broadcast carries no extras; the UI learns only that the request
                // failed.
                val intent = Intent(REQUEST_CONNEXTION_FAIL)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                Toast.makeText(applicationContext,getString(R.string.not_gen_connection_req),Toast.LENGTH_SHORT).show()

            }
    }


    //callback for payload
    var mPayLoadCallback : PayloadCallback = object:PayloadCallback()
    {
        // The sender only shows a toast for incoming payloads; it takes no action on them.
        override fun onPayloadReceived(endpointId: String, payload: Payload)
        {
            Toast.makeText(applicationContext,"Payload Received",Toast.LENGTH_SHORT).show()

        }

        // Only SUCCESS and IN_PROGRESS are handled; any other status leaves the notification as it
        // is.
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
        {
            //1 = transfer success  - counts the file as sent
            //3 = in process    - use to keep track to the status


            if (update.status == PayloadTransferUpdate.Status.SUCCESS) {

                Log.d("TAG", "onPayloadTransferUpdate: ${update.payloadId}")
                Log.d("TAG", "onPayloadTransferUpdate transfer success: ")
                // Header byte payloads also report SUCCESS but have no entry here, so
                // completeCounter counts files only.
                recyclerIdPosition[update.payloadId]?.let { initProgressNotify(it, update.status) }

            }
            if (update.status == PayloadTransferUpdate.Status.IN_PROGRESS)
            {
                if (recyclerIdPosition[update.payloadId]!=null)
                {

                    val position = recyclerIdPosition[update.payloadId]

                   // Float division then truncation: 512 of 2048 bytes gives 25.0, stored as 25.
                   // If both values are 0 the result is NaN, which toInt turns into 0.
                   val progress =  (update.bytesTransferred.toFloat() / update.totalBytes) * 100
                    mPathsList!![position!!].progress = progress.toInt()

                    initProgressNotify(position, update.status)


                }




            }

        }



    }
    private fun dataTransfer(mPathsList : ArrayList<FileToSendPath>,pos:Int)
    {
        val apiInterface = ApiClient().apiClient
        //getting userdata
        val userId = SharedPreferenceUtils.getStringData(applicationContext,"uid")

        apiInterface.dataTransfer(userId!!,((pos+1).toString()),"0","1",File(mPathsList[pos].path).length().toString(),NearbySendServiceDataTransferClosure())


    }


    /**
     * pos indexes mPathsList and is only read in the progress branch; status selects between a
     * per-file completion and a progress update.
     */
    private fun initProgressNotify(pos:Int, status:Int)
    {

        if (status == PayloadTransferUpdate.Status.SUCCESS)
        {
            // Each finished file shows "Sending Complete(100%)" with the progress bar removed, on
            // the same notification id, so it is overwritten by the next progress update.
            builder!!.setProgress(0,0,false).setContentText("Sending Complete(100%)")
                    .setSound(null).setVibrate(null)
            notificationManager!!.notify(notificationId,builder!!.build())
            completeCounter++

            if (mPathsList!!.size == completeCounter)
            {

                builder!!.setProgress(0,0,false).setContentText("File Send Successfully")
                    .setSound(null).setVibrate(null)
                notificationManager!!.notify(notificationId,builder!!.build())

                // The final text is posted and then cancelled straight away, and the completion
                // notification from NotificationHelperHttpUtils is shown instead.
                notificationManager!!.cancel(notificationId)

                //createNotification............
                val notificationSender = NotificationHelperHttpUtils(this,"")
                notificationSender.createNotificationNearbySend()

                //And Closing Service.......
                stopService(Intent(applicationContext,NearbySendService::class.java))

                //if user is signed in and online then update the rank....
                val internetConnection =
                    InternetConnection()
                //if  we have connecton and userlogin in......
                if (internetConnection.checkConnection(applicationContext) && isSignedIn())
                {
                    // mPathsList is still held in memory after stopService, so the finished list,
                    // with its progress values, can be passed on under the same "nearbyList" key.
                    val sendDataRankService  = Intent(this@NearbySendService,
                        SendDataRankService::class.java)
                    //Put Array List on the Intent.......
                    sendDataRankService.putExtra("nearbyList",mPathsList)
                    //Start Service .......
                    startService(sendDataRankService)
                }


            }
        }else {
            // The bar and text show the progress last stored for this file by
            // onPayloadTransferUpdate.
            builder!!.setProgress(100,mPathsList!![pos].progress,false).setContentText("Sending Files(${mPathsList!![pos].progress}%)")
                .setSound(null).setVibrate(null)
            notificationManager!!.notify(notificationId,builder!!.build())
        }


    }
    /**
     * True when FirebaseAuth has a current user; used with the connection check before starting
     * the rank update.
     */
    private fun isSignedIn(): Boolean {
        val mAuth = FirebaseAuth.getInstance()
        return mAuth.currentUser!=null

    }
    /**
     * Called on each successful connection, replacing builder and notification; the notification
     * is posted only by initProgressNotify.
     */
    private  fun initNotification()
    {

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        createProgressNotificationChannel()

        builder = NotificationCompat.Builder(this,CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Phone Clone")
            .setContentText("Sending Files").setTicker("Transfer started")
            .setPriority(Notification.PRIORITY_DEFAULT).setProgress(100,0,false)

        notification = builder!!.build()
    }
    /**
     * Vibration and sound are turned off on the channel, and the builder calls also set them to
     * null on each update. Before O nothing is created and CHANNEL_ID is not used.
     */
    private fun createProgressNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val name: CharSequence = "MY_DATA_CLoneSX"
            val description = "DescyptionSX"
            val notificationChannel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)

            notificationChannel.description = description
            notificationChannel.enableVibration(false)
            notificationChannel.setSound(null,null)
            val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)

        }
    }
    /**
     * Action names and extra keys for local broadcasts with the UI: FROM_ACTIVITTY_GENERATE is the
     * only action received, all other actions are sent, and ENDPOINT_NAME and S_ENDPOINT are used
     * in both directions.
     */
    companion object {

        const val FROM_ACTIVITTY_GENERATE = "FROM_ACTIVITTY_GENERATE"
        const val S_ENDPOINT = "S_ENDPOINT"
        const val ENDPOINT_NAME = "ENDPOINT_NAME"
        const val REQUEST_NEARBY = "REQUEST_NEARBY"
        const val REQUEST_ACCEPT_CONNECTION = "REQUEST_ACCEPT_CONNECTION"
        const val REQUEST_ACCEPT_TEXT = "REQUEST_ACCEPT_TEXT"
        const val REQUEST_CONNEXTION_FAIL = "REQUEST_CONNEXTION_FAIL"
        const val CONNECTION_RESULT = "CONNECTION_RESULT"
        const val CONNECTION_REJECT_TEXT = "CONNECTION_REJECT_TEXT"
        const val CONNECTION_R_TEXT = "CONNECTION_R_TEXT"
        const val CONNECTION_REJECTED = "CONNECTION_REJECTED"
        const val WAIT_FOR_RESPONSE = "WAIT_FOR_RESPONSE"
        const val WAIT_R_TEXT = "WAIT_R_TEXT"

    }


}
