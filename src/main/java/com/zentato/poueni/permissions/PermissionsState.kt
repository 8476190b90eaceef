package com.zentato.poueni.permissions

/**
 * Point-in-time read of the app's permission statuses. Exposed to the UI
 * through [PermissionsViewModel.state].
 */
data class PermissionsState(
    val statuses: Map<AppPermission, PermissionStatus> = emptyMap(),
) {
    /** True when every required permission is granted. */
    val allRequiredGranted: Boolean
        get() = AppPermissions.requiredFor().all { statuses[it] == PermissionStatus.Granted }

    /** Required permissions that are not granted. */
    val missingRequired: List<AppPermission>
        get() = AppPermissions.requiredFor()
            .filter { statuses[it] != PermissionStatus.Granted }

    /**
     * True when fine location is granted but background location, where
     * applicable, is denied.
     */
    val needsBackgroundLocationDance: Boolean
        get() {
            val bg = AppPermissions.BackgroundLocation
            val fg = AppPermissions.FineLocation
            // Checks applicability as well, so a missing background entry never counts as denied
            // on devices where it does not apply.
            return statuses[fg] == PermissionStatus.Granted &&
                statuses[bg] == PermissionStatus.Denied &&
                bg in AppPermissions.applicableFor()
        }
}
