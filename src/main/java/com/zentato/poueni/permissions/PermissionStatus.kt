package com.zentato.poueni.permissions

/**
 * Status of a single permission from the perspective of our UI.
 */
enum class PermissionStatus {
    /**
     * Granted and Denied are the only states; no third value exists for a permission not yet
     * asked.
     */
    Granted,
    Denied,
}
