// Stand-in for LowCostVideo (not served): fetches the page at the link and reports every .mp4 link on it, one per quality.
package com.htetznaing.lowcostvideo

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.htetznaing.lowcostvideo.Model.XModel
import java.net.HttpURLConnection
import java.net.URL

class LowCostVideo(context: Context) {
    interface OnTaskCompleted {
        fun onTaskCompleted(vidURL: ArrayList<XModel>, multiple_quality: Boolean)
        fun onError()
    }

    private var onComplete: OnTaskCompleted? = null

    fun onFinish(onComplete: OnTaskCompleted) {
        this.onComplete = onComplete
    }

    fun find(url: String) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val links = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                val page = try {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                VIDEO_LINK.findAll(page.replace("\\/", "/").replace("&amp;", "&")).map { it.value }.distinct()
                    .mapTo(ArrayList<XModel>()) { XModel(it) }
            } catch (e: Exception) {
                ArrayList<XModel>()
            }
            main.post {
                if (links.isEmpty()) onComplete?.onError()
                else onComplete?.onTaskCompleted(links, links.size > 1)
            }
        }.start()
    }

    private companion object {
        val VIDEO_LINK = Regex("""https?://[^\s"'<>\\]+?\.mp4(?:\?[^\s"'<>\\]*)?(?=[\s"'<>\\]|$)""")
    }
}
