/*
 * Describes one file to send: name and size are read once from path at construction, while MIME
 * type and content come through the ContentResolver for uri.
 */
package com.melsaren.xsender.switchphone.offlinedata.models

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.InputStream

class DataSendModel(
    private val uri: Uri,
    private val contentResolver: ContentResolver,
    type: String?,
    icon: Int,
    path: String
) {
    val name: String = File(path).name
    val size: Long = File(path).length()
    val mimeType: String = contentResolver.getType(uri) ?: "application/octet-stream"

    fun openInputStream(): InputStream? = contentResolver.openInputStream(uri)
}
