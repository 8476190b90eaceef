package com.zentato.poueni.permissions

/**
 * Bridge between the Compose UI and Android's runtime permission system.
 * `requestRemaining` issues the system dialog for any not-yet-granted
 * required permissions other than background location.
 * `openAppSettings` opens the app's system settings page.
 */
class PermissionRequestController(
    val state: PermissionsState,
    val requestRemaining: () -> Unit,
    val requestBackgroundLocation: () -> Unit,
    val openAppSettings: () -> Unit,
)
