package com.zentato.poueni.update

/** Result of [UpdateChecker.check]. */
sealed interface UpdateStatus {
    /** The server offers [manifest], whose versionCode is higher than the running one. */
    data class Available(val manifest: VersionManifest) : UpdateStatus

    /** Nothing newer, or the manifest could not be fetched or read. */
    data object None : UpdateStatus
}
