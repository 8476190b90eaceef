package com.zentato.poueni.api

import android.content.Context
import android.util.Log
import com.zentato.poueni.local.db.PoueniDatabase
import com.squareup.moshi.Moshi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background uploader that drains unuploaded `local_contributions` rows to the
 * backend.
 *
 * **Sync modes**:
 *  - Auto sync: scans are flushed roughly every [IDLE_INTERVAL_MS] by a
 *    coroutine-based poll loop. On failure we use exponential backoff capped
 *    at [MAX_BACKOFF_MS], then drop back to the regular cadence once a flush
 *    succeeds.
 *  - Manual sync: the poll loop idles. Flushing is only performed when the
 *    caller explicitly invokes [syncNow].
 *
 * Lifecycle:
 *  - [start] launches the poll loop. Idempotent.
 *  - [stop] cancels the loop.
 */
class UploadWorker(
    private val context: Context,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var consecutiveFailures = 0

    private val moshi = Moshi.Builder().build()
    private val entryAdapter = moshi.adapter(WireContributionEntry::class.java)

    /** Start the polling loop. Safe to call repeatedly — only one loop runs. */
    fun start() {
        // A second call while the loop runs is ignored; after stop the job is null, so start
        // launches a fresh loop on the same scope.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                val didSucceed = try {
                    runOnce()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Log.w(TAG, "Upload loop error: ${e.message}")
                    false
                }
                // Successful runs reset the counter inside runOnce.
                if (!didSucceed) {
                    consecutiveFailures++
                }
                val sleepMs = nextDelayMs()
                if (sleepMs >= IDLE_INTERVAL_MS) {
                    Log.d(TAG, "Idle sleep ${sleepMs}ms (failures=$consecutiveFailures)")
                } else {
                    Log.d(TAG, "Backoff sleep ${sleepMs}ms (failures=$consecutiveFailures)")
                }
                delay(sleepMs)
            }
        }
        Log.d(TAG, "UploadWorker started")
    }

    /** Stop the polling loop. */
    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Run a single iteration — drains up to [MAX_BATCHES_PER_CYCLE] batches.
     * @return true if no transient error occurred and the loop should NOT back off.
     */
    private suspend fun runOnce(): Boolean {
        // The store is re-read every cycle, so a switch between auto and manual sync or a new API
        // key takes effect at the next poll without a restart.
        val store = ApiKeyStore(context)
        // Auto-poll only fires in auto-sync mode. Otherwise the loop idles
        // until [syncNow] is called.
        if (!store.autoSyncMode) {
            // Idle modes report success so the loop sleeps the full idle interval instead of
            // backing off.
            consecutiveFailures = 0
            return true
        }
        val api = ApiClientFactory.build(store)
        if (api == null) {
            consecutiveFailures = 0
            return true
        }
        val dao = PoueniDatabase.get(context).localContributionDao()

        var batches = 0
        // Hitting the cap returns true with rows possibly still pending; they go out after the
        // next idle interval rather than immediately.
        while (batches < MAX_BATCHES_PER_CYCLE) {
            val batch = dao.pendingBatch(BATCH_SIZE)
            if (batch.isEmpty()) {
                consecutiveFailures = 0
                return true
            }
            // A row whose JSON fails to parse, or parses to null, is left out of the payload but
            // still marked uploaded with the rest of its batch.
            val entries = batch.mapNotNull {
                runCatching { entryAdapter.fromJson(it.scanJson) }.getOrNull()
            }
            if (entries.isEmpty()) {
                // All rows in this batch are unparseable — drop them and try
                // the next batch without counting it toward the cycle limit.
                Log.w(TAG, "Dropping ${batch.size} unparseable rows from buffer")
                dao.markUploaded(batch.map { it.id })
                // Dropped rows are marked uploaded so pendingBatch stops returning them; without
                // that the loop would fetch the same unparseable batch forever.
                continue
            }
            val payload = WireContributionBatch(deviceId = store.deviceId, contributions = entries)
            val res = try {
                api.submitContributions(payload)
            } catch (e: Throwable) {
                Log.w(TAG, "Network error: ${e.javaClass.simpleName} ${e.message}")
                // Returning false leaves this batch unmarked, so it is resent whole on the next
                // attempt after the backoff delay.
                return false
            }
            if (!res.isSuccessful) {
                Log.w(TAG, "HTTP ${res.code()}: ${res.errorBody()?.string()?.take(200)}")
                return false
            }
            val body = res.body()
            Log.d(TAG, "Uploaded ${batch.size} rows; server accepted=${body?.accepted} rejected=${body?.rejected}")
            // Mark uploaded even when the server rejected some rows.
            dao.markUploaded(batch.map { it.id })
            batches++
        }
        consecutiveFailures = 0
        return true
    }

    private fun nextDelayMs(): Long {
        // Zero failures means regular cadence; every return path of runOnce that reports success
        // resets this counter first.
        if (consecutiveFailures == 0) return IDLE_INTERVAL_MS
        // 1, 2, 4, ... seconds, capped at MAX_BACKOFF_MS.
        val seconds = (1L shl (consecutiveFailures - 1).coerceAtMost(MAX_EXPONENT)).coerceAtMost(
            MAX_BACKOFF_MS / 1000,
        )
        return seconds * 1000L
    }

    companion object {
        private const val TAG = "UploadWorker"

        /** Steady-state cadence between polls. */
        const val IDLE_INTERVAL_MS: Long = 30_000L

        /** Cap on backoff (5 min). */
        const val MAX_BACKOFF_MS: Long = 5 * 60_000L
        /**
         * The cap keeps the shift well inside Long range; with the 300 s ceiling applied
         * afterwards, any exponent past 9 would change nothing anyway.
         */
        const val MAX_EXPONENT = 9      // 2^9 = 512s ≈ 8.5 min
        const val BATCH_SIZE = 500
        const val MAX_BATCHES_PER_CYCLE = 10

        /**
         * One-shot flush — drains the whole buffer in one coroutine call.
         *
         * Returns a [SyncOutcome] with the number of uploaded rows and, on
         * failure, an error message.
         */
        suspend fun syncNow(context: Context): SyncOutcome = withContext(Dispatchers.IO) {
            val store = ApiKeyStore(context)
            val api = ApiClientFactory.build(store)
                ?: return@withContext SyncOutcome(
                    rowsUploaded = 0,
                    ok = false,
                    detail = "Missing API key or base URL — set them in Settings first.",
                )
            val moshi = Moshi.Builder().build()
            val entryAdapter = moshi.adapter(WireContributionEntry::class.java)
            val dao = PoueniDatabase.get(context).localContributionDao()
            var totalUploaded = 0
            // Unlike the poll loop there is no batch cap here: it keeps going until pendingBatch
            // returns empty or a request fails.
            while (true) {
                val batch = dao.pendingBatch(BATCH_SIZE)
                if (batch.isEmpty()) break
                val entries = batch.mapNotNull {
                    runCatching { entryAdapter.fromJson(it.scanJson) }.getOrNull()
                }
                if (entries.isEmpty()) {
                    dao.markUploaded(batch.map { it.id })
                    continue
                }
                val payload = WireContributionBatch(deviceId = store.deviceId, contributions = entries)
                val res = try {
                    api.submitContributions(payload)
                } catch (e: Throwable) {
                    // kotlinx CancellationException is a typealias of java.util.concurrent's, so a
                    // cancelled caller propagates instead of being reported as a network failure
                    // with a partial count.
                    if (e is CancellationException) throw e
                    Log.w(TAG, "syncNow network error: ${e.javaClass.simpleName} ${e.message}")
                    return@withContext SyncOutcome(
                        rowsUploaded = totalUploaded,
                        ok = false,
                        detail = "Network error: ${e.javaClass.simpleName}",
                    )
                }
                if (!res.isSuccessful) {
                    Log.w(TAG, "syncNow HTTP ${res.code()}: ${res.errorBody()?.string()?.take(200)}")
                    return@withContext SyncOutcome(
                        rowsUploaded = totalUploaded,
                        ok = false,
                        detail = "HTTP ${res.code()}",
                    )
                }
                dao.markUploaded(batch.map { it.id })
                // The count includes rows skipped as unparseable within a sent batch, since it
                // uses the batch size rather than the entries sent.
                totalUploaded += batch.size
            }
            SyncOutcome(rowsUploaded = totalUploaded, ok = true)
        }
    }
}
