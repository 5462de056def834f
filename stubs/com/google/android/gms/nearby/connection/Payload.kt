// Stand-in for Google Nearby Connections (play-services-nearby is not served): bytes or a file, with a random id that the receiving side keeps.
package com.google.android.gms.nearby.connection

import android.os.ParcelFileDescriptor
import kotlin.random.Random

class Payload internal constructor(
    val id: Long,
    val type: Int,
    private val bytes: ByteArray?,
    private val file: Payload.File?
) {
    /**
     * No STREAM type here, unlike the real Payload.
     */
    object Type {
        const val BYTES = 1
        const val FILE = 2
    }

    class File internal constructor(private val javaFile: java.io.File?, internal val pfd: ParcelFileDescriptor?) {
        fun asJavaFile(): java.io.File? = javaFile
    }

    fun asBytes(): ByteArray? = bytes

    fun asFile(): Payload.File? = file

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(Random.nextLong(1, Long.MAX_VALUE), Type.BYTES, bytes, null)

        @JvmStatic
        fun fromFile(pfd: ParcelFileDescriptor) = Payload(Random.nextLong(1, Long.MAX_VALUE), Type.FILE, null, File(null, pfd))
    }
}
