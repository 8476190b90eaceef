package com.zentato.poueni.scanning

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zentato.poueni.local.buffer.ContributionBuffer
import com.zentato.poueni.location.GpsCollector
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service (location type) that collects fingerprints while the user walks.
 *
 * While it runs it shows the "Collecting nearby signals" notification, relays [GpsCollector]'s
 * fixes to [ScannerState.currentGps], keeps a [ContributionBuffer] storing frames, and every
 * [SCAN_INTERVAL_MS] asks for a fresh Wi-Fi scan and takes one [scanOnce] step. Destroying the
 * service undoes all of it.
 */
class WifiScanService : Service() {

    /** SupervisorJob so the GPS relay and the scan loop fail independently. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var gpsCollector: GpsCollector? = null
    private var buffer: ContributionBuffer? = null
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService() must be answered by startForeground(), repeats included.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        val mode = intent?.getStringExtra(EXTRA_MODE)
            ?.let { name -> ScanMode.entries.firstOrNull { it.name == name } }
            ?: ScanMode.Training
        // Each start begins a new session: counters go back to zero even if the pipeline already
        // runs, but the pipeline itself is started only once.
        ScannerState.startSession(mode)
        if (loop == null) startPipeline()
        return START_NOT_STICKY
    }

    private fun startPipeline() {
        val collector = GpsCollector(applicationContext).also { gpsCollector = it }
        collector.start()
        scope.launch { collector.latest.collect { ScannerState.setCurrentGps(it) } }
        buffer = ContributionBuffer(applicationContext).also { it.start() }
        loop = scope.launch {
            val wifiManager =
                applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            while (isActive) {
                // Ask for fresh results, then give the scan (and the buffer's subscription) time
                // before reading; the system throttles scans, so results may be cached ones.
                requestScan(wifiManager)
                delay(SCAN_INTERVAL_MS)
                try {
                    scanOnce(applicationContext)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // One failing step must not end collection; log and scan again next round.
                    Log.e(TAG, "scan step failed; continuing: ${e.javaClass.simpleName} ${e.message}")
                }
            }
        }
        Log.d(TAG, "Scanning started")
    }

    /**
     * Deprecated for apps since API 28 but still served (throttled); a refused request only means
     * the next step reads cached results.
     */
    @Suppress("DEPRECATION")
    private fun requestScan(wifiManager: WifiManager?) {
        runCatching { wifiManager?.startScan() }
    }

    override fun onDestroy() {
        scope.cancel()
        loop = null
        gpsCollector?.stop()
        gpsCollector = null
        buffer?.stop()
        buffer = null
        ScannerState.stopSession()
        Log.d(TAG, "Scanning stopped")
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        ensureChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Collecting nearby signals")
            .setContentText("Wi-Fi, cell and GPS readings are recorded while you walk.")
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()
    }

    private fun ensureChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Created once; later changes to its name or importance would not reach existing installs.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Signal collection",
                NotificationManager.IMPORTANCE_LOW,
            )
            channel.description = "Shown while Poueni collects Wi-Fi, cell and GPS readings."
            manager.createNotificationChannel(channel)
        }
    }

    companion object {
        private const val TAG = "WifiScanService"
        private const val EXTRA_MODE = "com.zentato.poueni.extra.SCAN_MODE"
        private const val CHANNEL_ID = "poueni_scanning"
        private const val NOTIFICATION_ID = 4720
        const val SCAN_INTERVAL_MS = 5_000L

        fun start(context: Context, mode: ScanMode) {
            val intent = Intent(context, WifiScanService::class.java)
                .putExtra(EXTRA_MODE, mode.name)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WifiScanService::class.java))
        }

        /**
         * The scan step, shared by the service loop and the map's capture button: reads the latest
         * Wi-Fi results and visible cells, pairs them with the current GPS fix, sets
         * [ScannerState.lastWifiCount] and publishes the frame on [ScannerState.frames].
         */
        suspend fun scanOnce(context: Context) {
            val app = context.applicationContext
            val frame = withContext(Dispatchers.IO) {
                ScanFrame(
                    ts = System.currentTimeMillis(),
                    wifi = readWifi(app),
                    cell = CellInfoCollector(app).collect(),
                    gps = ScannerState.currentGps.value,
                )
            }
            ScannerState.setLastWifiCount(frame.wifi.size)
            ScannerState.frames.emit(frame)
        }

        /** SSIDs are hashed inside [WifiObservation.from], as each result is read. */
        private fun readWifi(context: Context): List<WifiObservation> {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return emptyList()
            val results = try {
                wifiManager.scanResults ?: emptyList()
            } catch (e: SecurityException) {
                // Without location (or nearby-Wi-Fi) permission there are no results to read.
                Log.w(TAG, "Wi-Fi scan results denied: ${e.message}")
                return emptyList()
            }
            return results.mapNotNull { WifiObservation.from(it) }
        }
    }
}
