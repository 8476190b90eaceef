package com.zentato.poueni.scanning

/**
 * One observed cell tower.
 *
 * [mcc] and [mnc] are normalised to Int in CellInfoCollector.
 *
 * [radio] is the string `"lte"` / `"gsm"` / `"wcdma"` / `"nr"`.
 */
data class CellObservation(
    val mcc: Int,
    val mnc: Int,
    val lac: Int,
    val cid: Int,
    val rsrp: Int?,
    val radio: String,
    val carrier: String? = null,
    val serving: Boolean = false,
    /**
     * Timing advance as reported by the modem; null when it isn't
     * exposed or not reported as a finite value.
     */
    val timingAdvance: Int? = null,
    /**
     * RSRQ (SS-RSRQ for NR); null for GSM/WCDMA and when the modem
     * doesn't report a finite value.
     */
    val rsrq: Int? = null,
)
