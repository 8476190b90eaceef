/*
 * STAND-IN for the Poueni positioning backend: the server behind the app's base-URL setting,
 * which stores fingerprint contributions, estimates positions from Wi-Fi/cell scans, manages the
 * tenant's API keys, commands devices (ring, lock, wipe, lost mode, alarm) and serves app updates.
 * That server cannot be had here. This one runs on a loopback port (JDK com.sun.net.httpserver +
 * Moshi), keeps everything in memory and computes every answer from what it was sent. Tests and
 * the start launcher drive the device side and read back what the app reported through the
 * control calls below.
 */
package com.zentato.poueni.stubs.backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zentato.poueni.api.WireLocateCommand
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** One accepted contribution as the stand-in keeps it. */
class StoredContribution(
    val id: Long,
    val deviceId: String,
    val ts: String,
    var lat: Double,
    var lng: Double,
    /** GPS accuracy; 0 for a pinned entry, which carries none. */
    val accuracyM: Double,
    val heldOut: Boolean,
    val sessionId: String?,
    /** True when the position came from `pinned` rather than `gps`. */
    val pinned: Boolean,
    /** The entry's `scan` object as sent (`ts`, `wifi`, `cell`). */
    val scan: Map<*, *>,
) {
    /** Set once the position was moved through PATCH. */
    var corrected: Boolean = false
}

/**
 * The backend stand-in for one tenant whose first API key is [apiKey]. Serves the app's API under
 * `/v1/` (every call needs a valid key in the `X-API-Key` header, else 401) and the update files
 * under `/update/` (no key).
 */
class BackendStandIn(apiKey: String, private val tenantName: String = "Stand-in tenant") {
    private val moshi = Moshi.Builder().build()
    private val json = moshi.adapter(Any::class.java)
    private val commandAdapter = moshi.adapter(WireLocateCommand::class.java)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:PORT/" once started. */
    @Volatile var baseUrl: String = ""
        private set

    /** The key that works now; null after revoke. */
    @Volatile var currentApiKey: String? = apiKey
        private set

    /** The key a rotation replaced; it keeps working until revoke-previous. */
    @Volatile var previousApiKey: String? = null
        private set

    private val rows = mutableListOf<StoredContribution>()
    private var nextId = 1L
    private val commands = mutableMapOf<String, WireLocateCommand>()
    private val presence = mutableListOf<Map<*, *>>()
    private val events = mutableListOf<Map<*, *>>()
    private val sims = mutableListOf<Map<*, *>>()
    private val log = mutableListOf<String>()
    private val faults = linkedMapOf<String, Int>()
    private var updateCode = 1
    private var updateName = "1.0"
    private var updateNotes: String? = null

    /** Listens on 127.0.0.1:[port] (0 = any free port) and returns the port bound. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = pool
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** What `GET /v1/devices/{deviceId}/locate-command` answers from now on. */
    @Synchronized fun setLocateCommand(deviceId: String, command: WireLocateCommand) {
        commands[deviceId] = command
    }

    /** The version the update manifest offers; its APK is served at the manifest's apkUrl. */
    @Synchronized fun setUpdate(versionCode: Int, versionName: String = "1.$versionCode", notes: String? = null) {
        updateCode = versionCode
        updateName = versionName
        updateNotes = notes
    }

    /** Every request whose path starts with [pathPrefix] answers [status] until [clearFaults]. */
    @Synchronized fun failWith(pathPrefix: String, status: Int) {
        faults[pathPrefix] = status
    }

    @Synchronized fun clearFaults() = faults.clear()

    @Synchronized fun contributions(): List<StoredContribution> = rows.toList()

    /** Bodies of `POST /v1/presence`, oldest first (numbers as Double, absent nulls left out). */
    @Synchronized fun presenceReports(): List<Map<*, *>> = presence.toList()

    /** Bodies of `POST /v1/device-events`, oldest first. */
    @Synchronized fun deviceEvents(): List<Map<*, *>> = events.toList()

    /** Bodies of `POST /v1/sim-change`, oldest first. */
    @Synchronized fun simChanges(): List<Map<*, *>> = sims.toList()

    /** "METHOD /path" of every request received, oldest first. */
    @Synchronized fun requests(): List<String> = log.toList()

    private class Reply(val status: Int, val body: ByteArray, val type: String = JSON_TYPE)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) null else runCatching { json.fromJson(text) as? Map<*, *> }.getOrNull()
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                    URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }
            synchronized(this) {
                log += "${ex.requestMethod} ${ex.requestURI.path}"
                route(ex.requestMethod, ex.requestURI.path, query, ex.requestHeaders.getFirst(API_KEY_HEADER), body)
            }
        } catch (e: Exception) {
            fail(500, "${e.javaClass.simpleName}: ${e.message}")
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, key: String?, body: Map<*, *>?): Reply {
        faults.entries.firstOrNull { path.startsWith(it.key) }?.let { return fail(it.value, "fault set for ${it.key}") }
        if (path.startsWith("/update/")) return update(method, path)
        if (key == null || key != currentApiKey && key != previousApiKey) return fail(401, "invalid or revoked API key")
        val patch = Regex("/v1/contributions/(\\d+)/position").matchEntire(path)
        val command = Regex("/v1/devices/([^/]+)/locate-command").matchEntire(path)
        return when {
            method == "POST" && path == "/v1/contributions" -> submit(body)
            method == "GET" && path == "/v1/contributions" -> page(newestFirst(), q, ::rowItem)
            method == "GET" && path == "/v1/contributions/held-out" -> page(
                newestFirst().filter { it.heldOut && (q["sessionId"] == null || it.sessionId == q["sessionId"]) }, q,
            ) { mapOf("id" to it.id, "gpsLat" to it.lat, "gpsLng" to it.lng, "scan" to it.scan, "sessionId" to it.sessionId) }
            method == "PATCH" && patch != null -> correct(patch.groupValues[1].toLong(), body)
            method == "POST" && path == "/v1/locate" -> locate(body)
            method == "GET" && path == "/v1/replay-eval" -> page(newestFirst(), q, ::evalRow)
            method == "GET" && path == "/v1/whoami" -> ok(mapOf("tenantId" to TENANT_ID, "tenantName" to tenantName))
            method == "POST" && path == "/v1/api-keys/rotate" -> {
                previousApiKey = currentApiKey
                currentApiKey = "pk_" + UUID.randomUUID().toString().replace("-", "")
                val until = Instant.now().plus(1, ChronoUnit.DAYS).toString()
                ok(mapOf("apiKey" to currentApiKey, "previousKeyValidUntilUtc" to until))
            }
            method == "POST" && path == "/v1/api-keys/revoke-previous" -> {
                val had = previousApiKey != null
                previousApiKey = null
                ok(mapOf("ok" to true, "detail" to if (had) "Previous key revoked." else "There was no previous key to revoke."))
            }
            method == "POST" && path == "/v1/api-keys/revoke" -> {
                if (key == currentApiKey) currentApiKey = null else previousApiKey = null
                ok(mapOf("ok" to true, "detail" to "Key revoked."))
            }
            method == "GET" && command != null -> {
                val c = commands[command.groupValues[1]] ?: WireLocateCommand(active = false)
                val expired = c.expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }?.isBefore(Instant.now()) == true
                Reply(200, commandAdapter.toJson(if (expired) c.copy(active = false) else c).toByteArray())
            }
            method == "POST" && path == "/v1/presence" -> record(presence, body, "deviceId")
            method == "POST" && path == "/v1/device-events" -> record(events, body, "deviceId", "kind")
            method == "POST" && path == "/v1/sim-change" -> record(sims, body, "deviceId", "simState")
            else -> fail(404, "no such endpoint: $method $path")
        }
    }

    /** Stores each entry that has a scan and a position (`pinned`, else `gps`); counts the rest. */
    private fun submit(body: Map<*, *>?): Reply {
        val deviceId = body.str("deviceId") ?: return fail(400, "deviceId is required")
        val entries = body?.get("contributions") as? List<*> ?: return fail(400, "contributions is required")
        val reasons = linkedMapOf<String, Int>()
        var accepted = 0
        for (entry in entries) {
            val scan = entry.obj("scan")
            val gps = entry.obj("gps")
            val pos = entry.obj("pinned") ?: gps
            val lat = pos.num("lat")
            val lng = pos.num("lng")
            if (scan == null || lat == null || lng == null) {
                reasons.merge(if (scan == null) "no_scan" else "no_position", 1, Int::plus)
                continue
            }
            val ts = entry.str("ts") ?: scan.str("ts") ?: Instant.now().toString()
            rows += StoredContribution(
                nextId++, deviceId, ts, lat, lng, if (pos === gps) gps.num("accuracyM") ?: 0.0 else 0.0,
                (entry as? Map<*, *>)?.get("heldOut") == true, entry.str("sessionId"),
                pos !== gps, scan,
            )
            accepted++
        }
        return ok(
            mapOf(
                "accepted" to accepted, "rejected" to reasons.values.sum(),
                "rejectedReasons" to reasons, "queuedForIndexing" to (accepted > 0),
            ),
        )
    }

    private fun correct(id: Long, body: Map<*, *>?): Reply {
        val lat = body.num("lat")
        val lng = body.num("lng")
        if (lat == null || lng == null) return fail(400, "lat and lng are required")
        val row = rows.firstOrNull { it.id == id } ?: return fail(404, "no contribution $id")
        row.lat = lat
        row.lng = lng
        row.corrected = true
        return ok(rowItem(row))
    }

    /** Nearest stored training (not held-out) fingerprints; 404 when none shares an AP or cell. */
    private fun locate(body: Map<*, *>?): Reply {
        val started = System.nanoTime()
        val scan = body.obj("scan") ?: return fail(400, "scan is required")
        val e = estimate(features(scan), rows.filter { !it.heldOut })
            ?: return fail(404, "no stored fingerprint shares an access point or cell with this scan")
        return ok(
            mapOf(
                "lat" to e.lat, "lng" to e.lng, "accuracyM" to e.accuracyM, "confidence" to e.confidence,
                "modelVersion" to MODEL_VERSION, "matchedNeighbours" to e.neighbours,
                "latencyMs" to ((System.nanoTime() - started) / 1_000_000).toInt(),
            ),
        )
    }

    /** The locate estimate for a stored point with that point left out, and its error. */
    private fun evalRow(r: StoredContribution): Map<String, Any?> {
        val e = estimate(features(r.scan), rows.filter { !it.heldOut && it.id != r.id })
        return mapOf(
            "id" to r.id, "ts" to r.ts, "lat" to r.lat, "lng" to r.lng, "heldOut" to r.heldOut,
            "predictedLat" to e?.lat, "predictedLng" to e?.lng, "accuracyM" to e?.accuracyM,
            "errorM" to e?.let { haversineM(it.lat, it.lng, r.lat, r.lng) },
            "matchedNeighbours" to (e?.neighbours ?: 0), "status" to if (e == null) "no_neighbours" else "ok",
        )
    }

    private fun rowItem(r: StoredContribution): Map<String, Any?> = mapOf(
        "id" to r.id, "ts" to r.ts, "lat" to r.lat, "lng" to r.lng, "accuracyM" to r.accuracyM,
        "heldOut" to r.heldOut, "corrected" to r.corrected,
    )

    private fun record(into: MutableList<Map<*, *>>, body: Map<*, *>?, vararg required: String): Reply {
        val missing = required.filter { body.str(it) == null }
        if (body == null || missing.isNotEmpty()) return fail(400, "required: ${required.joinToString()}")
        into += body
        return ok(mapOf("ok" to true, "received" to into.size))
    }

    private fun update(method: String, path: String): Reply = when {
        method != "GET" -> fail(405, "GET only")
        path == "/update/manifest.json" -> ok(
            mapOf(
                "versionCode" to updateCode, "versionName" to updateName,
                "apkUrl" to "${baseUrl}update/poueni-$updateCode.apk", "notes" to updateNotes,
            ),
        )
        path == "/update/poueni-$updateCode.apk" -> Reply(200, apkBytes(), APK_TYPE)
        else -> fail(404, "no such file: $path")
    }

    /** A zip (an APK's container) naming the version it stands for; no installer runs it here. */
    private fun apkBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("assets/stand-in-version.properties"))
            zip.write("versionCode=$updateCode\nversionName=$updateName\n".toByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    private fun newestFirst(): List<StoredContribution> = rows.sortedWith(
        compareByDescending<StoredContribution> { runCatching { Instant.parse(it.ts) }.getOrDefault(Instant.EPOCH) }
            .thenByDescending { it.id },
    )

    private fun <T> page(all: List<T>, q: Map<String, String>, item: (T) -> Any?): Reply {
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(0, MAX_LIMIT) ?: DEFAULT_LIMIT
        val items = all.drop(offset).take(limit).map(item)
        return ok(mapOf("total" to all.size, "returned" to items.size, "offset" to offset, "items" to items))
    }

    private fun ok(value: Any?) = Reply(200, json.toJson(value).toByteArray())

    private fun fail(status: Int, detail: String) = Reply(status, json.toJson(mapOf("detail" to detail)).toByteArray())

    private class Estimate(val lat: Double, val lng: Double, val accuracyM: Double, val confidence: Double, val neighbours: Int)

    /**
     * k-nearest fingerprints: a candidate must share at least one access point or cell with the
     * query; the [K] closest by [distance] are averaged, weighted by 1 / (1 + distance).
     */
    private fun estimate(query: Map<String, Double>, candidates: List<StoredContribution>): Estimate? {
        val near = candidates.mapNotNull { r -> distance(query, features(r.scan))?.let { r to it } }
            .sortedBy { it.second }.take(K)
        if (near.isEmpty()) return null
        val weights = near.map { 1.0 / (1.0 + it.second) }
        val lat = near.indices.sumOf { near[it].first.lat * weights[it] } / weights.sum()
        val lng = near.indices.sumOf { near[it].first.lng * weights[it] } / weights.sum()
        val spread = near.map { haversineM(lat, lng, it.first.lat, it.first.lng) }.average()
        val meanDistance = near.map { it.second }.average()
        return Estimate(
            lat, lng, max(MIN_ACCURACY_M, spread),
            (1.0 - meanDistance / MISSING_PENALTY_DB).coerceIn(0.0, 1.0), near.size,
        )
    }

    /** Signal per feature: "w:<bssid>" → RSSI, "c:<mcc>-<mnc>-<lac>-<cid>" → RSRP. */
    private fun features(scan: Map<*, *>): Map<String, Double> {
        val f = HashMap<String, Double>()
        for (w in scan.list("wifi")) {
            val bssid = w.str("bssid") ?: continue
            f["w:" + bssid.lowercase()] = w.num("rssi") ?: continue
        }
        for (c in scan.list("cell")) {
            f["c:" + listOf("mcc", "mnc", "lac", "cid").joinToString("-") { c.num(it)?.toLong().toString() }] =
                c.num("rsrp") ?: NO_SIGNAL_DB
        }
        return f
    }

    /** Mean absolute signal difference over the union, a feature seen on one side only costing
     *  [MISSING_PENALTY_DB]; null when nothing is shared. */
    private fun distance(a: Map<String, Double>, b: Map<String, Double>): Double? {
        val shared = a.keys.filter { it in b }
        if (shared.isEmpty()) return null
        val union = a.size + b.size - shared.size
        return (shared.sumOf { abs(a.getValue(it) - b.getValue(it)) } + MISSING_PENALTY_DB * (union - shared.size)) / union
    }

    private companion object {
        /** Same header the app's ApiClientFactory sends. */
        const val API_KEY_HEADER = "X-API-Key"
        const val JSON_TYPE = "application/json; charset=utf-8"
        const val APK_TYPE = "application/vnd.android.package-archive"
        const val TENANT_ID = "stand-in-tenant"
        const val MODEL_VERSION = "stand-in-knn-3"
        const val K = 3
        const val MISSING_PENALTY_DB = 30.0
        const val NO_SIGNAL_DB = -120.0
        const val MIN_ACCURACY_M = 5.0
        const val DEFAULT_LIMIT = 100
        const val MAX_LIMIT = 1000
        const val EARTH_RADIUS_M = 6_371_000.0

        fun haversineM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            return 2 * EARTH_RADIUS_M * asin(sqrt(a.coerceIn(0.0, 1.0)))
        }
    }
}

private fun Any?.obj(key: String): Map<*, *>? = (this as? Map<*, *>)?.get(key) as? Map<*, *>

private fun Any?.num(key: String): Double? = ((this as? Map<*, *>)?.get(key) as? Number)?.toDouble()

private fun Any?.str(key: String): String? = (this as? Map<*, *>)?.get(key) as? String

private fun Any?.list(key: String): List<*> = ((this as? Map<*, *>)?.get(key) as? List<*>).orEmpty()
