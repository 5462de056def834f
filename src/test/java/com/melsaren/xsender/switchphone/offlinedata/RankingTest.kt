/*
 * Exercises the ranking screen against a local stub rank server that is started as a child process
 * and seeded with users for each test. The server's address is put in a system property for the
 * run and cleared in stopServer, and each test starts signed out of Firebase. Tests read the
 * ranking rows and the signed-in header, sign in by feeding a result back to the sign-in request,
 * and run the send and receive rank services. Server totals are then read back over HTTP, either
 * until they add up or until the network and server errors are shown.
 */
package com.melsaren.xsender.switchphone.offlinedata

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.melsaren.xsender.switchphone.offlinedata.activities.ProfileActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.RankingActivity
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.services.ReceiveDataRankService
import com.melsaren.xsender.switchphone.offlinedata.services.SendDataRankService
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RankingTest {

    /**
     * The stub server process; destroyed after each test when one was started.
     */
    private var server: Process? = null
    private var url = ""

    @Before
    fun signedOut() = FirebaseAuth.getInstance().signOut()

    @After
    fun stopServer() {
        server?.destroy()
        System.clearProperty("xsender.api.url")
    }

    private fun startServer(vararg users: String) {
        // The seed is a JSON array of the given user objects in a temp file removed when the JVM
        // exits.
        val seed = File.createTempFile("rank", ".json").apply { writeText(users.joinToString(",", "[", "]")); deleteOnExit() }
        // Port 0 lets the server take any free port; its error output is discarded.
        server = ProcessBuilder("python3", "stubs/rankserver/rank_server.py", "0", "--seed", seed.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Blocks until the server prints its first line, then keeps the address after "ready on ".
        url = server!!.inputStream.bufferedReader().readLine().substringAfter("ready on ")
        System.setProperty("xsender.api.url", url)
    }

    /**
     * mbss is a size in bytes; totals is raw JSON appended inside the object, so it must begin
     * with a comma.
     */
    private fun user(name: String, mbss: Long, totals: String = "") =
        """{"name":"$name","email":"${name.lowercase()}@mail.test","userprofile":"","mbss":$mbss$totals}"""

    /**
     * Posts the uid as a form field and joins sent, receive, people and mbss from the first object
     * returned, e.g. "2 0 1 3000".
     */
    private fun serverTotals(uid: String): String {
        val c = URL("$url/fetch_data_by_uid.php").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.write("uid=$uid".toByteArray())
        val o = JSONArray(c.inputStream.bufferedReader().readText()).getJSONObject(0)
        return "${o["sent"]} ${o["receive"]} ${o["people"]} ${o["mbss"]}"
    }

    /** Waits (bounded) for [actual] to read [expected], then asserts it, so a miss shows what was read. */
    private fun awaitEquals(expected: String, actual: () -> String) {
        // runCatching swallows a timeout from idleUntil, so the assertion below reports what was
        // actually read.
        runCatching { idleUntil { actual() == expected } }
        assertEquals(expected, actual())
    }

    private fun launch(): ActivityController<RankingActivity> = Robolectric.buildActivity(RankingActivity::class.java).setup()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Sent, received, people, size and unit as the Ranking header shows them. */
    private fun RankingActivity.header() =
        listOf(R.id.sentData, R.id.receiveData, R.id.peopleData, R.id.mbsData, R.id.mbSet).joinToString(" ") { text(it) }

    private fun rows(a: RankingActivity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows are read only after the adapter has been set.
        idleUntil { list.adapter != null }
        return (0 until list.adapter!!.itemCount).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            listOf(R.id.rankText, R.id.user_name_tv, R.id.rating_tv).joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }

    private fun signIn(a: RankingActivity, name: String) {
        a.window.decorView.clickText(a.getString(R.string.sign_in))
        // The sign-in request is answered with an account built from extras, and its photo URL
        // points at the stub server.
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        val account = Intent().putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name)
            .putExtra(GoogleSignIn.EXTRA_EMAIL, "${name.lowercase()}@mail.test")
            .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "$url/$name.png")
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, account)
    }

    @Test
    fun rankingListsUsersSignInRegistersReportsAddUpAndProfileSignsOut() {
        startServer(user("Ben", 1536), user("Ann", 3145728))
        val controller = launch()
        val ranking = controller.get()
        // Rows are ordered by size, largest first: 3145728 bytes is 3 × 1048576, so 3 MB, and 1536
        // bytes is 1536 / 1024, so 1.5 KB.
        assertEquals(listOf("1 Ann 3 MB", "2 Ben 1.5 KB"), rows(ranking))

        signIn(ranking, "Cat")
        awaitEquals("User registered successfully") { "${ShadowToast.getTextOfLatestToast()}" }
        // Waits for the progress dialog to close before reading the header.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertEquals("0 0 0 0 MB", ranking.header())
        assertEquals(View.VISIBLE, ranking.findViewById<View>(R.id.layout1).visibility)
        // The uid saved at registration is the key used to read this user's totals from the
        // server.
        val uid = SharedPreferenceUtils.getStringData(ranking, "uid")!!
        assertEquals("0 0 0 0", serverTotals(uid))

        // a finished nearby send of two files, then a finished receive of three
        val sent = listOf(1000, 2000).mapIndexedTo(ArrayList()) { i, size ->
            FileToSendPath().apply { path = File.createTempFile("sent$i", ".bin").apply { writeBytes(ByteArray(size)) }.path }
        }
        // Two sent files of 1000 and 2000 bytes should give 2 sent, 1 person and 3000 bytes.
        Robolectric.buildService(SendDataRankService::class.java, Intent().putExtra("nearbyList", sent)).create().startCommand(0, 1)
        awaitEquals("2 0 1 3000") { serverTotals(uid) }
        // The received-files folder is set relative to external storage before either receive
        // report runs.
        SharedPreferenceUtils.saveData(ranking, "pathService", "XSenderAppTransfer/received")
        // nothing received yet, so no folder: that report ends without one
        val none = Robolectric.buildService(ReceiveDataRankService::class.java, Intent()).create().startCommand(0, 1).get()
        // With no folder yet the report stops itself, and the next totals show it added nothing.
        idleUntil { shadowOf(none).isStoppedBySelf }
        val folder = File(Environment.getExternalStorageDirectory(), "XSenderAppTransfer/received").apply { mkdirs() }
        listOf(100, 200, 300).forEach { File(folder, "f$it").writeBytes(ByteArray(it)) }
        Robolectric.buildService(ReceiveDataRankService::class.java, Intent()).create().startCommand(0, 1)
        // Three received files of 100, 200 and 300 bytes add 3 received, one more person and 600
        // bytes, so 3000 becomes 3600.
        awaitEquals("2 3 2 3600") { serverTotals(uid) }

        ranking.findViewById<View>(R.id.layout1).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(ranking).nextStartedActivity).setup().get()
        assertEquals("Cat", profile.text(R.id.name))
        assertEquals("cat@mail.test", profile.text(R.id.email))
        profile.window.decorView.clickText(profile.getString(R.string.sign_out))
        assertTrue(profile.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // Pausing and resuming makes the screen show the signed-out state again: the sign-in
        // button returns and the totals reset to zero.
        controller.pause().resume()
        idle()
        assertEquals(View.VISIBLE, ranking.findViewById<View>(R.id.signin_btn).visibility)
        assertEquals(View.GONE, ranking.findViewById<View>(R.id.layout1).visibility)
        assertEquals("0 0 0 0 MB", ranking.header())
    }

    @Test
    fun signingInWithARegisteredEmailShowsTheServersMessageAndTheirTotals() {
        // Seeds an already registered user with sent 4, received 7, people 3 and 5000 bytes.
        startServer(user("Dan", 5000, ""","sent":4,"receive":7,"people":3"""))
        val ranking = launch().get()
        signIn(ranking, "Dan")
        // 5000 / 1024 is about 4.88, shown rounded as 4.9 KB.
        awaitEquals("4 7 3 4.9 KB") { ranking.header() }
        assertEquals("User already registered", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1 Dan 4.9 KB"), rows(launch().get()))

        // the server is gone when the screen comes back: Dan stays signed in and is told
        server!!.destroy()
        // Waits for the process to exit so the next launch surely finds no server.
        server!!.waitFor()
        launch()
        awaitEquals(ranking.getString(R.string.error_occurred_try)) { "${ShadowToast.getTextOfLatestToast()}" }
        // A failed refresh shows the error toast but leaves the user signed in.
        assertEquals("dan@mail.test", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun rankingRowsShowEachSizeInItsUnitZeroIncluded() {
        startServer(user("Eve", 0), user("Gus", 1572864))
        // 1572864 is 1.5 × 1048576, so 1.5 MB, and a zero size is shown as 0 B rather than left
        // blank.
        assertEquals(listOf("1 Gus 1.5 MB", "2 Eve 0 B"), rows(launch().get()))
    }

    @Test
    fun withoutNetworkRankingSaysSoAndCallsNothing() {
        startServer(user("Ann", 1))
        // Clearing the active network makes the screen see no connection from launch.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val ranking = launch().get()
        assertEquals(ranking.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        ranking.window.decorView.clickText(ranking.getString(R.string.sign_in))
        // The sign-in tap only shows a second no-connection toast: no sign-in request is started,
        // no dialog opens and no list is loaded.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(ranking).nextStartedActivityForResult)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(ranking.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }
}
