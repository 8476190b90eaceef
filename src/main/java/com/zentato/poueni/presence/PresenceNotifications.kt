package com.zentato.poueni.presence

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Posts [notification] on channel [channel] (created once; later changes to its name or importance
 * would not reach existing installs). Returns false when notifications are not permitted.
 */
internal fun postPresenceNotification(
    context: Context,
    channel: NotificationChannel,
    id: Int,
    notification: Notification,
): Boolean {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created before the permission check, so it exists even when the post is
    // refused.
    if (manager.getNotificationChannel(channel.id) == null) manager.createNotificationChannel(channel)
    // Only Android 13 and later have a runtime notification permission. Earlier versions skip this
    // check and post directly.
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
    ) {
        return false
    }
    NotificationManagerCompat.from(context).notify(id, notification)
    return true
}
