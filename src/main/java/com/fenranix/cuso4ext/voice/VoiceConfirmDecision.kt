package com.fenranix.cuso4ext.voice

/** 确认/取消命令判定 */
enum class VoiceConfirmDecision { CONFIRM, CANCEL, NONE }
