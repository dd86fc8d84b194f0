/*
 * Pairs the next sleep state with the effects to run; the effects list is empty by default.
 */
package com.fenranix.cuso4ext.glasses

data class SleepTransition(
    val state: SleepState,
    val effects: List<SleepEffect> = emptyList(),
)
