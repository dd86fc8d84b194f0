/*
 * Immutable sleep-handling snapshot: current phase, screen to return to, last activity time and
 * notice deadline, plus two flags derived from the phase.
 */
package com.fenranix.cuso4ext.glasses

data class SleepState(
    val phase: SleepPhase = SleepPhase.AWAKE,
    val returnScreen: GlassesScreen? = null,
    val lastActivityMs: Long = 0L,
    val noticeUntilMs: Long = 0L,
) {
    val asleep: Boolean get() = phase == SleepPhase.ASLEEP
    val noticeInterrupt: Boolean get() = phase == SleepPhase.NOTICE_INTERRUPT
}
