package com.zentato.poueni.presence

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.util.Log

/**
 * The server-driven alarm of Find My Device: while the owner keeps the alarm on, the default alarm
 * sound loops on the alarm stream; turning it off stops it. Unlike [RingPlayer] it has no time cap
 * and no notification: the server's command alone starts and ends it.
 */
object AlarmPlayer {
    private const val TAG = "AlarmPlayer"

    // The last state asked for. Repeated calls with the same value return at once, so a player
    // that failed to start is not retried every poll cycle.
    private var active = false
    private var player: MediaPlayer? = null

    @Synchronized
    fun setActive(context: Context, active: Boolean) {
        if (active == this.active) return
        this.active = active
        // The application context is used because the player outlives whichever caller turned the
        // alarm on.
        if (active) start(context.applicationContext) else stop()
    }

    private fun start(context: Context) {
        // Prefer the alarm sound; fall back to the default ringtone if none is set.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // A new player is made for each start. On any failure it is released and player stays
        // null, so a later stop() has nothing to release.
        val mp = MediaPlayer()
        try {
            // USAGE_ALARM routes the sound to the alarm stream.
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            mp.setDataSource(context, uri)
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
            Log.d(TAG, "alarm on")
        } catch (t: Throwable) {
            Log.w(TAG, "alarm start failed: ${t.javaClass.simpleName} ${t.message}")
            mp.release()
        }
    }

    private fun stop() {
        val mp = player ?: return
        player = null
        // MediaPlayer.stop() throws in states where it cannot stop. runCatching makes sure
        // release() still runs.
        runCatching { mp.stop() }
        mp.release()
        Log.d(TAG, "alarm off")
    }
}
