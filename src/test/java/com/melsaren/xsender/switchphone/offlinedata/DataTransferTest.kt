/*
 * Drives the transfer screen under Robolectric against a prepared phone: files written under
 * external storage, media tables served by MediaProvider, and an installed notepad app. Helpers
 * open MainActivity, pick a tab and wait for its list, search, tick rows and toggle select-all.
 * The tests then check the rows shown, the shared nearbySentList and the intents started. The
 * loading latch lets one test hold every media query so it can act while the tabs are still
 * loading.
 */
package com.melsaren.xsender.switchphone.offlinedata

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melsaren.xsender.switchphone.offlinedata.activities.LanguageActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.MainActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.NearbyReceiveActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.QrConnectivityActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.RankingActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.ReceiveActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.SendActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.ShareActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.ShareImageActivity
import com.melsaren.xsender.switchphone.offlinedata.fragments.BaseFragment
import com.melsaren.xsender.switchphone.offlinedata.fragments.DataTransferFragment
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class DataTransferTest {

    /** Stands in for the system's media provider: the images, video and audio tables, one row per file in [media]. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            // Blocks until a test counts loading down; with the default count of 0 it returns at
            // once.
            loading.await()
            val c = MatrixCursor(arrayOf("_id", "_data", "_display_name", "_size", "date_modified"))
            media[uri.pathSegments[1]].orEmpty().forEachIndexed { i, f ->
                c.addRow(arrayOf(i + 1, f?.path, f?.name, f?.length(), f?.lastModified()?.div(1000)))
            }
            return c
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    companion object {
        /**
         * Keyed by table name; phone() fills it again before every test.
         */
        val media = HashMap<String, List<File?>>()
        /** Holds every media query until counted down, so that a test can act while the tabs still load. */
        var loading = CountDownLatch(0)
    }

    private lateinit var photos: List<File>
    private lateinit var song: File
    private lateinit var report: File
    private val notepad = ComponentName("org.notepad", "org.notepad.Main")

    /**
     * Every file is 2048 zero bytes, which the music tab is expected to show as 2 KB.
     */
    private fun file(path: String) =
        File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }

    @Before
    fun phone() {
        // Reset so that a latch left by an earlier test cannot block this one.
        loading = CountDownLatch(0)
        photos = listOf(file("DCIM/beach.jpg"), file("DCIM/party.jpg"))
        song = file("Music/song.mp3")
        report = file("Documents/report.pdf")
        // Written but placed in no media table; the files tab is still expected to list two rows.
        file("Documents/notes.txt")
        media["images"] = photos
        // the media store may hold rows without a file path
        media["video"] = listOf(null, file("Movies/trip.mp4"))
        media["audio"] = listOf(null, song)
        // Registered under the media authority, so the app's media queries reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")

        val apk = file("apps/notepad.apk").path
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The package gets an apk path, a label, an icon and a launcher activity, so the apps tab
        // can list Notepad and tapping its icon can start it.
        pm.installPackage(PackageInfo().apply {
            packageName = notepad.packageName
            applicationInfo = ApplicationInfo().apply {
                packageName = notepad.packageName; sourceDir = apk; publicSourceDir = apk; nonLocalizedLabel = "Notepad"
            }
        })
        pm.setApplicationIcon(notepad.packageName, ColorDrawable())
        pm.addActivityIfNotPresent(notepad)
        pm.addIntentFilterForActivity(notepad, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun open(app: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): DataTransferFragment {
        idle()
        // The screen is the nav host's primary navigation fragment, so this cast expects
        // DataTransferFragment to be the start destination.
        val host = app.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment as DataTransferFragment
    }

    /** Selects tab [i] and waits for its list to load. */
    private fun DataTransferFragment.tab(i: Int): BaseFragment {
        root.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()
        idle()
        // Exactly one child is expected not to be hidden, since showTab hides every other tab.
        val tab = childFragmentManager.fragments.single { !it.isHidden } as BaseFragment
        // A tab's adapter is set only once its list has loaded.
        idleUntil { tab.list().adapter != null }
        return tab
    }

    private fun BaseFragment.list() = root.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Only laid-out children are returned, so rows off screen are not included.
     */
    private fun BaseFragment.rows(): List<View> = list().let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * Depth-first search for the first CheckBox in a row.
     */
    private fun View.checkBox(): CheckBox? = this as? CheckBox
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).checkBox() } }

    /** Types [text] in the tab's search box and waits until [count] rows show. */
    private fun BaseFragment.search(text: String, count: Int) {
        root.findViewById<SearchView>(R.id.searchView).setQuery(text, false)
        // Waits on both the adapter count and the laid-out rows, so the rows on screen match the
        // filtered list before the test reads them.
        idleUntil { list().adapter!!.itemCount == count && list().childCount == count }
    }

    private fun BaseFragment.emptyTextShown() = root.findViewById<View>(R.id.emptyText).isShown

    /** Clicks the tab's select-all box and waits for the loading dialog to close. */
    private fun BaseFragment.toggleAll() {
        // In these tests a first click selects all and a second clears, each behind a loading
        // dialog.
        root.findViewById<CheckBox>(R.id.radioButton).performClick()
        idle()
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * Sorted so the order in which items were ticked does not matter.
     */
    private fun Intent.paths() = (getSerializableExtra("nearbyList") as ArrayList<*>).map { (it as FileToSendPath).path }.sorted()

    @Test
    fun tabsListThePhoneSearchByNameAndSendTheTickedItems() {
        val screen = open()
        val activity = screen.requireActivity()

        val apps = screen.tab(0)
        val icon = apps.rows().first { it.withText("Notepad") != null }.findViewById<ImageView>(R.id.app_icon)
        assertNotNull(icon.drawable)
        icon.performClick()
        // Tapping the app's icon is expected to launch notepad's own component.
        assertEquals(notepad, shadowOf(activity).nextStartedActivity.component)

        assertEquals(2, screen.tab(1).list().childCount)
        // The video table has two rows, one without a path, and one row is expected.
        assertEquals(1, screen.tab(2).list().childCount)
        val music = screen.tab(3)
        assertNotNull(music.root.withText("song.mp3"))
        assertNotNull(music.root.withText("2 KB"))

        val files = screen.tab(4)
        assertEquals(2, files.list().childCount)
        // Matching ignores case, so REP finds report.pdf and drops notes.txt.
        files.search("REP", 1)
        assertEquals(listOf("report.pdf"), files.rows().map { it.findViewById<TextView>(R.id.music_file_name).text.toString() })
        files.rows()[0].performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Opening a file starts ACTION_VIEW with a uri that ends in the file's path.
        assertTrue(view.data.toString().endsWith("/Documents/report.pdf"))

        // Ticks both photos on one tab and the song on another, all into the one shared list.
        screen.tab(1).rows().forEach { it.checkBox()!!.performClick() }
        screen.tab(3).rows().single().checkBox()!!.performClick()
        val expected = (photos + song).map { it.path }.sorted()
        screen.root.findViewById<View>(R.id.send_btn).performClick()
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(SendActivity::class.java.name, send.component!!.className)
        assertEquals(expected, send.paths())
        screen.root.findViewById<View>(R.id.share_wifi_btn).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        // Sending does not consume the selection: share receives the same paths that send did.
        assertEquals(expected, share.paths())

        // The remaining buttons start their screens whether or not anything is ticked.
        mapOf(
            R.id.receive_btn to ReceiveActivity::class.java, R.id.share_image_btn to ShareImageActivity::class.java,
            R.id.receive_image_btn to NearbyReceiveActivity::class.java, R.id.ranking_btn to RankingActivity::class.java,
            R.id.language_btn to LanguageActivity::class.java, R.id.qr_btn to QrConnectivityActivity::class.java
        ).forEach { (button, screenClass) ->
            screen.root.findViewById<View>(button).performClick()
            assertEquals(screenClass.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }

        val qr = Robolectric.buildActivity(QrConnectivityActivity::class.java).setup().get()
        val back = ArrayList<View>()
        // The back control is found by its content description and is expected to finish the
        // activity.
        qr.window.decorView.findViewsWithText(back, qr.getString(R.string.back), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        back.single().performClick()
        assertTrue(qr.isFinishing)
    }

    @Test
    fun aNameThatMatchesNothingShowsTheEmptyTextOnEveryTab() {
        val screen = open()
        val noResults = screen.getString(R.string.no_search_result_s_found)
        for (i in 0..4) {
            val tab = screen.tab(i)
            val all = tab.list().adapter!!.itemCount
            tab.search("zzz", 0)
            // zzz matches no name, so the empty text shows the no-result string; clearing the
            // query restores the earlier count and hides it.
            assertTrue("tab $i", tab.emptyTextShown())
            assertNotNull("tab $i", tab.root.withText(noResults))
            tab.search("", all)
            assertTrue("tab $i", !tab.emptyTextShown())
        }
    }

    @Test
    fun selectAllAfterOneTickHoldsEachItemOnceAndClearEmptiesTheList() {
        val screen = open()
        for (i in 0..4) {
            val tab = screen.tab(i)
            // One item is ticked by hand first, so select-all has to skip it to keep each path
            // once.
            tab.rows()[0].checkBox()!!.performClick()
            tab.toggleAll()
            val paths = screen.nearbySentList.map { it.path }
            assertEquals("tab $i", tab.list().adapter!!.itemCount, paths.size)
            assertEquals("tab $i", paths.distinct(), paths)
            assertTrue("tab $i", tab.rows().all { it.checkBox()!!.isChecked })
            tab.toggleAll()
            // The second toggle removes every entry and unticks every row.
            assertEquals("tab $i", emptyList<FileToSendPath>(), screen.nearbySentList)
            assertTrue("tab $i", tab.rows().none { it.checkBox()!!.isChecked })
        }
    }

    @Test
    fun tabsRestoredAfterTheScreenIsRecreatedComeBackOnceAndStillTick() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        open(app).tab(1)
        // Recreation restores the child fragments that were saved while tab 1 was open.
        app.recreate()
        val screen = open(app)
        val tabs = screen.childFragmentManager.fragments
        // Each tab class appears once, so restored tabs were not created again alongside the
        // originals, and only one tab is visible.
        assertEquals(tabs.map { it.javaClass }.distinct(), tabs.map { it.javaClass })
        assertEquals(1, tabs.count { !it.isHidden })
        screen.tab(1).rows()[0].checkBox()!!.performClick()
        // The tick lands in the recreated screen's own list.
        assertEquals(1, screen.nearbySentList.size)
    }

    @Test
    fun aPhotoUntickedAfterSelectAllStaysOutOfTheSendListWhenTheGridIsShownAgain() {
        val screen = open()
        val photos = screen.tab(1)
        photos.toggleAll()
        // Unticks the first photo after select-all. Filtering to beach and back rebinds the rows,
        // and that photo must stay unticked and out of the list.
        photos.rows()[0].checkBox()!!.performClick()
        photos.search("beach", 1)
        photos.search("", 2)
        assertEquals(1, photos.rows().count { it.checkBox()!!.isChecked })
        assertEquals(1, screen.nearbySentList.size)
    }

    @Test
    fun searchingTickingAllOrLeavingWhileTheTabsLoadDoesNotCrash() {
        val crashes = ArrayList<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Exceptions thrown on this thread are collected instead of ending the test at once, and
        // are checked at the end.
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val app = Robolectric.buildActivity(MainActivity::class.java).setup()
            val screen = open(app)
            // From here on every media query waits, so tabs 1 to 4 are searched and select-all is
            // pressed before any of their lists load.
            loading = CountDownLatch(1)
            val tabs = (1..4).map { i ->
                screen.root.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()
                (screen.childFragmentManager.fragments.single { !it.isHidden } as BaseFragment).apply {
                    root.findViewById<SearchView>(R.id.searchView).setQuery("a", false)
                    root.findViewById<CheckBox>(R.id.radioButton).performClick()
                }
            }
            idle()
            // The screen is destroyed while its queries are still held.
            app.pause().stop().destroy()
            // Releases the queries after the screen is gone. The test then waits for every list to
            // load and sleeps briefly so late work can finish before the crashes are checked.
            loading.countDown()
            idleUntil { tabs.all { it.mediaModelList.isNotEmpty() } }
            Thread.sleep(100)
            idle()
        } finally {
            // Restores the thread's original handler even if the steps above throw.
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
