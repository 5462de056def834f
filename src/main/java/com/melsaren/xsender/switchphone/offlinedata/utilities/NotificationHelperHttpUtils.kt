/*
 * Posts a finished-transfer notification for either a send or a receive; the receive text includes
 * the path given at construction. Both go through notify, which on Android 8.0 and later first
 * registers the channel that notifications there require.
 */
package com.melsaren.xsender.switchphone.offlinedata.utilities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.melsaren.xsender.switchphone.offlinedata.R

class NotificationHelperHttpUtils(private val context: Context, private val path: String) {

    fun createNotificationNearbySend() {
        notify(SEND_ID, context.getString(R.string.files_sent), context.getString(R.string.files_sent_text))
    }

    fun createNotificationNearbyReceive() {
        notify(RECEIVE_ID, context.getString(R.string.files_received), context.getString(R.string.files_received_text, path))
    }

    private fun notify(id: Int, title: String, text: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.transfer_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        // Each kind uses a fixed id, so a new send notice replaces the previous send notice, and
        // the same holds for receive.
        notificationManager.notify(id, notification)
    }

    companion object {
        private const val CHANNEL_ID = "XSenderTransferDone"
        private const val SEND_ID = 201
        private const val RECEIVE_ID = 202
    }
}
