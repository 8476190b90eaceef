package com.zentato.poueni.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.squareup.moshi.Moshi
import com.zentato.poueni.local.db.LocalContribution
import com.zentato.poueni.local.db.PoueniDatabase
import com.zentato.poueni.stubs.backend.BackendStandIn
import com.zentato.poueni.ui.settings.ConnectionState
import com.zentato.poueni.ui.settings.probeConnection
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Backend access (issue 3): the stored key and base URL ([ApiKeyStore]) turned into a client by
 * [ApiClientFactory], against the backend stand-in on a loopback port, through the callers that
 * branch on the outcome: Settings' connection probe and [UploadWorker.syncNow].
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BackendAccessTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ApiKeyStore(app)
    private val backend = BackendStandIn(KEY)

    @Before
    fun setUp() {
        backend.start()
        store.setBaseUrl(backend.baseUrl)
    }

    @After
    fun tearDown() = backend.stop()

    /** The probe's every outcome: no key, accepted, 401, another HTTP code, nobody listening. */
    @Test
    fun probeTellsNoKeyAcceptedRejectedServerErrorAndUnreachable() = runBlocking {
        assertNull(ApiClientFactory.build(store))
        assertEquals(ConnectionState.NoKey, probeConnection(store))

        store.setApiKey(KEY)
        assertEquals(ConnectionState.Connected("Stand-in tenant"), probeConnection(store))
        store.setApiKey("pk_of_another_tenant")
        assertEquals(ConnectionState.Rejected, probeConnection(store))

        store.setApiKey(KEY)
        backend.failWith("/v1/whoami", 503)
        assertEquals(ConnectionState.ServerError(503), probeConnection(store))

        backend.stop()
        assertEquals(ConnectionState.Unreachable, probeConnection(store))
        // An unparseable base URL typed in Settings fails like an unreachable server, not a crash.
        val typo = runCatching { ApiClientFactory.buildWith("htp:/typo", KEY).whoami() }.exceptionOrNull()
        assertTrue("got $typo", typo is IOException)
    }

    /** Sync: each failure is explained and keeps the rows pending; the next sync sends them. */
    @Test
    fun syncNowExplainsEachFailureAndKeepsRowsPending() = runBlocking {
        val dao = PoueniDatabase.get(app).localContributionDao()
        withIo { PoueniDatabase.get(app).clearAllTables() }
        withIo { repeat(3) { dao.insert(row(it)) } }

        assertEquals(
            SyncOutcome(0, false, "Missing API key or base URL — set them in Settings first."),
            UploadWorker.syncNow(app),
        )
        store.setApiKey(KEY)
        backend.failWith("/v1/contributions", 503)
        assertEquals(SyncOutcome(0, false, "HTTP 503"), UploadWorker.syncNow(app))
        assertEquals(3, withIo { dao.pendingBatch(10).size })

        backend.clearFaults()
        assertEquals(SyncOutcome(3, true), UploadWorker.syncNow(app))
        assertEquals((0..2).map { 48.0 + it * 0.001 }, backend.contributions().map { it.lat })
        assertEquals(0, withIo { dao.pendingBatch(10).size })

        withIo { dao.insert(row(3)) }
        backend.stop()
        assertEquals(SyncOutcome(0, false, "Network error: ConnectException"), UploadWorker.syncNow(app))
        assertEquals(1, withIo { dao.pendingBatch(10).size })
    }

    private fun <T> withIo(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** A pending row as the buffer stores it: the wire entry's JSON plus its GPS position. */
    private fun row(i: Int): LocalContribution {
        val ts = Instant.ofEpochMilli(1_700_000_000_000L + i * 1_000L).toString()
        val lat = 48.0 + i * 0.001
        val entry = WireContributionEntry(
            ts = ts,
            scan = WireScan(ts, listOf(WireWifi("aa:bb:cc:dd:ee:0$i", -50 - i, null, 6, 2437)), emptyList()),
            gps = WireGps(lat, 2.0, 5f),
        )
        return LocalContribution(
            ts = 1_700_000_000_000L + i * 1_000L,
            scanJson = entryAdapter.toJson(entry),
            gpsLat = lat,
            gpsLng = 2.0,
            gpsAccuracyM = 5f,
            createdAt = 1_700_000_000_000L + i,
        )
    }

    private companion object {
        const val KEY = "pk_backend_access"
        val entryAdapter = Moshi.Builder().build().adapter(WireContributionEntry::class.java)
    }
}
