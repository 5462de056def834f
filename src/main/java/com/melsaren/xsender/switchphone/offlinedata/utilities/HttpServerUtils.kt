/*
 * Serves the transfer files with NanoHTTPD, started on construction: "/" lists them as HTML links
 * by index, and "/file/<index>" streams one as a download. setAllTransferFiles swaps in a copy
 * through a volatile field, so each request sees either the old list or the new one whole.
 */
package com.melsaren.xsender.switchphone.offlinedata.utilities

import android.app.Activity
import android.text.TextUtils
import com.melsaren.xsender.switchphone.offlinedata.models.DataSendModel
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLEncoder
import java.text.DecimalFormat
import java.util.Collections
import kotlin.math.log10
import kotlin.math.pow

class HttpServerUtils(private val port: Int) : NanoHTTPD(port) {
    @Volatile
    private var transferFiles: List<DataSendModel> = emptyList()

    init {
        // start throws IOException if the port is taken, so construction fails then; the server
        // runs on a non-daemon thread until stop.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    }

    /**
     * Keeps only IPv4 addresses of all interfaces, non-loopback first since false sorts before
     * true, so a Wi-Fi or hotspot URL comes ahead of the loopback one.
     */
    fun listOfUrlAddresses(): Array<CharSequence> {
        val addresses = Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .sortedBy { it.isLoopbackAddress }
        return Array<CharSequence>(addresses.size) { "http://${addresses[it].hostAddress}:$port" }
    }

    // The server needs nothing from the screen that starts it.
    fun setActivity(activity: Activity) {}

    fun setAllTransferFiles(list: ArrayList<DataSendModel>) {
        transferFiles = ArrayList(list)
    }

    fun stopTransfer() {
        stop()
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        if (uri == "/") {
            return newFixedLengthResponse(Response.Status.OK, "text/html", filesPage())
        }
        // Anything but a valid index gives 404: with three files "/file/2" serves the third, while
        // "/file/3", "/file/x" or "/other" do not.
        val file = uri.removePrefix("/file/").toIntOrNull()?.let { transferFiles.getOrNull(it) }
            ?: return notFound()
        val stream = file.openInputStream() ?: return notFound()
        val response = newFixedLengthResponse(Response.Status.OK, file.mimeType, stream, file.size)
        // Sends an ASCII fallback name, with quotes and non-printable characters replaced by "_",
        // plus a percent-encoded UTF-8 filename*; URLEncoder form-encodes, so "+" and "*" are
        // changed to %20 and %2A.
        val utf8Name = URLEncoder.encode(file.name, "UTF-8").replace("+", "%20").replace("*", "%2A")
        val asciiName = file.name.replace(Regex("[^\\x20-\\x7e]|\""), "_")
        response.addHeader("Content-Disposition", "attachment; filename=\"$asciiName\"; filename*=UTF-8''$utf8Name")
        return response
    }

    private fun notFound(): Response =
        newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")

    private fun filesPage(): String {
        val page = StringBuilder("<html><head><meta charset=\"utf-8\"><title>XSender</title></head><body><ul>")
        transferFiles.forEachIndexed { index, file ->
            val name = TextUtils.htmlEncode(file.name)
            page.append("<li><a href=\"/file/$index\">$name</a> (${sizeText(file.size)})</li>")
        }
        return page.append("</ul></body></html>").toString()
    }

    /**
     * Picks the unit by whole powers of 1024: 1536 bytes gives digit 1 and "1.5 KB"; 0 bytes skips
     * log10 and prints "0 B".
     */
    private fun sizeText(size: Long): String {
        val s = size.toDouble()
        val digit = if (s > 0) (log10(s) / log10(1024.0)).toInt() else 0
        return DecimalFormat("#,##0.#").format(s / 1024.0.pow(digit)) + " " + Constants.units[digit]
    }
}
