package com.fenranix.cuso4ext.glasses

/** An effect of a [SleepTransition]. */
interface SleepEffect
