/*
 * Builds the settings screen and the API key check behind it. SettingsScreen copies each stored
 * setting from an ApiKeyStore into remembered Compose state, probes the connection once, and
 * passes the state holders (not their values) to SettingsScreenContent so that the content can
 * write edits back. verifyAndSaveKey sends whoami through a client built from the edited key and
 * base URL. It maps the reply through decideKeyCheck to Valid or Invalid, writes both values to
 * the store only on Valid, and returns the outcome's message.
 */
package com.zentato.poueni.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.presence.LockController
import java.util.concurrent.CancellationException

private const val HTTP_UNAUTHORIZED = 401
/**
 * Inclusive range, so 200 and 299 both count as verified, while 300 or 302 fall through to the
 * generic "Server returned" message.
 */
private val HTTP_OK_RANGE = 200..299

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val store = remember { ApiKeyStore(context) }
    // orEmpty turns a missing stored value into "", so the text fields always get a non-null
    // string.
    val apiKey = remember { mutableStateOf(store.getApiKey().orEmpty()) }
    val baseUrl = remember { mutableStateOf(store.getBaseUrl().orEmpty()) }
    val heldOutMode = remember { mutableStateOf(store.getHeldOutMode()) }
    val inferenceMode = remember { mutableStateOf(store.getInferenceMode()) }
    val liveLocationMode = remember { mutableStateOf(store.getLiveLocationMode()) }
    val autoSyncMode = remember { mutableStateOf(store.getAutoSyncMode()) }
    // Kept as text so the field can hold partial or invalid input while the user edits it; the
    // stored number is only its starting value.
    val presenceInterval = remember { mutableStateOf(store.getPresenceIntervalSeconds().toString()) }
    val keyRevealed = remember { mutableStateOf(false) }
    // A plain remembered value, not mutable state, so a change in the store while the screen is
    // open is not shown.
    val deviceId = remember { store.getDeviceId() }
    val busy = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }

    // The starting value only; the launcher callback below refreshes it after the user returns
    // from the system screen.
    val adminActive = remember { mutableStateOf(LockController.isAdminActive(context)) }
    // Re-reads the device-admin state whenever a launched system settings screen returns.
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { adminActive.value = LockController.isAdminActive(context) }

    // Connection status, probed once when the screen is first composed.
    val connection = remember { mutableStateOf<ConnectionState>(ConnectionState.Checking) }
    val verifying = remember { mutableStateOf(false) }
    val theftProtectionOn = remember { mutableStateOf(store.getTheftProtectionEnabled()) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The cast throws if the hosting context is not a FragmentActivity, so this screen can only
    // live inside one.
    val fragmentActivity = context as FragmentActivity // BiometricPrompt needs a FragmentActivity; MainActivity is one.
    LaunchedEffect(Unit) { connection.value = probeConnection(store) }

    // SettingsScreenContent returns a function that is applied to the Scaffold's padding, so the
    // content is laid out below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { SettingsBackButtonContent(onBack).Content() },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        SettingsScreenContent(
            scope = scope,
            snackbar = snackbar,
            store = store,
            activity = fragmentActivity,
            clipboard = clipboard,
            apiKey = apiKey,
            apiKeyVisible = keyRevealed,
            baseUrl = baseUrl,
            deviceId = deviceId,
            theftProtection = theftProtectionOn,
            presenceInterval = presenceInterval,
            lockAdminActive = adminActive,
            autoSyncMode = autoSyncMode,
            inferenceMode = inferenceMode,
            liveLocationMode = liveLocationMode,
            heldOutMode = heldOutMode,
            context = context,
            enableAdminLauncher = settingsLauncher,
            connection = connection,
            savingKey = verifying,
            keyActionBusy = busy,
            syncing = syncing,
        )(padding)
    }
}

/**
 * Both cases carry a ready-to-show message; verifyAndSaveKey uses the case only to decide whether
 * anything is persisted.
 */
sealed class KeyCheckOutcome {
    data class Valid(val message: String) : KeyCheckOutcome()
    data class Invalid(val message: String) : KeyCheckOutcome()
}

// Maps a key check to an outcome: 2xx verified, 401 rejected, anything else retry later.
internal fun decideKeyCheck(threw: Boolean, httpCode: Int, tenantName: String?): KeyCheckOutcome {
    // Checked first, so httpCode and tenantName are ignored on failure; callers pass 0 and null in
    // that case.
    if (threw) {
        return KeyCheckOutcome.Invalid("Couldn't reach the server — check the Base URL and your connection. Nothing saved.")
    }
    if (httpCode in HTTP_OK_RANGE) {
        // A null or blank tenant name gives the plain text, so a 200 with body tenantName ""
        // yields "Saved — key verified."
        return KeyCheckOutcome.Valid(
            if (!tenantName.isNullOrBlank()) "Saved — key verified for \"$tenantName\"." else "Saved — key verified.",
        )
    }
    if (httpCode == HTTP_UNAUTHORIZED) {
        return KeyCheckOutcome.Invalid("That API key was rejected (401). Double-check it, or rotate a fresh one in the dashboard. Nothing saved.")
    }
    // Any other code lands here, for example 500 gives "Server returned 500 — try again in a
    // minute. Nothing saved."
    return KeyCheckOutcome.Invalid("Server returned $httpCode — try again in a minute. Nothing saved.")
}

internal suspend fun verifyAndSaveKey(store: ApiKeyStore, apiKey: String, baseUrl: String): String {
    // Scratch client from the edited base URL and key, not the saved ones.
    val url = baseUrl.trim()
    val key = apiKey.trim()
    // Built before the try, so an exception from buildWith reaches the caller instead of becoming
    // an unreachable-server message.
    val api = ApiClientFactory.buildWith(url, key)
    val outcome =
        try {
            // An error status comes back as a response rather than an exception, and body() may be
            // null, which the safe call turns into a null tenant.
            val response = api.whoami()
            decideKeyCheck(threw = false, httpCode = response.code(), tenantName = response.body()?.tenantName)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            decideKeyCheck(threw = true, httpCode = 0, tenantName = null) // offline / DNS
        }
    // Persist only a validated key (Valid). Invalid/unreachable saves nothing.
    when (outcome) {
        is KeyCheckOutcome.Valid -> {
            // A blank value is stored as null rather than an empty string, and the trimmed strings
            // the check used are the ones saved.
            store.setApiKey(key.takeIf { it.isNotBlank() })
            // Both values are saved together, so the stored key always matches the base URL it was
            // checked against.
            store.setBaseUrl(url.takeIf { it.isNotBlank() })
        }
        is KeyCheckOutcome.Invalid -> Unit
    }
    // Both branches return the message alone, so the caller sees only text and must not treat it
    // as proof that anything was saved.
    return when (outcome) {
        is KeyCheckOutcome.Valid -> outcome.message
        is KeyCheckOutcome.Invalid -> outcome.message
    }
}

@Composable
internal fun ReadOnlyField(label: String, value: String) {
    // Disabled, read-only and with a no-op change handler, so the shown value changes only when
    // the caller passes a new one.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        enabled = false,
        readOnly = true,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

// Hint line for a revoke/rotate outcome.
internal fun actionMessage(result: ApiKeyActionResult): String =
    when (result) {
        is ApiKeyActionResult.Ok -> result.message
        is ApiKeyActionResult.Failed -> result.message
    }
