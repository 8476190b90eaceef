package com.zentato.poueni.ui.wizard

/** Summary of a validation run: did the median land under the gate threshold? */
data class CalibrationResult(
    val located: Int,
    val noNeighbours: Int,
    val medianM: Double,
    val p90M: Double,
    val withinGate: Int,
) {
    val total: Int get() = located + noNeighbours
    /**
     * Requires at least one located fix, because the median of none reads as 0.0 and would
     * otherwise pass.
     */
    val passesGate: Boolean get() = located > 0 && medianM < gateMetres
    /** % of located holdout spots whose fix was within the 5m gate. */
    val withinGatePct: Int get() = if (located == 0) 0 else (withinGate * 100) / located
    val gateMetres: Double get() = 5.0
}
