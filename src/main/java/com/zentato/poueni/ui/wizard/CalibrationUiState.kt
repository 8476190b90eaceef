package com.zentato.poueni.ui.wizard

/** Everything the calibration wizard shows. */
data class CalibrationUiState(
    val step: CalibrationStep = CalibrationStep.Intro,
    val sessionId: String? = null,
    val trainingSamples: Int = 0,
    val validationSamples: Int = 0,
    val rowsUploaded: Int = 0,
    val summary: CalibrationResult? = null,
    val errorMessage: String? = null,
    // Indoor capture fields
    val spotsDone: Int = 0,
    val phase: String = "",
    val countdownSec: Int = 0,
)
