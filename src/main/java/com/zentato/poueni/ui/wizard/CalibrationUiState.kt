package com.zentato.poueni.ui.wizard

/** Everything the calibration wizard shows. */
data class CalibrationUiState(
    val step: CalibrationStep = CalibrationStep.Intro,
    val sessionId: String? = null,
    val trainingRecorded: Int = 0,
    val holdOutRecorded: Int = 0,
    val uploaded: Int = 0,
    val result: CalibrationResult? = null,
    val message: String? = null,
    // Indoor skeleton fields
    val spotsDone: Int = 0,
    val recordingLabel: String = "",
    val countdownSec: Int = 0,
)
