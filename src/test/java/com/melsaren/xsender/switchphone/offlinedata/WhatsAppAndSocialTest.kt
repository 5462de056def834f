/*
 * Robolectric tests of the WhatsApp share tab and the social download tab, using files written
 * under the emulated external storage and a local HTTP server in place of real sites. Each test
 * starts a server on a free loopback port: pages maps a request path to its HTML, any other path
 * gets a placeholder page, and asked records every request URI. Links are built as base followed
 * by a site address, so the link carries the site name while the fetch reaches the local server.
 * Downloads go through the shadowed DownloadManager, whose recorded requests the tests read back,
 * and background loading is awaited with idleUntil.
 */
package com.melsaren.xsender.switchphone.offlinedata

import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melsaren.xsender.switchphone.offlinedata.activities.MainActivity
import com.melsaren.xsender.switchphone.offlinedata.utilities.Constants
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WhatsAppAndSocialTest {
    private lateinit var server: HttpServer
    private val pages = HashMap<String, String>()
    private val asked = ArrayList<String>()
    /**
     * Read only after start, because port 0 lets the system pick the port.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            synchronized(asked) { asked.add(ex.requestURI.toString()) }
            // Looks up the path alone, so a query string does not change which page is served.
            val body = (pages[ex.requestURI.path] ?: "<html>nothing here</html>").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates rows only once it is measured and laid out. At 1080 by 4000 px
        // every row of these short lists fits, so the children are all of the rows, including any
        // still being removed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun dialogWith(text: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.withText(text) != null }

    private fun Dialog.click(text: String) = window!!.decorView.clickText(text)

    private fun openSocial(main: MainActivity): RecyclerView {
        main.onSocialDownloadsClick(main.findViewById(R.id.social_download_img))
        idle()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the list has an adapter, which it gets only after the screen finishes
        // loading.
        idleUntil { list.adapter != null }
        return list
    }

    /** Pastes [url], taps Download and Yes; returns the next toast. */
    private fun download(main: MainActivity, url: String): String {
        // Counted first, so the wait below ends on a new toast and not on an earlier one.
        val toasts = ShadowToast.shownToastCount()
        main.findViewById<EditText>(R.id.pasteUrlText).setText(url)
        main.findViewById<View>(R.id.download_btn).performClick()
        idle()
        // The watch-ad dialog is optional; when none shows, this step is skipped.
        dialogWith(main.getString(R.string.watch_ad))?.click(main.getString(R.string.yes))
        idleUntil { ShadowToast.shownToastCount() > toasts }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun downloads(main: MainActivity) = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /**
     * Treats requestCount - 1 as the id of the newest request.
     */
    private fun lastRequest(main: MainActivity) = downloads(main).run { shadowOf(getRequest(requestCount - 1L)) }

    private fun Intent.stream() = getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!

    @Test
    fun whatsAppMusicAndImagesAreListedOpenedAndSharedToWhatsApp() {
        val media = File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media")
        val audio = File(media, "WhatsApp Audio")
        val images = File(media, "WhatsApp Images")
        // Sent and Private subfolders are created beside the files, and the lists must show only
        // the files.
        for (dir in listOf(audio, images)) listOf("Sent", "Private").forEach { File(dir, it).mkdirs() }
        val songs = listOf("song1.mp3", "voice2.mp3").map { File(audio, it).apply { writeText("audio") } }
        File(images, "photo.jpg").writeText("jpeg")

        val main = main()
        main.onWhatsappShareClick(main.findViewById(R.id.whatsapp_share_img))
        idle()
        val music = main.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { music.adapter != null }
        // Sorted so the check does not depend on row order.
        val names = { l: RecyclerView -> rows(l).map { it.findViewById<TextView>(R.id.music_file_name).text.toString() }.sorted() }
        assertEquals(listOf("song1.mp3", "voice2.mp3"), names(music))

        val row = rows(music).first { it.findViewById<TextView>(R.id.music_file_name).text == "song1.mp3" }
        // Tapping the row frame opens the file with ACTION_VIEW, and the share icon below sends it
        // straight to the com.whatsapp package.
        row.findViewById<View>(R.id.frameLayout3).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.data.toString().endsWith("/song1.mp3"))

        row.findViewById<View>(R.id.imageView4).performClick()
        val one = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals("com.whatsapp", one.`package`)
        assertTrue(one.stream().toString().endsWith("/song1.mp3"))

        // The checkbox selects every file. The share button is awaited because it may appear only
        // after posted work has run.
        main.findViewById<CheckBox>(R.id.checkBox).performClick()
        val shareBtn = main.findViewById<View>(R.id.share_btn)
        idleUntil { shareBtn.visibility == View.VISIBLE }
        shareBtn.performClick()
        val all = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.action)
        assertEquals("com.whatsapp", all.`package`)
        // Both songs go out in one ACTION_SEND_MULTIPLE Intent and are compared by the file name
        // after the last slash.
        assertEquals(songs.map { it.name }, all.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment!!.substringAfterLast('/') }.sorted())

        main.findViewById<View>(R.id.images_tab).performClick()
        idle()
        // Looked up again after switching tabs, since the list on screen may be a new view.
        val pictures = main.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { pictures.adapter != null }
        assertEquals(listOf("photo.jpg"), names(pictures))

        // Once the music folder is emptied, the list is hidden and the empty message is shown in
        // its place.
        songs.forEach { it.delete() }
        main.findViewById<View>(R.id.music_tab).performClick()
        idle()
        val empty = main.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { empty.adapter != null }
        assertEquals(View.GONE, empty.visibility)
        assertTrue(main.window.decorView.withText(main.getString(R.string.no_whatsapp_files)) != null)
    }

    @Test
    fun socialDownloadQueuesTheVideoAndListsDownloadsToViewShareAndDelete() {
        // A file that already exists in DOWNLOAD_PATH must appear as the only row of the downloads
        // list.
        val saved = File(Constants.DOWNLOAD_PATH).apply { mkdirs() }.let { File(it, "Facebook_1.mp4") }
        saved.writeText("video")
        // The page for this link holds a video source with a query string, and that query must
        // reach the download request unchanged.
        pages["/https://www.facebook.com/v1"] = "<video src=\"$base/media/clip.mp4?t=1\"></video>"

        val main = main()
        val list = openSocial(main)
        // On the first visit a notice showing social_text appears and must be dismissed with OK.
        dialogWith(main.getString(R.string.social_text))!!.click(main.getString(R.string.ok))
        val row = rows(list).single()

        row.findViewById<View>(R.id.viewIcon).performClick()
        assertTrue(shadowOf(main).nextStartedActivity.data.toString().endsWith("/Facebook_1.mp4"))
        row.findViewById<View>(R.id.shareIcon).performClick()
        // Sharing goes through a chooser, whose wrapped Intent carries the file as EXTRA_STREAM.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.stream().toString().endsWith("/Facebook_1.mp4"))

        val link = "$base/https://www.facebook.com/v1"
        assertEquals(main.getString(R.string.download_video_in_background), download(main, link))
        val request = lastRequest(main)
        assertEquals("$base/media/clip.mp4?t=1", request.uri.toString())
        assertEquals(Constants.DOWNLOAD_PATH, File(request.destination.path!!).parent)
        // The file is saved in DOWNLOAD_PATH as Facebook_ followed by digits and .mp4, not under
        // the link's own name, clip.mp4.
        assertTrue(request.destination.lastPathSegment!!.matches(Regex("Facebook_\\d+\\.mp4")))
        // A second request for the same link while the first is still queued only shows a warning,
        // and the request count stays at 1.
        assertEquals(main.getString(R.string.video_is_already_downloading), download(main, link))
        assertEquals(1, downloads(main).requestCount)

        rows(list).single().findViewById<View>(R.id.deleteIcon).performClick()
        idle()
        // Deleting asks for confirmation. After Yes, the file is gone and the empty message
        // replaces the list.
        dialogWith(main.getString(R.string.delmsg))!!.click(main.getString(R.string.yes))
        idleUntil { list.adapter!!.itemCount == 0 }
        assertFalse(saved.exists())
        assertTrue(main.window.decorView.withText(main.getString(R.string.no_downloads)) != null)

        // Leaving the tab and coming back must not show the first-visit notice again.
        main.onDataTransferClick(main.findViewById(R.id.data_transfer_btn))
        idle()
        openSocial(main)
        assertNull(dialogWith(main.getString(R.string.social_text)))
    }

    @Test
    fun linksAreSortedBySiteAndFailuresAreReported() {
        // Stores isSocialDialog as true before MainActivity is built, so the tab opens past its
        // first-visit state.
        SharedPreferenceUtils.saveData(RuntimeEnvironment.getApplication(), "isSocialDialog", true)
        pages["/https://twitter.com/t1"] = "<a href=\"$base/hd.mp4\">HD</a> <a href=\"$base/sd.mp4\">SD</a>"
        pages["/https://fb.watch/f1"] = "<video src=\"$base/fb1.mp4\">"
        val main = main()
        openSocial(main)

        // Empty input, a site the app does not handle, and a handled site whose page has no link
        // each give their own toast, and none of them queues a download.
        assertEquals(main.getString(R.string.fill_the_field), download(main, ""))
        assertEquals(main.getString(R.string.proper_url), download(main, "$base/https://example.com/v.mp4"))
        assertEquals(main.getString(R.string.error_occurred_try), download(main, "$base/https://twitter.com/none"))
        assertEquals(0, downloads(main).requestCount)

        // Of the two links on the page, the first one (HD) is queued. The fetch drops ?s=20, as
        // the recorded request path shows.
        download(main, "$base/https://twitter.com/t1?s=20")
        assertTrue(asked.contains("/https://twitter.com/t1"))
        assertEquals("$base/hd.mp4", lastRequest(main).uri.toString())
        assertTrue(lastRequest(main).destination.lastPathSegment!!.startsWith("Twitter_"))

        // A fb.watch link counts as Facebook. A Facebook page without a video adds no request,
        // which leaves the count at two.
        download(main, "$base/https://fb.watch/f1")
        assertEquals("$base/fb1.mp4", lastRequest(main).uri.toString())
        assertTrue(lastRequest(main).destination.lastPathSegment!!.startsWith("Facebook_"))
        download(main, "$base/https://www.facebook.com/none")
        assertEquals(2, downloads(main).requestCount)
    }

    @Test
    fun deletingOneOfSeveralDownloadsListsTheOthers() {
        SharedPreferenceUtils.saveData(RuntimeEnvironment.getApplication(), "isSocialDialog", true)
        val dir = File(Constants.DOWNLOAD_PATH).apply { mkdirs() }
        (1..3).forEach { File(dir, "Facebook_$it.mp4").writeText("video") }
        val main = main()
        val list = openSocial(main)
        // Opens the row's file and reads its name from the started Intent; this also pops that
        // Intent.
        val name = { row: View -> row.findViewById<View>(R.id.viewIcon).performClick(); shadowOf(main).nextStartedActivity.data!!.lastPathSegment }
        // the file each list position shows (rows still fading out have none)
        val shown = { rows(list).map { list.getChildAdapterPosition(it) to name(it) }.filter { it.first >= 0 }.sortedBy { it.first }.distinct().map { it.second } }
        val before = shown()
        // Deletes whatever row is at position 0, so before.drop(1) is the expected list.
        rows(list)[0].findViewById<View>(R.id.deleteIcon).performClick()
        idle()
        dialogWith(main.getString(R.string.delmsg))!!.window!!.decorView.withText(main.getString(R.string.yes))!!.performClick()
        shadowOf(main.mainLooper).runOneTask() // the dialog hands Yes over; the list is drawn before the folder is read again
        // Right after Yes, the remaining files must already be shown in their old order.
        assertEquals(before.drop(1), shown())
        idle()
        // Waits until the newest dialog has closed before the final check.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        // After the folder is read again, only the set of names is compared, because the order may
        // change.
        assertEquals(before.drop(1).sorted(), shown().sorted())
    }
}
