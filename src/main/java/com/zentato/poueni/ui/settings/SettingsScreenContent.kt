/*
 * Builds the settings screen and holds the actions behind its buttons, switches and fields. Every
 * value the screen shows lives in a MutableState holder passed in by the caller, so writes here
 * recompose any reader of the same holder. Each action method sets its UI state synchronously
 * first, then writes to ApiKeyStore if the setting is persisted, then launches work or a snackbar
 * on the given scope. The composable invoke wraps those methods in remembered lambdas and routes
 * the destructive ones through gateDisarm together with the theft-protection holder. The busy
 * flags savingKey, keyActionBusy and syncing are raised before each coroutine starts and are
 * handed to the suspend helper that runs the work.
 */
package com.zentato.poueni.ui.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.presence.LockController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every field is either a collaborator or a state holder shared with
 * the caller. An instance can therefore be rebuilt without losing values, as long as the same
 * holders are passed in.
 */
internal class SettingsScreenContent(
    private val scope: CoroutineScope,
    private val store: ApiKeyStore,
    private val activity: FragmentActivity,
    private val enableAdminLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val deviceId: String,
    private val connection: MutableState<ConnectionState>,
    private val apiKey: MutableState<String>,
    private val apiKeyVisible: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val snackbar: SnackbarHostState,
    private val baseUrl: MutableState<String>,
    private val savingKey: MutableState<Boolean>,
    private val keyActionBusy: MutableState<Boolean>,
    private val theftProtection: MutableState<Boolean>,
    private val heldOutMode: MutableState<Boolean>,
    private val inferenceMode: MutableState<Boolean>,
    private val liveLocationMode: MutableState<Boolean>,
    private val presenceInterval: MutableState<String>,
    private val lockAdminActive: MutableState<Boolean>,
    private val autoSyncMode: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
) {
    /**
     * The status card shows Checking at once, before any network work starts. Inside the launch,
     * the two-argument call resolves to the top-level suspend refreshConnection, not to this
     * no-argument member, so there is no recursion.
     */
    fun refreshConnection() {
        connection.value = ConnectionState.Checking
        scope.launch { refreshConnection(store, connection) }
    }

    /**
     * The early return ignores a second call made before recomposition has disabled the Save
     * button. The flag is raised before launch, and saveKeyAndCheck receives the same savingKey
     * holder.
     */
    fun saveApiKey() {
        if (savingKey.value) return
        savingKey.value = true
        connection.value = ConnectionState.Checking
        scope.launch {
            saveKeyAndCheck(
                store = store,
                snackbar = snackbar,
                apiKey = apiKey,
                baseUrl = baseUrl,
                savingKey = savingKey,
                connection = connection,
            )
        }
    }

    /**
     * This method has no re-entry check of its own. The generateDeviceKey lambda in invoke tests
     * keyActionBusy before it reaches the theft-protection gate.
     */
    fun generateDeviceKey() {
        // The flag is raised here, before the coroutine starts, so the UI disables the key buttons
        // at once. generateAndProbeKey receives the same state holder.
        keyActionBusy.value = true
        connection.value = ConnectionState.Checking
        scope.launch {
            generateAndProbeKey(
                store = store,
                snackbar = snackbar,
                apiKey = apiKey,
                connection = connection,
                keyActionBusy = keyActionBusy,
            )
        }
    }

    /**
     * The connection state is left unchanged here, unlike generateDeviceKey and revokeDeviceKey.
     * Only revokePreviousAndNotify is given the apiKey-free argument set, so the current key is
     * not passed to it.
     */
    fun revokePreviousKey() {
        keyActionBusy.value = true
        scope.launch { revokePreviousAndNotify(store, snackbar, keyActionBusy) }
    }

    /**
     * Connection goes to Checking and both apiKey and connection are handed to the helper, because
     * this action concerns the key the screen is currently using.
     */
    fun revokeDeviceKey() {
        keyActionBusy.value = true
        connection.value = ConnectionState.Checking
        scope.launch {
            revokeCurrentAndNotify(
                store = store,
                snackbar = snackbar,
                apiKey = apiKey,
                connection = connection,
                keyActionBusy = keyActionBusy,
            )
        }
    }

    /**
     * The switch flips in the UI before the store write, and the snackbar is launched last. The
     * two setters after this one follow the same order.
     */
    fun setHeldOutMode(newValue: Boolean) {
        heldOutMode.value = newValue
        store.setHeldOutMode(newValue)
        scope.launch { showHoldOutSnackbar(snackbar, newValue) }
    }

    fun setInferenceMode(newValue: Boolean) {
        inferenceMode.value = newValue
        store.setInferenceMode(newValue)
        scope.launch { showInferenceSnackbar(snackbar, newValue) }
    }

    fun setLiveLocationMode(newValue: Boolean) {
        liveLocationMode.value = newValue
        store.setLiveLocationMode(newValue)
        scope.launch { showLocationSharingSnackbar(snackbar, newValue) }
    }

    /**
     * toIntOrNull returns null for blank or non-numeric text, and then the store default is saved.
     * After saving, the field is rewritten from the store's read-back value rather than kept as
     * typed. For example, "07" parses to 7, and the field then shows "7" if the store kept 7. The
     * Save button is disabled while the field is blank, so a typed "0" still parses to 0 and is
     * passed on as 0.
     */
    fun savePresenceInterval() {
        val seconds = presenceInterval.value.toIntOrNull()
        store.setPresenceIntervalSeconds(seconds ?: ApiKeyStore.DEFAULT_PRESENCE_INTERVAL_S)
        presenceInterval.value = store.getPresenceIntervalSeconds().toString()
        scope.launch { showPresenceIntervalSnackbar(snackbar, store) }
    }

    /**
     * The admin state is queried again after disabling, not set to false. The switch therefore
     * reflects what LockController reports.
     */
    fun disableAdminAndRefresh() {
        LockController.disableAdmin(context)
        lockAdminActive.value = LockController.isAdminActive(context)
        scope.launch { showRemoteLockDisabledSnackbar(snackbar) }
    }

    /**
     * Enabling is applied directly: the invoke wiring passes it through no gate, and no snackbar
     * is shown. Only turning the setting off is gated.
     */
    fun enableTheftProtection() {
        theftProtection.value = true
        store.setTheftProtectionEnabled(true)
    }

    /**
     * This method is reached from invoke only through gateDisarm. It writes both the holder and
     * the store before showing the snackbar.
     */
    fun disableTheftProtection() {
        theftProtection.value = false
        store.setTheftProtectionEnabled(false)
        scope.launch { showTheftProtectionSnackbar(snackbar) }
    }

    /**
     * The UI holder, then the store, then the snackbar, the same order as the other switch
     * setters.
     */
    fun setAutoSync(newValue: Boolean) {
        autoSyncMode.value = newValue
        store.setAutoSyncMode(newValue)
        scope.launch { showAutoSyncSnackbar(snackbar, newValue) }
    }

    fun submitTrainingData() {
        // Re-entry is ignored while a submission runs. submitTrainingData receives the same flag
        // holder.
        if (syncing.value) return
        syncing.value = true
        scope.launch { submitTrainingData(context, snackbar, syncing) }
    }

    /**
     * Declared as operator so the caller can render it as content(inner). The lambdas are
     * remembered so that child composables receive the same instances across recompositions; the
     * remember keys decide when a new lambda is built.
     */
    @Composable
    operator fun invoke(inner: PaddingValues) {
        val refreshConnection = remember(scope, store) { { refreshConnection() } }
        val onApiKeyChange =
            remember { { value: String -> apiKey.value = value.trim() } }
        val saveApiKey = remember(scope, store) { { saveApiKey() } }
        val onBaseUrlChange =
            remember { { value: String -> baseUrl.value = value.trim() } }
        val setHeldOutMode = remember(store, scope) { { newValue: Boolean -> setHeldOutMode(newValue) } }
        val setInferenceMode = remember(store, scope) { { newValue: Boolean -> setInferenceMode(newValue) } }
        val setLiveLocationMode = remember(store, scope) { { newValue: Boolean -> setLiveLocationMode(newValue) } }
        // For example, typing "1a23" keeps the digits "123" and then takes "12". The largest value
        // that can be entered is therefore 99.
        val onPresenceChange =
            remember {
                { value: String ->
                    // Keep digits only, at most two of them.
                    presenceInterval.value = value.filter { it.isDigit() }.take(2)
                }
            }
        val savePresence = remember(store, scope) { { savePresenceInterval() } }
        // Starts the system admin-enable flow through the launcher. Any handling of the result
        // belongs to the launcher's callback supplied by the caller.
        val enableAdmin =
            remember(context, enableAdminLauncher) {
                { enableAdminLauncher.launch(LockController.enableAdminIntent(context)) }
            }
        // gateDisarm receives the activity, the theft-protection holder, the scope, the snackbar
        // and a label, plus the action block. The block given to it calls disableAdminAndRefresh.
        val disableAdminAndRefresh =
            remember(activity, scope, context) {
                {
                    gateDisarm(activity, theftProtection, scope, snackbar, "Disable remote lock") {
                        disableAdminAndRefresh()
                    }
                }
            }
        val enableTheftProtection = remember(store) { { enableTheftProtection() } }
        val disableTheftProtection =
            remember(activity, scope, store) {
                {
                    gateDisarm(activity, theftProtection, scope, snackbar, "Turn off theft protection") {
                        disableTheftProtection()
                    }
                }
            }
        val setAutoSync = remember(store, scope) { { newValue: Boolean -> setAutoSync(newValue) } }
        val submitTrainingData = remember(scope, context) { { submitTrainingData() } }

        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .padding(horizontal = 24.dp, vertical = 16.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("API credentials", style = MaterialTheme.typography.titleMedium)

            // Refreshing re-runs the connection check with the stored key.
            ConnectionStatusCard(state = connection.value, onRecheck = refreshConnection)

            // The field value is apiKey itself, so pasting, typing and the save method all share a
            // single holder.
            OutlinedTextField(
                value = apiKey.value,
                onValueChange = onApiKeyChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PRG_API_KEY (paste — input is masked)") },
                // Default visually masked. Tap the eye toggle to
                // reveal during paste-verify, tap again to obscure.
                visualTransformation =
                    if (apiKeyVisible.value) VisualTransformation.None
                    else PasswordVisualTransformation(),
                singleLine = true,
                trailingIcon = {
                    Row {
                        // Paste from the clipboard straight into the field state.
                        IconButton(
                            onClick = {
                                val pasted =
                                    clipboard.getText()?.text?.trim().orEmpty()
                                if (pasted.isNotEmpty()) {
                                    // Visibility is switched on after a paste so the user can
                                    // check the pasted key. It stays on until the eye button is
                                    // tapped again.
                                    apiKey.value = pasted
                                    apiKeyVisible.value = true
                                    scope.launch {
                                        // The message reports only the character count of the
                                        // pasted text, not its content.
                                        snackbar.showSnackbar(
                                            "pasted ${pasted.length} chars from clipboard",
                                        )
                                    }
                                } else {
                                    // A null clipboard, a non-text clip, and text that is only
                                    // whitespace all end up here, because of the safe calls
                                    // followed by trim and orEmpty.
                                    scope.launch {
                                        snackbar.showSnackbar("clipboard is empty")
                                    }
                                }
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Filled.ContentPaste,
                                contentDescription = "Paste from clipboard",
                            )
                        }
                        // The eye button toggles the same flag that the paste branch sets. The
                        // icon and its description are chosen from the flag's value at composition
                        // time.
                        IconButton(onClick = { apiKeyVisible.value = !apiKeyVisible.value }) {
                            Icon(
                                imageVector =
                                    if (apiKeyVisible.value) Icons.Filled.VisibilityOff
                                    else Icons.Filled.Visibility,
                                contentDescription =
                                    if (apiKeyVisible.value) "Hide API key" else "Show API key",
                            )
                        }
                    }
                },
                supportingText = {
                    Text(
                        "Eye to verify, clipboard icon to paste, " +
                            "drag handles in the field for long-press text selection",
                    )
                },
            )
            // Uses a URI keyboard only. No format check is done here; saveKeyAndCheck receives the
            // raw holder.
            OutlinedTextField(
                value = baseUrl.value,
                onValueChange = onBaseUrlChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Connection address (baked in by default — usually leave as is)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
                supportingText = {
                    Text(
                        "The default (pwa.yourdomain.example) always works; onPressEnter watches it " +
                            "and nudges an update if it moves. Only change this (e.g. a preview " +
                            "deploy) on a device signed to a test channel.",
                    )
                },
            )
            // The button is enabled only when both the key and the base URL are non-blank and no
            // save is running. For example, a key with an empty URL leaves it disabled.
            Button(
                onClick = saveApiKey,
                modifier = Modifier.fillMaxWidth(),
                enabled = apiKey.value.isNotBlank() && baseUrl.value.isNotBlank() && !savingKey.value,
            ) { SaveKeyButtonLabel(savingKey) }

            // Key actions are ignored while one is running and each passes the
            // theft-protection gate first.
            val keyConnected = connection.value is ConnectionState.Connected
            // This is a snapshot taken at composition, used only for the buttons' busy display.
            // The click lambdas below read keyActionBusy.value at click time, because a remembered
            // lambda would otherwise keep a stale captured value.
            val keyBusy = keyActionBusy.value
            // The busy check comes before gateDisarm, so no gate runs while another key action is
            // in flight. The lambda is remembered inside the Column, keyed on activity, scope and
            // store.
            val generateDeviceKey =
                remember(activity, scope, store) {
                    {
                        if (!keyActionBusy.value) {
                            gateDisarm(
                                activity,
                                theftProtection,
                                scope,
                                snackbar,
                                "Generate a new device key",
                            ) {
                                generateDeviceKey()
                            }
                        }
                    }
                }
            // Same pattern as generateDeviceKey: busy check first, then the gate, then
            // revokePreviousKey.
            val revokePreviousKey =
                remember(activity, scope, store) {
                    {
                        if (!keyActionBusy.value) {
                            gateDisarm(
                                activity,
                                theftProtection,
                                scope,
                                snackbar,
                                "Revoke the previous key",
                            ) {
                                revokePreviousKey()
                            }
                        }
                    }
                }
            // Same pattern again, for the current key. The method it calls also resets the
            // connection state.
            val revokeDeviceKey =
                remember(activity, scope, store) {
                    {
                        if (!keyActionBusy.value) {
                            gateDisarm(
                                activity,
                                theftProtection,
                                scope,
                                snackbar,
                                "Revoke this device's key",
                            ) {
                                revokeDeviceKey()
                            }
                        }
                    }
                }
            // The key buttons get enabled only while the connection state is Connected. Busy is
            // passed separately, so the two conditions stay distinct for the child.
            KeyManagementButtons(
                enabled = keyConnected,
                busy = keyBusy,
                onGenerate = generateDeviceKey,
                onRevokePrevious = revokePreviousKey,
                onRevokeCurrent = revokeDeviceKey,
            )

            Text(
                "Collection mode",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Hold-out mode")
                    Text(
                        "When on, walks are tagged held_out and excluded from the " +
                            "training set — they become the evaluation set instead.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch shows the holder's value and calls setHeldOutMode, which writes both
                // the holder and the store.
                Switch(checked = heldOutMode.value, onCheckedChange = setHeldOutMode)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Inference mode")
                    Text(
                        "When on AND the live map is open, the latest scan is POSTed to " +
                            "/v1/locate every 15 s and the predicted position is rendered " +
                            "alongside the GPS pin. Visual error check.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only the preference is stored here. The screen shows nothing else for this mode.
                Switch(checked = inferenceMode.value, onCheckedChange = setInferenceMode)
            }

            // Live location sharing and its reporting rate.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Share live location")
                    Text(
                        "When on, this device reports its current position so you can see it " +
                            "live on your dashboard (Find my device). Uses GPS when available, " +
                            "otherwise a WiFi-based estimate. Off by default — turning it on is " +
                            "your consent to share location.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch calls setLiveLocationMode, which persists the choice before it shows
                // the snackbar.
                Switch(checked = liveLocationMode.value, onCheckedChange = setLiveLocationMode)
            }
            // The number keyboard is a hint only; onPresenceChange does the actual digit filtering
            // and the two-character cap.
            OutlinedTextField(
                value = presenceInterval.value,
                onValueChange = onPresenceChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Reporting rate (seconds between location reports)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                supportingText = { Text("5–60 seconds. Higher values use less battery and data.") },
            )
            // The enabled check is the only guard before savePresenceInterval, and it tests only
            // that the text is non-blank, not its range.
            Button(
                onClick = savePresence,
                modifier = Modifier.fillMaxWidth(),
                enabled = presenceInterval.value.isNotBlank(),
            ) { SavePresenceLabel() }

            // Theft protection; remote lock needs a Device Admin grant, and
            // switching either off passes the theft-protection gate.
            SecuritySettingsSection(
                lockAdminActive = lockAdminActive.value,
                theftProtection = theftProtection.value,
                onEnableAdmin = enableAdmin,
                onDisableAdmin = disableAdminAndRefresh,
                onEnableTheftProtection = enableTheftProtection,
                onDisableTheftProtection = disableTheftProtection,
            )

            // Manual submit, with background auto-sync as an opt-in.
            Text(
                "Submitting training data",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Your collected scans stay on this device until you submit them. Tap Submit " +
                    "to upload them when you choose. Turn on Auto-sync to upload in the " +
                    "background instead.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Auto-sync in background")
                    Text(
                        "When on, collected scans upload automatically whenever you're online. " +
                            "Off by default — uploads are manual (tap Submit) so you control when " +
                            "your training data leaves the device.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Toggling this switch changes only the stored mode. A manual submit is still
                // available below whether it is on or off.
                Switch(checked = autoSyncMode.value, onCheckedChange = setAutoSync)
            }

            // This is read during composition to decide whether the button is enabled. The click
            // path also checks syncing in submitTrainingData, so a tap that lands before
            // recomposition is ignored.
            val syncingNow = syncing.value
            Button(
                onClick = submitTrainingData,
                modifier = Modifier.fillMaxWidth(),
                enabled = !syncingNow,
            ) {
                // The label receives the holder itself, not the snapshot, so it reads syncing on
                // its own.
                SubmitButtonLabel(syncing)
            }

            Text(
                "Device",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            // The device id is shown read-only; the screen offers no way to edit it.
            ReadOnlyField("Device id (per-install UUID)", deviceId)
        }
    }
}
