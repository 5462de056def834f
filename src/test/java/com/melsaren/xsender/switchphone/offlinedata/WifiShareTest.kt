/*
 * Robolectric tests of ShareActivity serving picked files to a browser on port 3434. start wraps
 * each file as a FileToSendPath in the nearbyList extra, builds the activity and waits for its
 * dialog to close. The tests then request the page over loopback, follow its links, and compare
 * headers and bytes. Pressing back must stop the server, so @After presses it for any activity
 * still open, which keeps the fixed port free for the next test.
 */
package com.melsaren.xsender.switchphone.offlinedata

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.widget.TextView
import com.melsaren.xsender.switchphone.offlinedata.activities.ShareActivity
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.net.URLDecoder
import java.util.Collections
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class WifiShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private var share: ShareActivity? = null

    /**
     * The accented name tests filename encoding. The 70,000 bytes from a fixed seed show on the
     * page as 68.4 KB (70,000 / 1024 = 68.36).
     */
    private fun photo(): File = File(Environment.getExternalStorageDirectory(), "DCIM/Résumé_Zoë.jpg").apply {
        parentFile!!.mkdirs()
        writeBytes(Random(1).nextBytes(70_000))
    }

    /** An installed app whose APK is a real file, read back through the package manager as the Apps tab does. */
    private fun installedApk(): File {
        // 5,000 bytes, which are listed as 4.9 KB (5,000 / 1024 = 4.88).
        val apk = File(app.filesDir, "game/base.apk").apply { parentFile!!.mkdirs(); writeBytes(Random(2).nextBytes(5_000)) }
        val ai = ApplicationInfo().apply { packageName = "com.example.game"; sourceDir = apk.path; publicSourceDir = apk.path }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.game"; applicationInfo = ai })
        return File(app.packageManager.getApplicationInfo("com.example.game", 0).publicSourceDir)
    }

    private fun start(vararg files: Pair<File, String>): ShareActivity {
        val list = ArrayList(files.map { (f, type) -> FileToSendPath().apply { path = f.path; name = f.name; this.type = type } })
        val intent = Intent(app, ShareActivity::class.java).putExtra("nearbyList", list)
        share = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        // A dialog must be shown at start. With none, getLatestDialog is null, null == false is
        // false, and the wait times out.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        return share!!
    }

    private fun get(path: String): HttpURLConnection =
        URL("http://127.0.0.1:3434$path").openConnection() as HttpURLConnection

    @After
    fun stopServer() {
        // Back stops the server, which frees port 3434.
        share?.onBackPressed()
    }

    @Test
    fun browserGetsPageListingPickedFilesAndDownloadsEachUntilBack() {
        val photo = photo()
        val apk = installedApk()
        val activity = start(photo to "Photo", apk to "App")

        val shown = activity.findViewById<TextView>(R.id.hotspot_ip_tv).text.toString()
        val host = Regex("http://(\\d+\\.\\d+\\.\\d+\\.\\d+):3434").matchEntire(shown)!!.groupValues[1]
        val local = Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }.filterIsInstance<Inet4Address>()
        // The shown host must be an IPv4 address of this machine, and it may be loopback only when
        // the machine has no other IPv4 address.
        assertTrue(local.contains(InetAddress.getByName(host)))
        assertEquals(local.any { !it.isLoopbackAddress }, !InetAddress.getByName(host).isLoopbackAddress)

        val page = get("/").run { assertEquals(200, responseCode); inputStream.readBytes().toString(Charsets.UTF_8) }
        assertTrue(page, listOf("Résumé_Zoë.jpg", "(68.4 KB)", "base.apk", "(4.9 KB)").all { page.contains(it) })
        val links = Regex("href=\"([^\"]+)\"").findAll(page).map { it.groupValues[1] }.toList()
        // There is one link per file, in the order the files were passed.
        assertEquals(2, links.size)
        links.zip(listOf(photo, apk)).forEach { (link, file) ->
            val c = get(link)
            assertEquals(200, c.responseCode)
            val disposition = c.getHeaderField("Content-Disposition")
            // The header itself stays ASCII; the real name travels percent-encoded in UTF-8 after
            // filename*=UTF-8''.
            assertTrue(disposition, disposition.startsWith("attachment; filename=\"") && disposition.all { it.code < 128 })
            assertEquals(file.name, URLDecoder.decode(disposition.substringAfter("filename*=UTF-8''"), "UTF-8"))
            if (file == photo) assertEquals("image/jpeg", c.contentType)
            assertArrayEquals(file.readBytes(), c.inputStream.readBytes())
        }

        activity.onBackPressed()
        share = null
        assertTrue(activity.isFinishing)
        // After back, nothing listens on the port, so the connection is refused.
        val refused = runCatching { get("/").responseCode }.exceptionOrNull()
        assertTrue("$refused", refused is ConnectException)
    }

    @Test
    fun unknownLinkGets404() {
        start(photo() to "Photo")
        get("/file/1").run {
            // With one file picked, /file/1 gets a 404.
            assertEquals(404, responseCode)
            errorStream.readBytes()
        }
    }
}
