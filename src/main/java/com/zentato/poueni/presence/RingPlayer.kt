package com.zentato.poueni.presence

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Find My Device "ring". Plays the default alarm ringtone on loop at maximum *alarm*-
 * stream volume for up to [RING_DURATION_MS], and shows an ongoing notification with a
 * "Stop" action that silences it immediately. The time cap and the notification are the
 * ways the ring ends.
 */
object RingPlayer {
    private const val TAG = "RingPlayer"
    private const val CHANNEL_ID = "poueni_ring"
    private const val NOTIFICATION_ID = 4712
    private const val RING_DURATION_MS = 30_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var previousAlarmVolume: Int? = null
    // Application context kept for the auto-stop callback, which has no context of its own.
    private var appContextRef: Context? = null

    /**
     * Runs on the main looper after RING_DURATION_MS; if stop already cleared the context, it does
     * nothing.
     */
    private val autoStop = Runnable {
        appContextRef?.let { stopInternal(it) }
    }

    fun ring(context: Context) {
        val app = context.applicationContext
        appContextRef = app
        // A second ring while already playing only refreshes the stored context; it must not run
        // again, or the saved volume would be overwritten with the already-maxed value and never
        // restored.
        if (ringtone?.isPlaying == true) return

        val audioManager = app.getSystemService(AudioManager::class.java)
        if (audioManager != null) {
            // The volume is saved before raising it so stopInternal can put the alarm stream back
            // to what the user had; a ring before that stop keeps the first saved value.
            previousAlarmVolume = previousAlarmVolume ?: audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
            try {
                audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    0,
                )
            } catch (_: Throwable) {
                // best effort — the ring still plays at the current volume.
            }
        }

        // Prefer the alarm ringtone; fall back to the default ringtone if none is set.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val player = RingtoneManager.getRingtone(app, uri)
        if (player != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                player.isLooping = true
                player.streamType = AudioManager.STREAM_ALARM
            } else {
                // Ringtone#setStreamType is deprecated but is the only knob on older SDKs.
                @Suppress("DEPRECATION")
                player.streamType = AudioManager.STREAM_ALARM
            }
            // A failed play is only logged; the notification and auto-stop are still set up so the
            // state is torn down the same way.
            runCatching { player.play() }
                .onFailure { Log.w(TAG, "ringtone play failed: ${it.message}") }
        }
        // Stored even when null, so a later ring is not blocked by the isPlaying guard.
        ringtone = player

        showNotification(app)
        // Removing any pending auto-stop before posting restarts the 30s window, so a ring that
        // began after a stop is never cut short by an older timer.
        mainHandler.removeCallbacks(autoStop)
        mainHandler.postDelayed(autoStop, RING_DURATION_MS)
        Log.d(TAG, "ringing")
    }

    fun stop(context: Context) {
        stopInternal(context.applicationContext)
    }

    /**
     * Safe to call more than once: every field is reset to null, and a second call only repeats a
     * cancel and a no-op stop.
     */
    private fun stopInternal(appContext: Context?) {
        mainHandler.removeCallbacks(autoStop)
        runCatching { ringtone?.stop() }
        ringtone = null

        if (appContext != null) {
            val audioManager = appContext.getSystemService(AudioManager::class.java)
            // Volume is restored only when ring recorded a value, which it skips when AudioManager
            // was unavailable.
            val prev = previousAlarmVolume
            if (prev != null) {
                runCatching { audioManager?.setStreamVolume(AudioManager.STREAM_ALARM, prev, 0) }
            }
            NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
        }
        previousAlarmVolume = null
        // Clearing the context means a stray autoStop after this point does nothing.
        appContextRef = null
    }

    private fun showNotification(context: Context) {
        ensureChannel(context)
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            // Can't show it without permission, but we can still ring. The 30s cap bounds it.
            return
        }
        // The stop action is delivered as a broadcast to RingStopReceiver.
        val stopIntent = Intent(context, RingStopReceiver::class.java)
            .setAction("com.zentato.poueni.action.RING_STOP")
        // Request code 0 plus FLAG_UPDATE_CURRENT reuses one PendingIntent across rings;
        // FLAG_IMMUTABLE is required for targets on Android 12 and later.
        val stopPending = PendingIntent.getBroadcast(
            context,
            0,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Poueni is ringing this device")
            .setContentText("Find My Device asked this phone to ring. Tap Stop to silence it.")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_media_pause, "Stop", stopPending)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once; later changes to its name or importance here would not
        // reach devices that already have it.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Find My Device — Ring",
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.description = "Shown while this device is ringing for Find My Device."
            manager.createNotificationChannel(channel)
        }
    }
}
