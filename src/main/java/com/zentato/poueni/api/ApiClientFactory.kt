package com.zentato.poueni.api

import com.squareup.moshi.Moshi
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds [PoueniApi] clients: Retrofit with Moshi conversion over OkHttp, sending the API key in
 * the [API_KEY_HEADER] header of every request.
 *
 * The wire classes carry `@JsonClass(generateAdapter = true)`, so Moshi finds each hand-written
 * `<Class>JsonAdapter` by that name on its own; a plain [Moshi] serves them all. One OkHttp client
 * is shared so every built client reuses its connection pool and threads.
 */
internal object ApiClientFactory {
    const val API_KEY_HEADER = "X-API-Key"

    private val moshi = Moshi.Builder().build()
    private val http = OkHttpClient()

    /** A client for the stored key and base URL, or null when no key is stored. */
    fun build(store: ApiKeyStore): PoueniApi? {
        // A key or URL of only spaces counts as absent and gives no client, rather than a client
        // that fails on every call.
        val apiKey = store.getApiKey()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val baseUrl = store.getBaseUrl()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return buildWith(baseUrl, apiKey)
    }

    /**
     * A client for values not (yet) saved. A base URL that cannot be parsed, or a key that cannot
     * go in a header, still yields a client, whose calls then fail with an [IOException] like an
     * unreachable server.
     */
    fun buildWith(baseUrl: String, apiKey: String): PoueniApi {
        val url = (if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/").toHttpUrlOrNull()
        // newBuilder() keeps the shared pool and threads. The key is fixed here at build time, so
        // each built client always sends the key it was built with.
        val client = http.newBuilder().addInterceptor { chain ->
            // OkHttp rejects a header value outside printable ASCII by crashing its thread.
            if (url == null || apiKey.any { it !in ' '..'~' }) throw IOException("Invalid base URL or API key")
            chain.proceed(chain.request().newBuilder().header(API_KEY_HEADER, apiKey).build())
        }.build()
        return Retrofit.Builder()
            .baseUrl(url ?: INVALID_URL_PLACEHOLDER.toHttpUrl())
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(PoueniApi::class.java)
    }

    /** Never contacted: the interceptor fails every call before it leaves. */
    private const val INVALID_URL_PLACEHOLDER = "http://localhost/"
}
