// Stand-in for FacebookExtractor (facebookurlextractor, not served): fetches the page at the link and reports its first .mp4 link.
package com.ashudevs.facebookurlextractor

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

abstract class FacebookExtractor {
    abstract fun onExtractionComplete(file: FacebookFile)
    abstract fun onExtractionFail(error: String)

    fun Extractor(context: Context, url: String) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                val page = try {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                val link = VIDEO_LINK.find(page.replace("\\/", "/").replace("&amp;", "&"))?.value
                main.post {
                    if (link == null) onExtractionFail("No video link found")
                    else onExtractionComplete(FacebookFile(link.substringBefore('?').substringAfterLast('/'), link))
                }
            } catch (e: Exception) {
                main.post { onExtractionFail(e.toString()) }
            }
        }.start()
    }

    private companion object {
        val VIDEO_LINK = Regex("""https?://[^\s"'<>\\]+?\.mp4(?:\?[^\s"'<>\\]*)?(?=[\s"'<>\\]|$)""")
    }
}
