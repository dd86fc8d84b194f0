package com.fenranix.cuso4ext.voice

/** 待执行的命令步骤；含发送步骤时需先确认。 */
data class VoicePlan(
    val command: VoiceCommand,
    val steps: List<VoiceStep>,
    val needsConfirmation: Boolean,
)
