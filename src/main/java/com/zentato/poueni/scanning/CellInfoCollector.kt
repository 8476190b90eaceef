/*
 * Reads the cell towers the telephony service currently reports and turns each one into a
 * CellObservation. collect checks for the service and the location permission, then fetches
 * allCellInfo. It sends each cell by its runtime type to a mapper for that radio and drops any
 * cell the mapper rejects. It then sets the same operator name on every observation that remains.
 * Each mapper treats Integer.MAX_VALUE as not reported: a missing identity field rejects the cell,
 * while a missing signal field becomes null.
 */
package com.zentato.poueni.scanning

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Reads currently-visible cell towers (LTE, GSM, WCDMA and, on
 * Android Q and later, NR) from TelephonyManager and maps the
 * important identifiers into [CellObservation]s.
 *
 * ## Privacy
 *
 * Reading cell identity is gated behind the ACCESS_FINE_LOCATION
 * permission. [collect] returns an empty list when that permission is
 * absent, or when `allCellInfo` throws a SecurityException or a
 * NullPointerException.
 */
class CellInfoCollector(private val context: Context) {

    /**
     * This is a safe cast, so the field is null when the service is missing or has another type,
     * and collect then returns an empty list before it checks any permission.
     */
    private val telephonyManager: TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    fun collect(): List<CellObservation> {
        val tm = telephonyManager ?: return emptyList()
        if (!hasPermission()) return emptyList()

        val cells: List<CellInfo> = try {
            // A null result from allCellInfo is treated like an empty list, so collect returns an
            // empty list without logging anything.
            tm.allCellInfo ?: emptyList()
        } catch (e: SecurityException) {
            Log.w(TAG, "Cell info access denied: ${e.message}")
            return emptyList()
        } catch (e: NullPointerException) {
            // Some devices throw NPE here.
            Log.w(TAG, "Cell info NPE on this device: ${e.message}")
            return emptyList()
        }

        // A null or blank operator name becomes null, so carrier is never an empty string.
        val carrierName = tm.networkOperatorName?.takeIf { it.isNotBlank() }

        // mapNotNull drops cells of unsupported types and cells missing an identity field. The
        // copy then gives every kept observation the one operator name, including cells that are
        // not registered.
        return cells.mapNotNull { toObservation(it) }
            .map { it.copy(carrier = carrierName) }
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Cells are tested by concrete type. The NR branch also needs API Q or later, so on older
     * devices NR cells, like any other unmatched type, map to null.
     */
    private fun toObservation(cell: CellInfo): CellObservation? = when (cell) {
        is CellInfoLte -> mapLte(cell)
        is CellInfoGsm -> mapGsm(cell)
        is CellInfoWcdma -> mapWcdma(cell)
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr) {
            mapNr(cell)
        } else null
    }

    private fun mapLte(cell: CellInfoLte): CellObservation? {
        val id: CellIdentityLte = cell.cellIdentity
        // From API P the MCC comes from a string parsed with toIntOrNull. A null or non-numeric
        // string rejects the cell, and leading zeros are lost, so an MNC of "05" and one of "005"
        // both become 5.
        val mcc = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mccString?.toIntOrNull()
        } else {
            @Suppress("DEPRECATION")
            id.mcc.takeIf { it != Integer.MAX_VALUE }
        }) ?: return null
        val mnc = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mncString?.toIntOrNull()
        } else {
            @Suppress("DEPRECATION")
            id.mnc.takeIf { it != Integer.MAX_VALUE }
        }) ?: return null
        // The LTE tracking area code is stored in the lac field, so lac holds a TAC or a LAC
        // depending on radio.
        val tac = id.tac.takeIf { it != Integer.MAX_VALUE } ?: return null
        val ci = id.ci.takeIf { it != Integer.MAX_VALUE } ?: return null
        val strength: CellSignalStrengthLte = cell.cellSignalStrength
        // Signal values are optional: a missing RSRP, RSRQ or timing advance gives null and the
        // cell is still kept.
        val rsrp = strength.rsrp.takeIf { it != Integer.MAX_VALUE }
        val rsrq = strength.rsrq.takeIf { it != Integer.MAX_VALUE }
        val ta = strength.timingAdvance.takeIf { it != Integer.MAX_VALUE }
        return CellObservation(
            mcc = mcc, mnc = mnc,
            lac = tac, cid = ci,
            rsrp = rsrp, radio = "lte",
            serving = cell.isRegistered,
            timingAdvance = ta,
            rsrq = rsrq,
        )
    }

    private fun mapGsm(cell: CellInfoGsm): CellObservation? {
        val id: CellIdentityGsm = cell.cellIdentity
        val mcc = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mccString?.toIntOrNull()
        } else {
            @Suppress("DEPRECATION")
            id.mcc.takeIf { it != Integer.MAX_VALUE }
        }) ?: return null
        val mnc = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mncString?.toIntOrNull()
        } else {
            @Suppress("DEPRECATION")
            id.mnc.takeIf { it != Integer.MAX_VALUE }
        }) ?: return null
        val lac = id.lac.takeIf { it != Integer.MAX_VALUE } ?: return null
        val cid = id.cid.takeIf { it != Integer.MAX_VALUE } ?: return null
        // GSM keeps its timing advance but never gets an rsrq, so that field keeps its null
        // default.
        val strength: CellSignalStrengthGsm = cell.cellSignalStrength
        val dbm = strength.dbm.takeIf { it != Integer.MAX_VALUE }
        // GSM signal strength doesn't expose RSRP/RSRQ, so dBm goes in
        // `rsrp` and `rsrq` stays null.
        return CellObservation(
            mcc = mcc, mnc = mnc,
            lac = lac, cid = cid,
            rsrp = dbm, radio = "gsm",
            serving = cell.isRegistered,
            timingAdvance = strength.timingAdvance.takeIf { it != Integer.MAX_VALUE },
        )
    }

    private fun mapWcdma(cell: CellInfoWcdma): CellObservation? {
        val id: CellIdentityWcdma = cell.cellIdentity
        val mcc = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mccString?.toIntOrNull()
        } else {
            @Suppress("DEPRECATION")
            id.mcc.takeIf { it != Integer.MAX_VALUE }
        }) ?: return null
        val mnc = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mncString?.toIntOrNull()
        } else {
            @Suppress("DEPRECATION")
            id.mnc.takeIf { it != Integer.MAX_VALUE }
        }) ?: return null
        val lac = id.lac.takeIf { it != Integer.MAX_VALUE } ?: return null
        val cid = id.cid.takeIf { it != Integer.MAX_VALUE } ?: return null
        // WCDMA passes neither timingAdvance nor rsrq, so both stay null for these cells.
        val dbm = cell.cellSignalStrength.dbm.takeIf { it != Integer.MAX_VALUE }
        return CellObservation(
            mcc = mcc, mnc = mnc,
            lac = lac, cid = cid,
            rsrp = dbm, radio = "wcdma",
            serving = cell.isRegistered,
        )
    }

    private fun mapNr(cell: CellInfoNr): CellObservation? {
        // The identity is checked with a safe cast, and an identity that is not a CellIdentityNr
        // rejects the whole cell.
        val id = cell.cellIdentity as? CellIdentityNr ?: return null
        val mcc = id.mccString?.toIntOrNull() ?: return null
        val mnc = id.mncString?.toIntOrNull() ?: return null
        // As with LTE, the NR tracking area code goes into lac.
        val tac: Int = id.tac.takeIf { it != Integer.MAX_VALUE } ?: return null
        // Only NCIs that fit in an Int are kept.
        val cid: Int = id.nci.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: return null
        // The signal strength is also a safe cast. If it is not NR strength, rsrp and rsrq are
        // null but the observation is still returned.
        val strength = cell.cellSignalStrength as? CellSignalStrengthNr
        val rsrp = strength?.ssRsrp?.takeIf { it != Integer.MAX_VALUE }
        val rsrq = strength?.ssRsrq?.takeIf { it != Integer.MAX_VALUE }
        return CellObservation(
            mcc = mcc, mnc = mnc,
            lac = tac, cid = cid,
            rsrp = rsrp, radio = "nr",
            serving = cell.isRegistered,
            rsrq = rsrq,
        )
    }

    companion object {
        /**
         * This is the tag used by the Log.w calls in collect.
         */
        private const val TAG = "CellInfoCollector"
    }
}
