package com.fenranix.cuso4ext.voice

enum class VadSignal {
    /**
     * No transition occurred in this frame. VadFrame.speech may still be true.
     */
    NONE,

    /** Speech started. */
    SPEECH_STARTED,

    /** Speech closed; [VadFrame.reason] says why. */
    SPEECH_ENDED,
}
