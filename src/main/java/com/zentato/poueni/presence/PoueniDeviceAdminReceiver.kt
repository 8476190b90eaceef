package com.zentato.poueni.presence

import android.app.admin.DeviceAdminReceiver

/**
 * The Device Admin component [LockController] names. Its policies (force-lock, wipe-data) are
 * declared in res/xml/device_admin.xml; the system tells it when the user grants or removes them.
 */
class PoueniDeviceAdminReceiver : DeviceAdminReceiver()
