package com.melsaren.xsender.switchphone.offlinedata

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric as the launcher does and prints what each screen shows; clicks Accept on the
 * privacy policy of a first start. Not part of the test suite (no *Test name): run it with
 * `mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Resolves the launcher activity the way the home screen would, limited to this package.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        var intent: Intent? = launcher.setComponent(app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
            .let { android.content.ComponentName(it.packageName, it.name) })
        var steps = 0
        // Follows each started screen, at most six, so a loop between screens cannot run forever.
        while (intent != null && steps++ < 6) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            idle()
            println("=== ${type.simpleName}")
            print(activity.window.decorView)
            intent = shadowOf(activity).nextStartedActivity
            // Nothing started on its own, so on a first start the privacy screen is waiting for
            // Accept.
            if (intent == null && activity.window.decorView.withText(app.getString(R.string.accept)) != null) {
                println("--- click ${app.getString(R.string.accept)}")
                activity.window.decorView.clickText(app.getString(R.string.accept))
                intent = shadowOf(activity).nextStartedActivity
            }
        }
    }

    private fun print(view: View) {
        // Skips hidden views and blank texts, and flattens each text to one line of at most 100
        // characters.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", " ").take(100))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
