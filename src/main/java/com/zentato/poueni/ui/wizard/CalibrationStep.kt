package com.zentato.poueni.ui.wizard

/**
 * Declaration order follows the wizard's progression from setup to results.
 */
enum class CalibrationStep {
    Intro,
    /** Recording the training rows at each labeled spot, in turn. */
    Training,
    /** Recording the held-out validation rows. */
    Validation,
    IndoorPlacing,
    /** Recording indoor scans at one spot. */
    IndoorRecording,
    /** Uploading the session. */
    Uploading,
    /** The gate result: typical error vs the 5m threshold. */
    Results,
    /**
     * Error here is a wizard state, unrelated to LocateOutcome.Error.
     */
    Error,
}
