package com.fenranix.cuso4ext.voice

/**
 * Carried in VadFrame.reason to explain a SPEECH_ENDED signal.
 */
enum class VadEndReason {
    /** Trailing silence ended the speech. */
    SILENCE,

    /** Maximum duration reached. */
    MAX_DURATION,
}
