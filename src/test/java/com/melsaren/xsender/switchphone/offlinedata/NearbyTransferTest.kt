/*
 * Runs the nearby file-transfer screens and services in one Robolectric process, where this device
 * finds itself as a nearby phone named by Build.MODEL. openReceiver and openSender build each
 * activity and then the service that activity started, and foundPhone taps the first found row to
 * begin a transfer. The tests check the files saved in the receive folder, the "sent" and
 * "received" notifications, which services stop or are started afterwards, and the screens that
 * follow. otherPhone and send act as a second client speaking the raw payload protocol, so header
 * order, counts and file names can be varied directly.
 */
package com.melsaren.xsender.switchphone.offlinedata

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.melsaren.xsender.switchphone.offlinedata.activities.FilterActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.MainActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.NearByScanActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.NearbyReceiveActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.ReceiveActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.SendActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.ShareImageActivity
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.services.NearbyReceiverService
import com.melsaren.xsender.switchphone.offlinedata.services.NearbySendService
import com.melsaren.xsender.switchphone.offlinedata.services.ReceiveDataRankService
import com.melsaren.xsender.switchphone.offlinedata.services.SendDataRankService
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NearbyTransferTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Files to send are written under this directory, which is also the base of the receive
     * folder.
     */
    private val storage = Environment.getExternalStorageDirectory()

    // LocalBroadcastManager keeps one instance per process; each test is a new process (new Application).
    @Before
    fun newLocalBroadcastManager() {
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /**
     * Creates any missing parent folders, writes the text and returns the file.
     */
    private fun file(path: String, text: String) = File(storage, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Searches every notification posted so far for the given title; returns null when none
     * matches.
     */
    private fun notificationTitled(title: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }

    /** Receive: ReceiveActivity and the service it starts. */
    private fun openReceiver(): Triple<ReceiveActivity, ServiceController<NearbyReceiverService>, File> {
        val activity = Robolectric.buildActivity(ReceiveActivity::class.java).setup().get()
        // The activity only asks for the service; the test builds it from the queued intent and
        // delivers one start command to it.
        val service = Robolectric.buildService(NearbyReceiverService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        idle()
        val shown = activity.findViewById<TextView>(R.id.recivePath).text.toString()
        // The label reads the localized prefix, a space, then the folder path, so removing the
        // prefix leaves the folder.
        val folder = File(shown.removePrefix(activity.getString(R.string.nearby_path_is) + " "))
        // The folder must be XSenderAppTransfer followed by eight digits, an underscore and six
        // digits; passing the label as the message shows it on failure.
        assertTrue(shown, folder.path.matches(Regex(".*/XSenderAppTransfer/\\d{8}_\\d{6}")))
        return Triple(activity, service, folder)
    }

    /**
     * Kept so a test that leaves the send screen can destroy the service it started.
     */
    private var sendService: ServiceController<NearbySendService>? = null

    /** Send: SendActivity with the picked files and the service it starts. */
    private fun openSender(vararg files: File): SendActivity {
        // Each file is wrapped with type "File"; an ArrayList is used so the list can travel as a
        // serializable extra.
        val list = ArrayList(files.map { f -> FileToSendPath().apply { path = f.path; name = f.name; type = "File" } })
        val activity = Robolectric.buildActivity(SendActivity::class.java, Intent(app, SendActivity::class.java).putExtra("nearbyList", list))
            .setup().get()
        // Like the receiver, the send service is built from the intent SendActivity queued.
        sendService = Robolectric.buildService(NearbySendService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
        return activity
    }

    private fun foundPhone(sender: SendActivity): View {
        // The first row under layout3 must be this device itself, shown by its model name.
        val row = sender.findViewById<ViewGroup>(R.id.layout3).getChildAt(0)
        assertEquals(Build.MODEL, row.findViewById<TextView>(R.id.found_dev_name).text.toString())
        return row
    }

    @Test
    fun sendTwoFilesToANearbyPhoneThatReceivesThem() {
        val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "eve@mail.test")
            .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Eve")).result
        // Signing in first is what makes both sides start their rank-report services at the end.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
        val (receiver, _, folder) = openReceiver()
        val a = file("Documents/notes.txt", "first file")
        val b = file("Music/song.mp3", "second file, a little longer")
        val sender = openSender(a, b)

        foundPhone(sender).performClick()
        // the first file lands while the second is still under way: neither side is done yet
        repeat(50) { if (!File(folder, "notes.txt").exists()) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertTrue(File(folder, "notes.txt").exists())
        // Neither notification is posted while one file is still outstanding.
        assertNull(notificationTitled(app.getString(R.string.files_received)))
        assertNull(notificationTitled(app.getString(R.string.files_sent)))
        idle()

        assertEquals("first file", File(folder, "notes.txt").readText())
        assertEquals("second file, a little longer", File(folder, "song.mp3").readText())
        assertTrue(notificationTitled(app.getString(R.string.files_sent)) != null)
        val received = notificationTitled(app.getString(R.string.files_received))!!
        // The received notification's text names the folder the files were saved in.
        assertEquals(app.getString(R.string.files_received_text, folder.path), received.extras.getCharSequence(Notification.EXTRA_TEXT))
        // Drains every stopped-service record until none is left; a set ignores the order in which
        // the two sides stopped.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toSet()
        assertEquals(setOf(NearbySendService::class.java.name, NearbyReceiverService::class.java.name), stopped)
        // Signed in: each side hands its totals to its rank report.
        val reports = generateSequence { shadowOf(app).nextStartedService }.associateBy { it.component!!.className }
        @Suppress("UNCHECKED_CAST")
        val sent = reports[SendDataRankService::class.java.name]!!.getSerializableExtra("nearbyList") as ArrayList<FileToSendPath>
        // The send report carries the picked files in their original order.
        assertEquals(listOf(a.path, b.path), sent.map { it.path })
        assertTrue(reports.containsKey(ReceiveDataRankService::class.java.name))
        // Both screens return to MainActivity and finish themselves.
        for (screen in listOf(sender, receiver)) {
            assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun leavingSendBeforeAPhoneConnectsLeavesNothingToSendLater() {
        val left = openSender(file("Documents/old.pdf", "left behind"))
        left.onBackPressed()
        // Back on the send screen stops its service; destroying the controller then makes sure it
        // cannot run again.
        assertEquals(NearbySendService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        sendService!!.destroy()

        val (_, _, folder) = openReceiver()
        foundPhone(openSender(file("DCIM/photo.jpg", "new pick"))).performClick()
        idle()

        // Only the new pick arrives, so the file chosen on the abandoned screen was not kept for a
        // later send.
        assertEquals(listOf("photo.jpg"), folder.list()!!.toList())
    }

    @Test
    fun aPickedFileGoneBeforeSendingIsLeftOutAndTheRestArrives() {
        val (_, _, folder) = openReceiver()
        val gone = file("Documents/gone.txt", "deleted meanwhile")
        val sender = openSender(gone, file("Music/song.mp3", "still here"))
        // Deleted after picking but before the tap, so the missing file is met only when sending.
        gone.delete()
        foundPhone(sender).performClick()
        idle()

        // The missing file is skipped, the other is saved, and both notifications are still posted
        // because the transfer completes.
        assertEquals(listOf("song.mp3"), folder.list()!!.toList())
        assertTrue(notificationTitled(app.getString(R.string.files_sent)) != null)
        assertTrue(notificationTitled(app.getString(R.string.files_received)) != null)
    }

    @Test
    fun sendServiceRestartedWithoutItsIntentStopsItself() {
        val service = Robolectric.buildService(NearbySendService::class.java).create().get()
        // A null intent with start id 2 stands for a restart without the original intent; the
        // service must stop itself.
        service.onStartCommand(null, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun eachFoundPhoneGetsOneRowBelowTheOneBefore() {
        openReceiver()
        // A second client that advertises under the app's package name, as the receiver's service
        // does, so the sender lists it as another phone.
        val tablet = Nearby.getConnectionsClient(ContextWrapper(app))
        val none = object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {}
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {}
            override fun onDisconnected(endpointId: String) {}
        }
        tablet.startAdvertising("Tablet", app.packageName, none, AdvertisingOptions.Builder().build())
        val sender = openSender(file("Documents/notes.txt", "text"))
        // Stopping and restarting advertising after the sender is open makes the same phone be
        // found again, which the row count below checks does not add a duplicate row.
        tablet.stopAdvertising()
        tablet.startAdvertising("Tablet", app.packageName, none, AdvertisingOptions.Builder().build())
        idle()

        val screen = sender.window.decorView
        // Measuring and laying out the window gives the rows real top and bottom positions to
        // compare.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        val rows = sender.findViewById<ViewGroup>(R.id.layout3).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
        assertEquals(setOf(Build.MODEL, "Tablet"), rows.map { it.findViewById<TextView>(R.id.found_dev_name).text.toString() }.toSet())
        assertEquals(2, rows.size)
        // The second row starts at or below the first row's bottom, so the rows do not overlap.
        assertTrue(rows[1].top >= rows[0].bottom)
    }

    @Test
    fun tappingAPhoneThatStoppedAdvertisingShowsTheFailureAndTheList() {
        val (receiver, receiverService, _) = openReceiver()
        val sender = openSender(file("Documents/notes.txt", "text"))
        val row = foundPhone(sender)

        // Leaving the receive screen and destroying its service stops the advertising, so the row
        // that was already shown now points to a phone that is gone.
        receiver.onBack(View(receiver))
        receiverService.destroy()
        idle()
        row.performClick()
        idle()

        // The failed request shows this toast and brings back the list instead of the waiting
        // view.
        assertEquals(app.getString(R.string.not_gen_connection_req), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, sender.findViewById<View>(R.id.layout_main).visibility)
        assertEquals(View.GONE, sender.findViewById<View>(R.id.waiting).visibility)
        assertTrue(row.isShown)
    }

    /** Another phone speaking the protocol: connects to the receiver and sends what it likes. */
    private fun otherPhone(): Pair<ConnectionsClient, String> {
        val client = Nearby.getConnectionsClient(ContextWrapper(app))
        var receiverId: String? = null
        // Discovers under the app's package name and keeps the last endpoint found, which here is
        // the open receiver.
        client.startDiscovery(app.packageName, object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) { receiverId = endpointId }
            override fun onEndpointLost(endpointId: String) {}
        }, DiscoveryOptions.Builder().build())
        idle()
        val ignore = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {}
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
        }
        client.requestConnection("Other", receiverId!!, object : ConnectionLifecycleCallback() {
            // Accepts as soon as the connection starts, with a payload callback that ignores
            // anything sent back.
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) { client.acceptConnection(endpointId, ignore) }
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {}
            override fun onDisconnected(endpointId: String) {}
        })
        idle()
        // Throws if discovery found nothing, which means no receiver was advertising.
        return client to receiverId!!
    }

    private fun ConnectionsClient.send(to: String, file: File, header: (Long) -> String, headerFirst: Boolean = true) {
        // The file payload is created first so its id can be written into the header.
        val payload = Payload.fromFile(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        // The header is a bytes payload whose text is built from the file payload's id by the
        // caller.
        val name = Payload.fromBytes(header(payload.id).toByteArray())
        // headerFirst picks whether the receiver gets the name before or after the file it
        // describes.
        for (p in if (headerFirst) listOf(name, payload) else listOf(payload, name)) sendPayload(to, p)
        idle()
    }

    @Test
    fun headerNamesTheFileWhicheverComesFirstAndItsCountEndsTheTransfer() {
        val (_, _, folder) = openReceiver()
        val (phone, receiverId) = otherPhone()

        // Header fields are the payload id, file name, type and a count of 2; the first file is
        // saved under first.txt, and no notification appears yet.
        phone.send(receiverId, file("a.bin", "one"), { "$it:first.txt:File:2" })
        assertEquals("one", File(folder, "first.txt").readText())
        assertNull(notificationTitled(app.getString(R.string.files_received)))

        // With the header after the payload the file is still renamed, and this second file
        // reaches the count of 2, so the received notification is posted.
        phone.send(receiverId, file("b.bin", "two"), { "$it:second.jpg:Photo:2" }, headerFirst = false)
        assertEquals("two", File(folder, "second.jpg").readText())
        assertTrue(notificationTitled(app.getString(R.string.files_received)) != null)
    }

    @Test
    fun receiverRefusesANameThatWouldLeaveTheReceiveFolder() {
        val (_, _, folder) = openReceiver()
        val (phone, receiverId) = otherPhone()

        // A name that climbs out with ".." must not be written next to the receive folder; the
        // file sent after it still arrives.
        phone.send(receiverId, file("a.bin", "bad"), { "$it:../escaped.txt:File:2" })
        phone.send(receiverId, file("b.bin", "good"), { "$it:kept.txt:File:2" })

        assertTrue(!File(folder.parentFile, "escaped.txt").exists())
        // The folder holds only the good file, so the refused payload was not saved under another
        // name either.
        assertEquals(listOf("kept.txt"), folder.list()!!.toList())
        assertEquals("good", File(folder, "kept.txt").readText())
    }

    @Test
    fun shareOneImageToANearbyPhoneThatSavesAndOpensIt() {
        // The controller is kept so the receiving screen can be shut down at the end of the test.
        val receiver = Robolectric.buildActivity(NearbyReceiveActivity::class.java).setup()
        val row = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "holiday.jpg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera")
        })!!
        // Reads back the file path the media store gave the new row, then creates the image file
        // at that path so the picker has something to list.
        val photo = app.contentResolver.query(row, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); File(it.getString(0)) }.apply { parentFile!!.mkdirs(); writeText("jpeg bytes") }

        val share = Robolectric.buildActivity(ShareImageActivity::class.java).setup().get()
        share.window.decorView.clickText(share.getString(R.string.pick_photo))
        val filter = Robolectric.buildActivity(FilterActivity::class.java, shadowOf(share).nextStartedActivity).setup().get()
        val photos = filter.findViewById<RecyclerView>(R.id.recyclerView)
        // The photo grid fills asynchronously, so the test waits until at least one row exists.
        idleUntil { photos.childCount > 0 }
        photos.getChildAt(0).findViewById<View>(R.id.photo_img).performClick()
        val scanIntent = shadowOf(filter).nextStartedActivity
        // Tapping a photo starts the scan screen with that photo's path as imagePath.
        assertEquals(photo.path, scanIntent.getStringExtra("imagePath"))

        val scan = Robolectric.buildActivity(NearByScanActivity::class.java, scanIntent).setup().get()
        idle()
        val found = scan.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        assertEquals(Build.MODEL, found.findViewById<TextView>(R.id.music_file_name).text.toString())
        // The tick shows that the image was delivered to the found phone.
        assertEquals(View.VISIBLE, found.findViewById<View>(R.id.tick_img).visibility)

        // Shared images are saved under ShareClub with the same file name as the original.
        val saved = File(storage, "XSenderAppTransfer/ShareClub/" + photo.name)
        assertEquals("jpeg bytes", saved.readText())
        val screen = receiver.get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.viewReceive).visibility)
        screen.findViewById<View>(R.id.viewBtn).performClick()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The view intent uses a content URI from FileProvider with the package name plus
        // ".provider" as authority, not a plain file path.
        assertEquals(FileProvider.getUriForFile(app, app.packageName + ".provider", saved), view.data)
        receiver.pause().stop().destroy()
    }
}
