/*
 * Holds one voice action as an intent plus optional parameters, and id() turns it into a
 * colon-joined key made of the intent name and only the fields that are set.
 */
package com.fenranix.cuso4ext.voice

/**
 * 一步语音动作。
 */
data class VoiceStep(
    val intent: VoiceIntent,
    val number: Int? = null,
    val device: DeviceRef = DeviceRef.Current,
    val target: TargetRef? = null,
    val count: Int? = null,
    val angle: Int? = null,
    val on: Boolean? = null,
    val captureMode: CaptureModeSlot? = null,
) {
    /** 由意图名和非空字段拼出的短标识。 */
    fun id(): String =
        buildString {
            // Parts are appended in a fixed order (number, count, angle, on, mode, device,
            // target), so equal fields always give the same string; for example number 3 with
            // DeviceRef.Index(2) gives "<intent name>:n=3:dev=2".
            append(intent.name)
            number?.let { append(":n=").append(it) }
            count?.let { append(":c=").append(it) }
            angle?.let { append(":a=").append(it) }
            on?.let { append(":on=").append(it) }
            captureMode?.let { append(":mode=").append(it.name.lowercase()) }
            when (device) {
                // The default Current device adds nothing, so a step with no optional fields and
                // no target yields just the intent name.
                DeviceRef.Current -> Unit
                DeviceRef.Product -> append(":dev=product")
                is DeviceRef.Index -> append(":dev=").append(device.oneBased)
                DeviceRef.Prev -> append(":dev=prev")
                DeviceRef.Next -> append(":dev=next")
            }
            when (target) {
                null -> Unit
                TargetRef.Cuso4Device -> append(":to=display")
                TargetRef.Phone -> append(":to=phone")
            }
        }
}
