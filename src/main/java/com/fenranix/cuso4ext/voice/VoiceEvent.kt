package com.fenranix.cuso4ext.voice

/** 语音处理过程中产生的事件。 */
sealed interface VoiceEvent {
    /** KWS 判出唤醒词。 */
    data object Wake : VoiceEvent

    /** 命令 VAD 切出一段语音。 */
    data class CommandReady(val samples: FloatArray, val reason: VadEndReason) : VoiceEvent

    /** 命令阶段判定为非人声噪声。 */
    data object NoiseDiscarded : VoiceEvent

    /** 命令阶段已确认有人声起点。 */
    data object SpeechStarted : VoiceEvent

    /** 唤醒后命令窗口内未形成语音。 */
    data object CommandTimeout : VoiceEvent
}
