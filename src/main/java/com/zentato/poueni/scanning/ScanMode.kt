package com.zentato.poueni.scanning

/**
 * What a collection run is for. Training is the only mode: every frame feeds the fingerprint
 * buffer (held-out rows are chosen by the held-out setting or a pin, not by the mode).
 */
enum class ScanMode {
    /**
     * This single constant is still the mode startSession records for each session.
     */
    Training,
}
