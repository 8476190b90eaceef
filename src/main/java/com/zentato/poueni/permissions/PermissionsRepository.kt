package com.zentato.poueni.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Reads the current permission state via
 * `ContextCompat.checkSelfPermission`. Never prompts.
 */
object PermissionsRepository {

    /** Snapshot of the grant status of every applicable permission. */
    fun snapshot(context: Context): PermissionsState {
        // Only applicable permissions are checked, so permissions that do not apply on this device
        // never appear in the map.
        val statuses = AppPermissions.applicableFor().associateWith { permission ->
            if (
                ContextCompat.checkSelfPermission(context, permission.manifestName)
                == PackageManager.PERMISSION_GRANTED
            ) {
                PermissionStatus.Granted
            } else {
                PermissionStatus.Denied
            }
        }
        // Every checked permission maps to exactly Granted or Denied; nothing here produces any
        // other status.
        return PermissionsState(statuses)
    }
}
