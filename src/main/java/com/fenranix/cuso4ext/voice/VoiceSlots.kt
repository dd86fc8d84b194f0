package com.fenranix.cuso4ext.voice

/** 命令槽位，字段同 [VoiceStep]。 */
data class VoiceSlots(
    val number: Int? = null,
    val device: DeviceRef = DeviceRef.Current,
    val target: TargetRef? = null,
    val count: Int? = null,
    val angle: Int? = null,
    val on: Boolean? = null,
    val captureMode: CaptureModeSlot? = null,
)
