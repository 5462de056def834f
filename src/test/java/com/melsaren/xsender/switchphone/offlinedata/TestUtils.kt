package com.melsaren.xsender.switchphone.offlinedata

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Runs what is posted to the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits (bounded) for background work to post its result, running the main thread meanwhile. */
fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    // Fails with "timed out" once timeoutMs passes, so a step that never completes cannot hang the
    // test.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause gives background threads time to post their results.
        Thread.sleep(20)
        idle()
    }
}

/** The first shown view below this one whose text is [text]. */
fun View.withText(text: String): View? {
    // Views that are not shown never match, so text inside hidden layouts is ignored.
    if (this is TextView && this.text.toString() == text && isShown) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
    return null
}

fun View.clickText(text: String) {
    // Idles after the click so that work the click posted has run before the caller checks
    // anything.
    checkNotNull(withText(text)) { "no view shows \"$text\"" }.performClick()
    idle()
}
