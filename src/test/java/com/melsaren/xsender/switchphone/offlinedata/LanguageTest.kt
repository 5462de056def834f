/*
 * Checks the language picker: ticking one option unticks the rest, and a confirmed choice restarts
 * the main screen translated and is kept for later launches. The first test switches to French and
 * checks that a fresh start, with the device locale forced back to English, still comes up in
 * French. The second test ticks each option in turn and then leaves with back, checking that
 * nothing is started and nothing is saved.
 */
package com.melsaren.xsender.switchphone.offlinedata

import android.content.res.Configuration
import android.widget.CheckBox
import org.robolectric.RuntimeEnvironment
import com.melsaren.xsender.switchphone.offlinedata.activities.LanguageActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.MainActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.SplashActivity
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {

    @Test
    fun changingToFrenchRestartsInFrenchAndLaterStartsKeepIt() {
        val context = RuntimeEnvironment.getApplication()
        // Saved before any screen opens, so the later Splash start runs with this flag already
        // set.
        SharedPreferenceUtils.saveData(context, "isTerms", true)
        val language = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        val root = language.window.decorView
        val spanish = language.findViewById<CheckBox>(R.id.spain_radio)
        // Spanish is ticked first so that picking French also checks that the earlier tick is
        // cleared.
        root.clickText("Español")
        assertTrue(spanish.isChecked)
        root.clickText("Français")
        assertFalse(spanish.isChecked)
        root.clickText("Change")

        // Confirming does not switch in place: it starts MainActivity, and that intent is used to
        // build the next screen.
        val restart = shadowOf(language).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        idle()
        assertNotNull(main.window.decorView.withText("Envoyer"))

        // A new start of the app (English defaults again) comes up in the saved language.
        Locale.setDefault(Locale.ENGLISH)
        context.resources.updateConfiguration(Configuration().apply { setLocale(Locale.ENGLISH) }, null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val again = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        idle()
        assertNotNull(again.window.decorView.withText("Envoyer"))
        // A new picker reads the saved choice, so French must already be ticked.
        val reopened = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        assertTrue(reopened.findViewById<CheckBox>(R.id.france_radio).isChecked)
    }

    @Test
    fun tickingOneLanguageUnticksTheOthersAndBackChangesNothing() {
        val language = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        val ids = listOf(R.id.english_radio, R.id.urdu_radio, R.id.france_radio, R.id.india_radio,
            R.id.indonesia_radio, R.id.spain_radio, R.id.russia_radio)
        for (id in ids) {
            language.findViewById<CheckBox>(id).performClick()
            // After each click, exactly one box is ticked and it is the one just clicked; for
            // example, after the third click only france_radio is in the filtered list.
            assertEquals(listOf(id), ids.filter { language.findViewById<CheckBox>(it).isChecked })
        }
        language.onBackPressed()
        // Back only finishes the picker: no restart intent is queued and no Language key is
        // written.
        assertTrue(language.isFinishing)
        assertNull(shadowOf(language).nextStartedActivity)
        assertNull(SharedPreferenceUtils.getStringData(language, "Language"))
    }
}
