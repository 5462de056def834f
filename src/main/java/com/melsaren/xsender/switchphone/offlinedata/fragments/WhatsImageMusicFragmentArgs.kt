/*
 * Holds the fragment's navigation arguments and converts them to and from a Bundle under the keys
 * "isMusic" and "isImage". "isMusic" must match the key WhatsImageMusicFragment reads.
 */
package com.melsaren.xsender.switchphone.offlinedata.fragments

import android.os.Bundle

import androidx.navigation.NavArgs

data class WhatsImageMusicFragmentArgs(
    val isMusic: Boolean = false,
    val isImage: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("isMusic", this.isMusic)
        result.putBoolean("isImage", this.isImage)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WhatsImageMusicFragmentArgs {
            // Sets the bundle's class loader before any value is read.
            bundle.classLoader = WhatsImageMusicFragmentArgs::class.java.classLoader
            val __isMusic : Boolean
            // A missing key falls back to false, the constructor's default, so an empty bundle
            // yields (false, false).
            if (bundle.containsKey("isMusic")) {
                __isMusic = bundle.getBoolean("isMusic")
            } else {
                __isMusic = false
            }
            val __isImage : Boolean
            if (bundle.containsKey("isImage")) {
                __isImage = bundle.getBoolean("isImage")
            } else {
                __isImage = false
            }
            return WhatsImageMusicFragmentArgs(__isMusic, __isImage)
        }
    }
}
