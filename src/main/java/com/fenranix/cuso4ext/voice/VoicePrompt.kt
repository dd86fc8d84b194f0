package com.fenranix.cuso4ext.voice

/** 语音提示。 */
enum class VoicePrompt { ASK_AGAIN, ASK_NUMBER, CONFIRM_SEND, FAIL_BUSY, FAIL_GENERIC }
