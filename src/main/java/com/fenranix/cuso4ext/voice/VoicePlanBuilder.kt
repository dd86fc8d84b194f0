/*
 * Makes a plan from a command's steps; any SEND step requires confirmation.
 */
package com.fenranix.cuso4ext.voice

object VoicePlanBuilder {
    fun build(command: VoiceCommand): VoicePlan =
        VoicePlan(command, command.steps, command.steps.any { it.intent == VoiceIntent.SEND })
}
