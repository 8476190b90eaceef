package com.zentato.poueni.presence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the "Stop" action of [RingPlayer]'s notification and silences the ring. */
class RingStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only the Stop button's intent silences the ring.
        if (intent.action != ACTION_RING_STOP) return
        RingPlayer.stop(context)
    }

    companion object {
        /** The action [RingPlayer] puts on the Stop button's intent. */
        private const val ACTION_RING_STOP = "com.zentato.poueni.action.RING_STOP"
    }
}
