/*
 * Classifies a spoken reply as confirm, cancel or neither. It first normalizes the text, then
 * tests cancel phrases before confirm phrases, each by substring and, for multi-character CJK
 * phrases, by zero pinyin distance over sliding windows. The bare checks instead require the whole
 * normalized text to equal one of a few fixed phrases.
 */
package com.fenranix.cuso4ext.voice

/**
 * 确认/取消命令判定（高风险门禁）。纯函数。
 * 中文子串 + 拼音模糊匹配，大小写/标点无关；取消优先于确认。
 */
object VoiceConfirmation {
    private val CONFIRM_WORDS = listOf(
        "确认发送", "确定发送", "确认", "确定", "发送", "发吧", "发",
        "好的", "好", "可以", "行", "是的", "没错", "没问题", "对",
    )
    private val CANCEL_WORDS = listOf(
        "取消发送", "取消", "别发了", "别发", "不发了", "不要发送",
        "不用发", "不发", "算了", "不用了", "不要了", "不了", "否", "不用", "停止发送",
        "不确认", "不确定", "不好", "不行", "不可以", "不是", "不对",
    )

    fun decide(raw: String): VoiceConfirmDecision {
        val t = normalize(raw)
        if (t.isBlank()) return VoiceConfirmDecision.NONE
        // Cancel must win because many cancel phrases contain confirm phrases: normalized 不确认
        // contains 确认, and checking confirm first would accept it.
        if (contains(CANCEL_WORDS, t)) return VoiceConfirmDecision.CANCEL
        if (contains(CONFIRM_WORDS, t)) return VoiceConfirmDecision.CONFIRM
        return VoiceConfirmDecision.NONE
    }

    fun isConfirm(raw: String): Boolean = decide(raw) == VoiceConfirmDecision.CONFIRM
    fun isCancel(raw: String): Boolean = decide(raw) == VoiceConfirmDecision.CANCEL

    /** 精确裸确认语（整句匹配） */
    fun isBareConfirm(raw: String): Boolean {
        val t = normalize(raw)
        // Unlike decide, a sentence that merely contains 确认 among other words does not count here.
        return t in setOf("确认", "确定", "确认发送", "确定发送", "好的", "可以")
    }

    /** 精确裸取消语（整句匹配） */
    fun isBareCancel(raw: String): Boolean {
        val t = normalize(raw)
        return t in setOf("取消", "算了", "不用了", "不要了", "不发了", "别发了", "不发")
    }

    private fun contains(words: List<String>, t: String): Boolean {
        for (w in words) {
            if (t.contains(w)) return true
            if (w.length >= 2 && w.all { it.code in 0x4E00..0x9FFF }) {
                // 拼音模糊（全 CJK 词条）：以词长与词长+1 的全 CJK 滑窗比对拼音
                for (len in intArrayOf(w.length, w.length + 1)) {
                    if (len > t.length) continue
                    var i = 0
                    while (i + len <= t.length) {
                        val seg = t.substring(i, i + len)
                        if (seg.all { it.code in 0x4E00..0x9FFF } &&
                            VoicePinyin.distance(seg, w) == 0
                        ) return true
                        i++
                    }
                }
            }
        }
        return false
    }

    /** 仅保字母数字+CJK，空格/标点抹掉；大小写转小写；去掉唤醒词 */
    internal fun normalize(raw: String): String {
        val sb = StringBuilder(raw.length)
        for (c in raw.trim().lowercase()) {
            if (c == '\uff05') continue // 全角%
            if (c.isLetterOrDigit() || c.code in 0x4E00..0x9FFF) sb.append(c)
        }
        // 去掉唤醒词
        // Strips the wake phrase so "紫铜紫铜，确认" decides the same as "确认".
        return sb.toString().replace(VoiceModels.WAKE_PHRASE, "").replace("紫铜", "")
    }
}
