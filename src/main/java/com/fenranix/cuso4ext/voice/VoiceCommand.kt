package com.fenranix.cuso4ext.voice

/** NLU 归一后的命令：原文 + 规范化文本 + 意图 + 槽位 + 已编译步骤 */
data class VoiceCommand(
    val raw: String,
    val normalized: String,
    val intent: VoiceIntent,
    val slots: VoiceSlots,
    val steps: List<VoiceStep>,
    val confidence: Double,
) {
    /** 用于 DIAG 的稳定命令 ID：intent/step-id 链 */
    fun id(): String {
        // Step ids joined by '>' after the intent, so identical intent and steps always give an
        // identical id.
        val chain = steps.joinToString(">") { it.id() }
        return "$intent/$chain"
    }
}
