package com.fenranix.cuso4ext.voice

/**
 * 语音命令宿主：把 [VoiceStep] 映射到真实动作。
 */
fun interface VoiceCommandHost {
    /** 执行一步，完成后回调 [onDone] */
    fun execute(step: VoiceStep, onDone: (VoiceActionResult) -> Unit)
}
