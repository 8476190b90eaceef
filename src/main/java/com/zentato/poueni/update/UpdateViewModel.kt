/*
 * Drives an update banner. On creation it runs one update check and publishes the result as a
 * StateFlow of UpdateUiState, which starts as Hidden. The UI then calls onUpdate with the offered
 * URL, which moves the state through Installing to Hidden or Error, or it calls onDismiss to hide
 * the banner.
 */
package com.zentato.poueni.update

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentato.poueni.api.ApiKeyStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The checker is built once, with a fixed current version code and the base URL read from
     * ApiKeyStore when the view model is constructed.
     */
    private val checker = UpdateChecker(currentVersionCode = 30, baseUrl = ApiKeyStore(application).getBaseUrl())
    private val installer = ApkInstaller(application)

    /**
     * Only this class writes the state; the UI collects the read-only view below, so every
     * transition goes through these methods.
     */
    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Hidden)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Check for updates in the background as soon as the view model is created
            when (val status = checker.check()) {
                is UpdateStatus.Available -> {
                    // Only an Available status produces a visible banner, copying the manifest
                    // fields it needs.
                    _state.value = UpdateUiState.Available(
                        versionName = status.manifest.versionName,
                        notes = status.manifest.notes,
                        apkUrl = status.manifest.apkUrl
                    )
                }
                else -> {
                    // Remaining hidden - don't bother the user
                }
            }
        }
    }

    fun onUpdate(apkUrl: String, versionName: String) {
        // Set before the coroutine starts so the banner switches to progress at once, before the
        // download begins.
        _state.value = UpdateUiState.Installing(versionName)
        viewModelScope.launch {
            when (val result = installer.downloadAndInstall(apkUrl)) {
                is InstallResult.Launched -> {
                    // User is now on the Android install screen
                    // Hide the banner — install proceeds outside the app
                    _state.value = UpdateUiState.Hidden
                }
                is InstallResult.Failed -> {
                    // The failure message is shown in the banner and stays until onDismiss or
                    // another onUpdate replaces it.
                    _state.value = UpdateUiState.Error(result.message)
                }
            }
        }
    }

    /**
     * Dismissal is not stored, so a new view model runs the check again and can show the banner
     * again.
     */
    fun onDismiss() {
        _state.value = UpdateUiState.Hidden
    }
}
