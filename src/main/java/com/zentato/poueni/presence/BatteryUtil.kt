package com.zentato.poueni.presence

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import kotlin.math.roundToInt

/** Reads the battery level for presence beacons and device events. */
object BatteryUtil {

    /**
     * Battery level in percent (0–100), or null when unknown. Reads the sticky
     * ACTION_BATTERY_CHANGED broadcast (level / scale) and falls back to BatteryManager's capacity
     * property when there is none.
     */
    fun readPct(context: Context): Int? {
        val app = context.applicationContext
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver only reads the sticky broadcast; nothing stays registered.
        val sticky = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, registration must carry an export flag even with a null
                // receiver. The battery broadcast comes from the system.
                app.registerReceiver(null, filter, Context.RECEIVER_EXPORTED)
            } else {
                app.registerReceiver(null, filter)
            }
        }.getOrNull()
        if (sticky != null) {
            val level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (level >= 0 && scale > 0) {
                // Scaled to percent and rounded. For example, level 37 of scale 50 gives 74, and
                // level 1 of scale 3 gives 33.
                return (level * 100f / scale).roundToInt().coerceIn(0, 100)
            }
        }
        val manager = app.getSystemService(BatteryManager::class.java) ?: return null
        // Integer.MIN_VALUE (or a negative value) means the property is not supported.
        val capacity = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return capacity.takeIf { it in 0..100 }
    }
}
