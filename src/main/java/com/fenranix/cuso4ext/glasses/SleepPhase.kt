package com.fenranix.cuso4ext.glasses

/** Phase read by [SleepState]. */
enum class SleepPhase { AWAKE, ASLEEP, NOTICE_INTERRUPT }
