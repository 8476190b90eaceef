package com.zentato.poueni.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore

import java.util.concurrent.CancellationException

private val CONNECTED_COLOR = Color(0xFF34C759)

private val ERROR_COLOR = Color(0xFFE5534B)

private val NEUTRAL_COLOR = Color(0xFF9AA6B4)

/**
 * Pure: build the [ConnectionState] for a probe result. A failed call is
 * [ConnectionState.Unreachable]; a 2xx is [ConnectionState.Connected], a 401 is
 * [ConnectionState.Rejected], and any other code is a [ConnectionState.ServerError] carrying the
 * HTTP code.
 */
internal fun describeConnection(threw: Boolean, httpCode: Int, tenantName: String?): ConnectionState = when {
    // A thrown call wins over any code: the catch path passes 0, which would otherwise fall
    // through to ServerError(0).
    threw -> ConnectionState.Unreachable
    // Any 2xx counts, so 204 with no body still connects; tenantName is then null and the headline
    // drops the name.
    httpCode in CONN_OK_RANGE -> ConnectionState.Connected(tenantName)
    // Only 401 means a bad key; 403 and every other non-2xx code, including 3xx, become
    // ServerError.
    httpCode == CONN_UNAUTHORIZED -> ConnectionState.Rejected
    else -> ConnectionState.ServerError(httpCode)
}

/**
 * Live probe: builds the client via [ApiClientFactory.build] and calls whoami, reading the HTTP
 * code straight off the raw response. No client (no key) yields [ConnectionState.NoKey].
 */
internal suspend fun probeConnection(store: ApiKeyStore): ConnectionState {
    // A null client means no stored key, so no request is made.
    val api = ApiClientFactory.build(store) ?: return ConnectionState.NoKey
    return try {
        val response = api.whoami()
        // The code is read off the raw response, so non-2xx replies return normally here instead
        // of throwing.
        describeConnection(threw = false, httpCode = response.code(), tenantName = response.body()?.tenantName)
    } catch (e: CancellationException) {
        // Cancellation is not a connectivity failure; rethrow so the coroutine cancels normally.
        throw e
    } catch (_: Throwable) {
        // Any other failure, from network errors to a body that can't be parsed, is reported as
        // Unreachable rather than crashing the settings screen.
        describeConnection(threw = true, httpCode = 0, tenantName = null)
    }
}

/**
 * The status card: a coloured dot, a headline, a plain-language detail line, and a Re-check
 * button (hidden while a probe is in flight).
 */
@Composable
internal fun ConnectionStatusCard(state: ConnectionState, onRecheck: () -> Unit) {
    val copy = statusCopy(state)
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight lets the text column take the leftover width, keeping the Re-check button at
            // the far right.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Surface(modifier = Modifier.size(12.dp), shape = CircleShape, color = copy.dot) {}
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(copy.title, style = MaterialTheme.typography.titleSmall)
                    Text(copy.detail, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // While Checking the button is hidden, so a second probe can't be started from this
            // card during one in flight.
            if (state !is ConnectionState.Checking) {
                TextButton(onClick = onRecheck) { Text("Re-check") }
            }
        }
    }
}

/**
 * Exhaustive over ConnectionState, so adding a state fails to compile until it gets copy here.
 */
private fun statusCopy(state: ConnectionState): StatusCopy = when (state) {
    is ConnectionState.Checking -> StatusCopy(NEUTRAL_COLOR, "Checking connection…", "Testing your key against the server.")
    is ConnectionState.NoKey -> StatusCopy(NEUTRAL_COLOR, "Not connected", "Paste your API key below and tap Save & test key.")
    is ConnectionState.Connected -> StatusCopy(
        CONNECTED_COLOR,
        if (state.tenantName.isNullOrBlank()) "Connected ✓" else "Connected ✓ · ${state.tenantName}",
        "Your key works — this device can submit scans and locate."
    )
    is ConnectionState.Rejected -> StatusCopy(
        ERROR_COLOR,
        "Key rejected",
        "The server returned 401. Paste a current key, or rotate one in the dashboard."
    )
    is ConnectionState.Unreachable -> StatusCopy(ERROR_COLOR, "Can't reach the server", "Check the Base URL and your connection, then Re-check.")
    is ConnectionState.ServerError -> StatusCopy(ERROR_COLOR, "Server error (${state.code})", "The key may be fine — try again in a minute.")
}

private const val CONN_UNAUTHORIZED = 401

private val CONN_OK_RANGE = 200..299
