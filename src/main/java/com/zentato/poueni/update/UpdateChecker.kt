package com.zentato.poueni.update

import android.util.Log
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the [VersionManifest] at `update/manifest.json` under [baseUrl] (the app's base-URL
 * setting) and reports [UpdateStatus.Available] when it offers a higher versionCode than
 * [currentVersionCode]. A missing base URL, an HTTP or network failure, or a manifest that cannot
 * be read all give [UpdateStatus.None].
 */
class UpdateChecker(private val currentVersionCode: Int, private val baseUrl: String?) {

    private val http = OkHttpClient()
    private val adapter = Moshi.Builder().build().adapter(VersionManifest::class.java)

    suspend fun check(): UpdateStatus = withContext(Dispatchers.IO) {
        val base = baseUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return@withContext UpdateStatus.None
        val url = ((if (base.endsWith("/")) base else "$base/") + MANIFEST_PATH).toHttpUrlOrNull()
            ?: return@withContext UpdateStatus.None
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    Log.w(TAG, "update manifest: HTTP ${response.code}")
                    return@withContext UpdateStatus.None
                }
                val manifest = adapter.fromJson(body.source())
                if (manifest != null && manifest.versionCode > currentVersionCode) {
                    UpdateStatus.Available(manifest)
                } else {
                    UpdateStatus.None
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "update manifest: ${e.javaClass.simpleName} ${e.message}")
            UpdateStatus.None
        } catch (e: JsonDataException) {
            Log.w(TAG, "update manifest: ${e.message}")
            UpdateStatus.None
        }
    }

    companion object {
        private const val MANIFEST_PATH = "update/manifest.json"
        private const val TAG = "UpdateChecker"
    }
}
