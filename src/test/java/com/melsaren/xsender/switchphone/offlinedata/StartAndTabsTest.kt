/*
 * Robolectric tests of the start flow and of the main screen's bottom bar. The launch helper
 * builds SplashActivity, runs the main looper so the work it posts gets done, and returns the
 * Intent it started, which decides where the app goes next. The first test launches twice within
 * one test, so the second launch sees what accepting the policy stored. The second test builds
 * MainActivity directly and checks each tab's destination and label colours. Every call that
 * navigates is followed by an idle, because its results only show once the posted tasks have run.
 */
package com.melsaren.xsender.switchphone.offlinedata

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import com.melsaren.xsender.switchphone.offlinedata.activities.MainActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.PrivacyPolicy
import com.melsaren.xsender.switchphone.offlinedata.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAndTabsTest {

    private fun launch(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs the tasks the splash posted, so a start it schedules, rather than makes inside
        // onCreate, is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Pops the recorded Intent, which is null if the splash started nothing; that is why the
        // return is nullable and callers unwrap it with !!.
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun firstStartShowsPrivacyPolicyThenMainAndLaterStartsGoStraightToMain() {
        val first = launch()!!
        assertEquals(PrivacyPolicy::class.java.name, first.component!!.className)

        val policy = Robolectric.buildActivity(PrivacyPolicy::class.java, first).setup().get()
        policy.window.decorView.clickText(policy.getString(R.string.accept))
        val afterAccept = shadowOf(policy).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, afterAccept.component!!.className)
        assertTrue(policy.isFinishing)

        // This is still the same test, so the acceptance stored above is kept, and the splash now
        // goes to MainActivity.
        val second = launch()!!
        assertEquals(MainActivity::class.java.name, second.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, second).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val nav = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.dataTransferFragment, nav.currentDestination!!.id)
    }

    @Test
    fun bottomBarSwitchesTabsAndHighlightsTheChosenOne() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val nav = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val blue = ContextCompat.getColor(main, R.color.text_color_blue)
        val green = ContextCompat.getColor(main, R.color.gradient_1)
        val grey = ContextCompat.getColor(main, R.color.grey)

        // The click handlers are called directly with their views. The chosen tab's label turns
        // green here and blue for social downloads, while the others turn grey.
        main.onWhatsappShareClick(main.findViewById(R.id.whatsapp_share_img))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.whatsappShareFragment, nav.currentDestination!!.id)
        assertEquals(green, main.findViewById<TextView>(R.id.whatsapp_share_text).currentTextColor)
        assertEquals(grey, main.findViewById<TextView>(R.id.social_download_text).currentTextColor)

        main.onSocialDownloadsClick(main.findViewById(R.id.social_download_img))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.socialDownloadsFragment, nav.currentDestination!!.id)
        assertEquals(blue, main.findViewById<TextView>(R.id.social_download_text).currentTextColor)
        assertEquals(grey, main.findViewById<TextView>(R.id.whatsapp_share_text).currentTextColor)

        main.onDataTransferClick(main.findViewById(R.id.data_transfer_btn))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.dataTransferFragment, nav.currentDestination!!.id)
        assertEquals(grey, main.findViewById<TextView>(R.id.social_download_text).currentTextColor)
    }
}
