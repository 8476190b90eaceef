package com.zentato.poueni.presence

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Lost mode: while the owner has marked this device lost, a high-priority ongoing notification,
 * visible on the lock screen, shows the owner's message to whoever finds the phone. Turning lost
 * mode off removes it.
 */
object LostModeController {
    private const val CHANNEL_ID = "poueni_lost_mode"
    private const val NOTIFICATION_ID = 4714
    private const val DEFAULT_MESSAGE = "This phone has been reported lost. Please contact its owner."

    // The message currently on screen; null while nothing is posted. A changed message re-posts.
    private var shownMessage: String? = null

    @Synchronized
    fun setActive(context: Context, active: Boolean, message: String?) {
        val app = context.applicationContext
        if (!active) {
            NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
            shownMessage = null
            return
        }
        // A blank message falls back to the default text. Identical text is not posted again,
        // while new text replaces the notification under the same id.
        val text = message?.takeIf { it.isNotBlank() } ?: DEFAULT_MESSAGE
        if (text == shownMessage) return
        // shownMessage is set only after a successful post, so a post refused for lack of
        // permission is tried again on the next call.
        if (show(app, text)) shownMessage = text
    }

    /** Posts the notification with [text]; false when notifications are not permitted. */
    private fun show(context: Context, text: String): Boolean {
        val channel = NotificationChannel(CHANNEL_ID, "Find My Device — Lost mode", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "Shows the owner's message while this device is in lost mode."
        // Public visibility on both the channel and the notification puts the full message on the
        // lock screen for whoever holds the phone.
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Lost phone")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .build()
        return postPresenceNotification(context, channel, NOTIFICATION_ID, notification)
    }
}
