package com.zentato.poueni.presence

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The persistent "being located" notification: shown, ongoing, while the server has an active
 * locate request for this device, and removed when the request ends.
 */
object LocateNotification {
    private const val CHANNEL_ID = "poueni_locate"
    /**
     * The id is fixed, so every post replaces the same notification and cancel() also finds one
     * left by an earlier run. It must differ from lost mode's 4714.
     */
    private const val NOTIFICATION_ID = 4713

    // True once the notification has actually been posted, so the loop's call every cycle does
    // not re-post it; a post skipped for lack of permission is tried again next cycle.
    private var posted = false

    /**
     * Synchronized, so the check of posted and the post that sets it happen as one step.
     */
    @Synchronized
    fun setActive(context: Context, active: Boolean) {
        val app = context.applicationContext
        if (!active) {
            // Cancelling an absent notification does nothing, so a leftover from an earlier run
            // is cleared as well.
            NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
            posted = false
            return
        }
        if (posted) return
        posted = show(app)
    }

    /** Posts the notification; false when notifications are not permitted. */
    private fun show(context: Context): Boolean {
        // Built on every post but created only when missing. Low importance posts it without
        // sound.
        val channel = NotificationChannel(CHANNEL_ID, "Find My Device — Locating", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Shown while your dashboard is locating this device."
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Find My Device is locating this phone")
            .setContentText("Its location is being shared with your dashboard until the request ends.")
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        return postPresenceNotification(context, channel, NOTIFICATION_ID, notification)
    }
}
