package com.zentato.poueni.presence

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log

import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.WireSimChangeRequest

/**
 * Detects SIM changes and produces a [WireSimChangeRequest] when the SIM the phone is now
 * running on differs from the last-seen one. We read [TelephonyManager.getSimState] plus
 * `simOperator` / `simOperatorName`, and compare (simOperator, simOperatorName, simState)
 * triples between calls.
 *
 * Strings are stored as a single composite identity key in [ApiKeyStore.getLastSimIdentity]:
 * `"<simOperator>|<simOperatorName>|<state>"`.
 */
class SimMonitor(private val appContext: Context, private val store: ApiKeyStore) {

    /**
     * Compare current SIM state against the last-seen one in [ApiKeyStore]. If different,
     * persist the new state and build a [WireSimChangeRequest] for the caller to send.
     * Returns `null` when no change OR no baseline yet (first run for this install).
     */
    fun detectChange(): WireSimChangeRequest? {
        val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return null

        val stateInt = runCatching { tm.simState }.getOrNull()
        val currentState = when (stateInt) {
            // Only READY and ABSENT count; PIN-locked, not-ready and other transitional states
            // return null so they never register as a change.
            TelephonyManager.SIM_STATE_READY -> STATE_PRESENT
            TelephonyManager.SIM_STATE_ABSENT -> STATE_ABSENT
            else -> return null // unknown / unsupported state — don't fire on noise
        }
        val operator = if (currentState == STATE_PRESENT) {
            runCatching { tm.simOperator }.getOrNull().orEmpty()
        } else {
            ""
        }
        // Heuristic: if state=READY but operator is empty, the read gave nothing usable —
        // bail rather than firing on noise.
        if (currentState == STATE_PRESENT && operator.isBlank()) return null
        val operatorName = if (currentState == STATE_PRESENT) {
            runCatching { tm.simOperatorName }.getOrNull().orEmpty()
        } else {
            ""
        }

        // For example a present SIM with operator "12345" and name "Net" gives
        // "12345|Net|present"; an absent SIM gives "||absent".
        val identity = "$operator|$operatorName|$currentState"
        val previous = store.lastSimIdentity
        if (previous == null) {
            // First run for this install — just record the baseline, don't alarm.
            store.lastSimIdentity = identity
            return null
        }
        // An unchanged identity returns before writing, so the store is only updated on a real
        // change.
        if (previous == identity) return null
        // The new identity is saved before returning, so the same change is reported once even if
        // the caller's send fails.
        store.lastSimIdentity = identity

        Log.w(TAG, "SIM change detected: '$previous' -> '$identity'")
        return WireSimChangeRequest(
            deviceId = store.deviceId,
            previousOperator = displayOf(previous),
            currentOperator = operator.takeIf { it.isNotBlank() },
            currentOperatorName = operatorName.takeIf { it.isNotBlank() },
            simState = currentState,
        )
    }

    /**
     * Builds a human-readable description of a stored identity: "no SIM" when absent,
     * otherwise "name (operator)", the bare operator, or null when neither is known.
     */
    private fun displayOf(identity: String): String? {
        // An identity missing fields yields empty parts, so a malformed stored value falls through
        // to null rather than throwing.
        val parts = identity.split('|')
        val operator = parts.getOrNull(0).orEmpty()
        val name = parts.getOrNull(1).orEmpty()
        val state = parts.getOrNull(2).orEmpty()
        if (state == STATE_ABSENT) return "no SIM"
        return when {
            // For "12345|Net|present" this returns "Net (12345)".
            name.isNotBlank() -> "$name ($operator)"
            operator.isNotBlank() -> operator
            else -> null
        }
    }

    companion object {
        private const val TAG = "SimMonitor"
        private const val STATE_PRESENT = "present"
        private const val STATE_ABSENT = "absent"
    }
}
