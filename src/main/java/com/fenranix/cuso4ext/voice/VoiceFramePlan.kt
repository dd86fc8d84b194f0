package com.fenranix.cuso4ext.voice

/** 单帧的动作：是否送入 KWS，以及要发出的事件。 */
data class VoiceFramePlan(
    val shouldRunKws: Boolean = false,
    val events: List<VoiceEvent> = emptyList(),
)
