package com.fenranix.cuso4ext.voice

/**
 * Defaults describe a quiet frame: no signal, no speech and no reason.
 */
data class VadFrame(
    val signal: VadSignal = VadSignal.NONE,
    /** Speech state after the frame. */
    val speech: Boolean = false,
    val reason: VadEndReason? = null,
)
