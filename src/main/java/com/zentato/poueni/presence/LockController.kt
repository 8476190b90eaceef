package com.zentato.poueni.presence

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Remote lock and wipe through Android's Device Admin API. Both need this app's
 * [PoueniDeviceAdminReceiver] to be an active admin (granted by the user from the Settings
 * screen); without the grant they do nothing.
 */
object LockController {
    private const val TAG = "LockController"

    /**
     * Checking, requesting and removing the grant all use this one component name, so they all
     * refer to the same admin.
     */
    private fun admin(context: Context) = ComponentName(context, PoueniDeviceAdminReceiver::class.java)

    private fun policyManager(context: Context): DevicePolicyManager? =
        context.getSystemService(DevicePolicyManager::class.java)

    fun isAdminActive(context: Context): Boolean =
        policyManager(context)?.isAdminActive(admin(context)) == true

    /** The system's "activate device admin" screen for this app's receiver, with the reason. */
    fun enableAdminIntent(context: Context): Intent =
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(context))
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Lets Poueni lock or wipe this device when you ask from your dashboard (Find my device).",
            )

    fun disableAdmin(context: Context) {
        // Does nothing when the grant is already gone.
        if (isAdminActive(context)) policyManager(context)?.removeActiveAdmin(admin(context))
    }

    /** Locks the screen now; needs the force-lock policy. */
    fun lock(context: Context) {
        // Checked first, so a command without the grant only logs and never reaches the policy
        // manager.
        if (!isAdminActive(context)) {
            Log.w(TAG, "lock requested but Device Admin is not active")
            return
        }
        policyManager(context)?.lockNow()
    }

    /** Factory-resets the device; needs the wipe-data policy. */
    fun wipe(context: Context) {
        if (!isAdminActive(context)) {
            Log.w(TAG, "wipe requested but Device Admin is not active")
            return
        }
        try {
            // Flags 0 means a plain wipe, without the extra options to erase external storage or
            // reset-protection data.
            policyManager(context)?.wipeData(0)
        } catch (e: SecurityException) {
            // Newer Android versions refuse a plain device admin's wipe of the main user.
            Log.w(TAG, "wipe refused by the system: ${e.message}")
        }
    }
}
