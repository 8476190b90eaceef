package com.zentato.poueni.scanning

import com.zentato.poueni.location.GpsFix
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide state of the collection pipeline. [WifiScanService] writes the running state, the
 * GPS fix and the frames; ContributionBuffer raises the counters; screens and the presence
 * reporter only read.
 */
object ScannerState {

    /**
     * Each flow is written only through the functions below. The public views are read-only.
     */
    private val runningFlow = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = runningFlow.asStateFlow()

    private val modeFlow = MutableStateFlow(ScanMode.Training)
    val mode: StateFlow<ScanMode> = modeFlow.asStateFlow()

    /** Latest accepted GPS fix while the service runs; null before the first fix and after stop. */
    private val gpsFlow = MutableStateFlow<GpsFix?>(null)
    val currentGps: StateFlow<GpsFix?> = gpsFlow.asStateFlow()

    /**
     * Every scan frame, shared by all collectors (the buffer, the map, the presence reporter). No
     * replay, so a collector that starts again never stores an old frame twice; the extra buffer
     * lets a slow collector fall behind for a while without the emitter waiting.
     */
    val frames = MutableSharedFlow<ScanFrame>(extraBufferCapacity = FRAME_BUFFER)

    // Per-session counters, zeroed by startSession(); update() is atomic, so increments from
    // different threads are never lost.
    private val recordedFlow = MutableStateFlow(0)
    val recorded: StateFlow<Int> = recordedFlow.asStateFlow()
    private val droppedFlow = MutableStateFlow(0)
    val droppedNoGps: StateFlow<Int> = droppedFlow.asStateFlow()
    private val pinnedFlow = MutableStateFlow(0)
    val pinnedRecorded: StateFlow<Int> = pinnedFlow.asStateFlow()

    private val wifiCountFlow = MutableStateFlow(0)
    /**
     * Wi-Fi count of the latest scan. startSession does not reset it, so it shows the previous
     * value until a new session's first scan.
     */
    val lastWifiCount: StateFlow<Int> = wifiCountFlow.asStateFlow()

    /** While set, frames are stored at this spot instead of the GPS fix. */
    private val pinFlow = MutableStateFlow<PinnedHoldOut?>(null)
    val pinnedHoldOut: StateFlow<PinnedHoldOut?> = pinFlow.asStateFlow()

    /** Calibration session the next rows belong to; null outside the wizard. */
    @Volatile var calibrationSessionId: String? = null

    fun incRecorded() {
        recordedFlow.update { it + 1 }
    }

    fun incDroppedNoGps() {
        droppedFlow.update { it + 1 }
    }

    fun incPinnedRecorded() {
        pinnedFlow.update { it + 1 }
    }

    /** Pins a held-out spot: frames are stored there, flagged held-out. */
    fun setPinnedHoldOut(lat: Double, lng: Double) {
        pinFlow.value = PinnedHoldOut(lat, lng)
    }

    /** Pins a spot whose rows are held-out or training as [heldOut] says (calibration wizard). */
    fun setPinnedSpot(lat: Double, lng: Double, heldOut: Boolean) {
        pinFlow.value = PinnedHoldOut(lat, lng, heldOut)
    }

    /** Back to storing frames at their GPS fix. */
    fun clearPinnedHoldOut() {
        pinFlow.value = null
    }

    /** Marks the service running in [mode] with the per-session counters back at zero. */
    internal fun startSession(mode: ScanMode) {
        // The counters are zeroed before running turns true, so anyone who sees the new session
        // never sees the last session's counts.
        recordedFlow.value = 0
        droppedFlow.value = 0
        pinnedFlow.value = 0
        modeFlow.value = mode
        runningFlow.value = true
    }

    /** Marks the service stopped; the last fix is dropped so nobody reads it as current. */
    internal fun stopSession() {
        runningFlow.value = false
        gpsFlow.value = null
    }

    internal fun setCurrentGps(fix: GpsFix?) {
        gpsFlow.value = fix
    }

    internal fun setLastWifiCount(count: Int) {
        wifiCountFlow.value = count
    }

    /**
     * No overflow policy is set, so once 64 frames are waiting unread, emit() suspends and
     * tryEmit() fails.
     */
    private const val FRAME_BUFFER = 64
}
