package com.zentato.poueni.ui.settings

import android.util.Log
import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore
import java.util.concurrent.CancellationException

private const val TAG = "ApiKeyActions"

/** HTTP 401 — a rejected key on a self-service call, as opposed to a server hiccup. */
private const val KEY_ACTION_UNAUTHORIZED = 401

/** The 2xx band a self-service key call treats as success. */
private val KEY_ACTION_OK_RANGE = 200..299

/**
 * Maps the outcome of a self-service key call to a user-facing result: a transport
 * failure, a 2xx per [action], a 401, or any other status code.
 */
internal fun describeKeyAction(action: KeyAction, threw: Boolean, httpCode: Int, body: KeyActionBody?): ApiKeyActionResult {
    // Transport failure wins over any code; callers pass httpCode 0 with threw = true.
    if (threw) {
        return ApiKeyActionResult.Failed("Couldn't reach the server \u2014 check your connection and try again.")
    }
    // Any 2xx counts as success, so 204 with no body still yields Ok, and for Generate newKey is
    // then null.
    if (httpCode in KEY_ACTION_OK_RANGE) {
        return when (action) {
            KeyAction.Generate -> ApiKeyActionResult.Ok(
                "New key generated and saved on this device. The old key keeps working for 24 hours.",
                body?.newKey,
            )
            KeyAction.RevokePrevious -> ApiKeyActionResult.Ok(
                body?.detail?.takeIf { !it.isBlank() } ?: "Previous key revoked.",
            )
            KeyAction.RevokeCurrent -> ApiKeyActionResult.Ok(
                "This device's key was revoked. Generate a new one in the dashboard, then paste it here to reconnect.",
            )
        }
    }
    // Only 401 is singled out; 403 and every other non-2xx code fall through to the generic server
    // message.
    if (httpCode == KEY_ACTION_UNAUTHORIZED) {
        return ApiKeyActionResult.Failed("Your current key was rejected (401). Paste a valid key first.")
    }
    return ApiKeyActionResult.Failed("Server returned $httpCode \u2014 try again in a minute.")
}

/**
 * Rotate this key. On success the fresh key is persisted right away, so the user
 * pastes nothing. Returns [ApiKeyActionResult.Failed] (message for a snackbar) on a
 * rejected or unreachable key, and leaves the stored key untouched.
 */
suspend fun generateNewKey(store: ApiKeyStore): ApiKeyActionResult {
    val api = ApiClientFactory.build(store)
        ?: return ApiKeyActionResult.Failed("Add a valid key first, then you can generate a fresh one.")
    // The whole call, including reading code and body, sits inside the try so any failure becomes
    // a Failed result.
    val result = try {
        val response = api.rotateApiKey()
        describeKeyAction(
            KeyAction.Generate, threw = false,
            httpCode = response.code(), body = KeyActionBody(response.body()?.apiKey, null),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the Throwable catch so a cancelled coroutine stops
        // instead of showing an error.
        throw e
    } catch (e: Throwable) {
        Log.w(TAG, "generate key error: ${e.javaClass.simpleName} ${e.message}")
        describeKeyAction(KeyAction.Generate, threw = true, httpCode = 0, body = null)
    }
    // Persist the fresh key as soon as rotation succeeds.
    if (result is ApiKeyActionResult.Ok && result.newKey != null) store.setApiKey(result.newKey)
    return result
}

/**
 * Revoke the previous key; this device's key is untouched.
 * [ApiKeyActionResult.Failed] on 401/unreachable; the stored key is never
 * modified by this action.
 */
suspend fun revokePreviousKey(store: ApiKeyStore): ApiKeyActionResult {
    val api = ApiClientFactory.build(store)
        ?: return ApiKeyActionResult.Failed("Add a valid key first.")
    // Nothing is persisted here: the device's own key stays valid whatever the outcome.
    return try {
        val response = api.revokePreviousApiKey()
        describeKeyAction(
            KeyAction.RevokePrevious, threw = false,
            httpCode = response.code(), body = KeyActionBody(null, response.body()?.detail),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.w(TAG, "revoke previous error: ${e.javaClass.simpleName} ${e.message}")
        describeKeyAction(KeyAction.RevokePrevious, threw = true, httpCode = 0, body = null)
    }
}

/**
 * Revoke this key itself, locking this device out until a fresh key is pasted.
 * On success the stored key is cleared; on 401 or a transport error nothing changes.
 */
suspend fun revokeCurrentKey(store: ApiKeyStore): ApiKeyActionResult {
    val api = ApiClientFactory.build(store)
        ?: return ApiKeyActionResult.Failed("No key to revoke.")
    val result = try {
        val response = api.revokeApiKey()
        describeKeyAction(
            KeyAction.RevokeCurrent, threw = false,
            httpCode = response.code(), body = KeyActionBody(null, response.body()?.detail),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.w(TAG, "revoke current error: ${e.javaClass.simpleName} ${e.message}")
        describeKeyAction(KeyAction.RevokeCurrent, threw = true, httpCode = 0, body = null)
    }
    // Clear the stored key only once it has been revoked server-side.
    if (result is ApiKeyActionResult.Ok) store.setApiKey(null)
    return result
}
