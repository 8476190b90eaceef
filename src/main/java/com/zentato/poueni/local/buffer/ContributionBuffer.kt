/*
 * Collects scan frames from ScannerState on an IO coroutine and stores each one as a
 * LocalContribution row in the local database. start launches one collector and stop cancels it,
 * sharing the job field. When a pinned location is set, a frame is recorded at that coordinate
 * with a fixed accuracy; otherwise it is kept only if its converted entry has a GPS fix. Both
 * paths serialize the entry to JSON with Moshi, insert the row, update ScannerState counters and
 * then trim the table to its row cap.
 */
package com.zentato.poueni.local.buffer

import android.content.Context
import android.util.Log
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.WireContributionEntry
import com.zentato.poueni.api.toContributionEntry
import com.zentato.poueni.api.toPinnedContributionEntry
import com.zentato.poueni.local.db.LocalContribution
import com.zentato.poueni.local.db.LocalContributionDao
import com.zentato.poueni.local.db.PoueniDatabase
import com.zentato.poueni.scanning.ScanFrame
import com.zentato.poueni.scanning.ScannerState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ContributionBuffer(private val context: Context) {

    companion object {
        private const val TAG = "ContributionBuffer"
        // Prune when the row count exceeds this.
        const val MAX_ROWS = 10_000
        const val PRUNE_BATCH = 500
        // Fixed accuracy recorded for pinned observations.
        const val PINNED_LOCAL_ACCURACY_M = 1f
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.IO keeps
     * database writes off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private val moshi = Moshi.Builder().build()
    private val entryAdapter: JsonAdapter<WireContributionEntry> = moshi.adapter(WireContributionEntry::class.java)

    fun start() {
        // A second start while the collector runs is ignored; after stop nulls job, start launches
        // a fresh collector.
        if (job?.isActive == true) return
        job = scope.launch {
            ScannerState.frames.collect { frame ->
                // A single failing frame must not end the collector; log and continue.
                try {
                    persist(frame)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so stop can still end the collector rather than
                    // being logged as a frame failure.
                    throw e
                } catch (e: Throwable) {
                    Log.e(TAG, "persist failed for one frame; continuing: ${e.javaClass.simpleName} ${e.message}")
                }
            }
        }
        Log.d(TAG, "ContributionBuffer started")
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun persist(frame: ScanFrame) {
        val sessionId = ScannerState.calibrationSessionId

        // A pin takes precedence over heldOutMode, and the pin's own heldOut flag is used instead.
        val pin = ScannerState.pinnedHoldOut.value
        if (pin != null) {
            // Pinned mode: the pinned location stands in for the GPS fix.
            persistPinned(frame, pin.lat, pin.lng, sessionId, pin.heldOut)
            return
        }

        // A new ApiKeyStore is built for each frame, and its heldOutMode goes into both the JSON
        // payload and the row's heldOut column.
        val heldOutMode = ApiKeyStore(context).heldOutMode
        val entry = frame.toContributionEntry(heldOut = heldOutMode, sessionId = sessionId)
        if (entry?.gps == null) {
            // Without GPS we can't produce a useful fingerprint — skip.
            ScannerState.incDroppedNoGps()
            return
        }
        // entry is non-null here because the check above also fails when entry itself is null.
        val payloadJson = entryAdapter.toJson(entry)
        val row = LocalContribution(
            ts = frame.ts,
            scanJson = payloadJson,
            gpsLat = entry.gps.lat,
            gpsLng = entry.gps.lng,
            gpsAccuracyM = entry.gps.accuracyM,
            heldOut = heldOutMode,
        )
        val dao = PoueniDatabase.get(context).localContributionDao()
        dao.insert(row)
        ScannerState.incRecorded()
        // Trimming runs after the insert, so the table can briefly hold MAX_ROWS + 1 rows.
        capIfNeeded(dao)
    }

    private suspend fun persistPinned(
        frame: ScanFrame,
        pinLat: Double,
        pinLng: Double,
        sessionId: String?,
        heldOut: Boolean,
    ) {
        // Records the current frame's signals at the pinned coordinate.
        val entry = frame.toPinnedContributionEntry(
            pinLat = pinLat,
            pinLng = pinLng,
            heldOut = heldOut,
            sessionId = sessionId,
        )
        val payloadJson = entryAdapter.toJson(entry)
        val row = LocalContribution(
            ts = frame.ts,
            scanJson = payloadJson,
            gpsLat = pinLat,
            gpsLng = pinLng,
            gpsAccuracyM = PINNED_LOCAL_ACCURACY_M,
            heldOut = heldOut,
        )
        val dao = PoueniDatabase.get(context).localContributionDao()
        dao.insert(row)
        ScannerState.incRecorded()
        // Pinned frames raise both the general and the pinned counter.
        ScannerState.incPinnedRecorded()
        capIfNeeded(dao)
    }

    private suspend fun capIfNeeded(dao: LocalContributionDao) {
        val total = dao.count()
        if (total <= MAX_ROWS) return
        // At least PRUNE_BATCH rows are dropped, so 10,001 rows drops 500 (to 9,501), while 10,700
        // drops 700 (to 10,000).
        val excess = maxOf(total - MAX_ROWS, PRUNE_BATCH)
        dao.dropOldest(excess)
        Log.d(TAG, "Buffer capped: dropped $excess oldest rows (was $total)")
    }
}
