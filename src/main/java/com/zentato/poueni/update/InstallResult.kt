package com.zentato.poueni.update

/** Result of [ApkInstaller.downloadAndInstall]. */
sealed interface InstallResult {
    /** The APK is downloaded and the system installer was started on it. */
    data object Launched : InstallResult

    data class Failed(val message: String) : InstallResult
}
