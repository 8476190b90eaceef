package com.zentato.poueni.ui.replay

import com.zentato.poueni.api.WireContributionRow
import com.zentato.poueni.api.WireReplayEvalRow

/** [predictedLat]/[predictedLng]/[errorM] are model estimates, populated
 *  only by [ReplayViewModel.loadWithEstimates]. Plain [ReplayViewModel.load]
 *  leaves them null (real points only). [corrected] mirrors the backend
 *  "corrected" label. */
data class ReplayPoint(
    val id: Long,
    val ts: String,
    val lat: Double,
    val lng: Double,
    val heldOut: Boolean,
    val corrected: Boolean,
    val predictedLat: Double? = null,
    val predictedLng: Double? = null,
    val errorM: Double? = null,
) {
    /** True when this point carries a model estimate. */
    val hasEstimate: Boolean
        get() = predictedLat != null && predictedLng != null

    /**
     * Both factories copy id, ts, lat, lng and heldOut straight from the row; only fromEval fills
     * the estimate fields.
     */
    companion object {
        /**
         * Builds a real point only, so the estimate fields stay null and hasEstimate is false.
         */
        fun from(row: WireContributionRow) = ReplayPoint(
            id = row.id,
            ts = row.ts,
            lat = row.lat,
            lng = row.lng,
            heldOut = row.heldOut,
            corrected = row.corrected,
        )

        /** Real point plus the model's estimate for it. */
        fun fromEval(row: WireReplayEvalRow) = ReplayPoint(
            id = row.id,
            ts = row.ts,
            lat = row.lat,
            lng = row.lng,
            heldOut = row.heldOut,
            // Eval rows carry no correction label.
            corrected = false,
            predictedLat = row.predictedLat,
            predictedLng = row.predictedLng,
            errorM = row.errorM,
        )
    }
}
