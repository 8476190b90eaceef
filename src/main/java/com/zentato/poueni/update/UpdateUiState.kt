package com.zentato.poueni.update

/** What the update banner on Home shows. */
sealed interface UpdateUiState {
    /** No banner: no newer version, the check failed, the user dismissed it or the installer took over. */
    data object Hidden : UpdateUiState

    /** A newer version is offered; [apkUrl] is where [ApkInstaller] downloads it from. */
    data class Available(val versionName: String, val notes: String?, val apkUrl: String) : UpdateUiState

    /** The APK of [versionName] is being downloaded. */
    data class Installing(val versionName: String) : UpdateUiState

    data class Error(val message: String) : UpdateUiState
}
