/*
 * Holds size unit labels indexed by powers of 1024, and a download folder path rebuilt on every
 * read.
 */
package com.melsaren.xsender.switchphone.offlinedata.utilities

import android.os.Environment
import java.io.File

object Constants {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val DOWNLOAD_PATH: String
        get() = Environment.getExternalStorageDirectory().toString() + File.separator + "XSenderAppTransfer" + File.separator + "SocialDownloads"
}
