/*
 * Turns ASR text into a VoiceParseResult. A blank text is asked again, and a bare confirm or
 * cancel returns at once. Otherwise deviceOf, intentOf and targetOf each decide through pick, with
 * an exact Matcher first and a sound-matching Matcher second. The intent chooses which slots are
 * read from the text, and PAIRS splits a compound intent into ordered steps. Any decision that
 * needed the sound pass lowers the confidence.
 */
package com.fenranix.cuso4ext.voice

/**
 * 规则式 NLU：ASR 文本 → 意图 + 槽位 + 步骤。
 *
 * 每项判定先按原文匹配触发词；原文都不中时再按拼音匹配（两字词须同音，长词可差一个音节，
 * 见 [VoicePinyin]），此时置信度降为 [PINYIN_CONFIDENCE]。规则顺序即优先级，先中先得。
 */
class VoiceIntentParser {

    fun parse(text: String): VoiceParseResult {
        val t = VoiceConfirmation.normalize(text)
        if (t.isBlank()) return VoiceParseResult.Clarify(VoicePrompt.ASK_AGAIN)
        // Checks the raw text, not t; the command it returns has no steps.
        val bare = when {
            VoiceConfirmation.isBareConfirm(text) -> VoiceIntent.CONFIRM
            VoiceConfirmation.isBareCancel(text) -> VoiceIntent.CANCEL
            else -> null
        }
        if (bare != null) return VoiceParseResult.Ok(VoiceCommand(text, t, bare, VoiceSlots(), emptyList(), 1.0))

        // Set only when the exact pass found nothing and the sound pass did. For example, 上一个 is
        // settled as Prev in the exact pass, so the sound pass, where 下一个 would match one syllable
        // off, never runs.
        var byPinyin = false
        // Exact pass over the whole rule set first, so a homophone never beats a word as written.
        fun <T : Any> pick(decide: (Matcher) -> T?): T? =
            decide(Matcher(t, false)) ?: decide(Matcher(t, true))?.also { byPinyin = true }

        val device = pick(::deviceOf) ?: DeviceRef.Current
        val intent = pick { intentOf(it, device) } ?: return VoiceParseResult.Clarify(VoicePrompt.ASK_AGAIN)
        // Uses a sound-matching Matcher, so 把量度调到五十 still anchors on the homophone of 亮度 and gives
        // 50.
        val number = if (intent == VoiceIntent.BRIGHTNESS_SET) brightnessNumber(Matcher(t, true)) else null
        // Values above 100 ask again rather than clamp: 亮度设为一百二十 gives 120 and ASK_NUMBER. An
        // overflowing digit run gives Int.MAX_VALUE and also asks.
        if (intent == VoiceIntent.BRIGHTNESS_SET && (number == null || number > 100)) {
            return VoiceParseResult.Clarify(VoicePrompt.ASK_NUMBER, VoiceIntent.BRIGHTNESS_SET, "number")
        }
        val intents = PAIRS[intent] ?: listOf(intent)
        // Each slot is read only for the intents that use it; target goes through pick, so a
        // homophone of a target word also lowers confidence.
        val slots = VoiceSlots(
            number = number,
            device = device,
            target = if (VoiceIntent.SEND in intents) pick(::targetOf) else null,
            count = if (VoiceIntent.PHOTO in intents) COUNT.find(t)?.let { toNumber(it.groupValues[1]) } else null,
            angle = if (intent == VoiceIntent.ROTATE) ANGLE.find(t)?.let { toNumber(it.groupValues[1]) } else null,
            on = when (intent) {
                VoiceIntent.BACKLIGHT_ON -> true
                VoiceIntent.BACKLIGHT_OFF -> false
                else -> null
            },
            captureMode = if (intent != VoiceIntent.CAPTURE_MODE) null
            else if (t.contains("连拍") || t.contains("多张")) CaptureModeSlot.MULTI else CaptureModeSlot.SINGLE,
        )
        // target stays only on the SEND step and count only on the PHOTO step, while device and
        // the other slots are copied to every step: 生成提示词发到硫酸铜 gives GENERATE:dev=product, then
        // SEND:dev=product:to=display.
        val steps = intents.map {
            VoiceStep(
                intent = it,
                number = slots.number,
                device = slots.device,
                target = slots.target.takeIf { _ -> it == VoiceIntent.SEND },
                count = slots.count.takeIf { _ -> it == VoiceIntent.PHOTO },
                angle = slots.angle,
                on = slots.on,
                captureMode = slots.captureMode,
            )
        }
        val confidence = if (byPinyin) PINYIN_CONFIDENCE else 1.0
        return VoiceParseResult.Ok(VoiceCommand(text, t, intent, slots, steps, confidence))
    }

    /** Finds trigger words in the normalized text [t]; with [byPinyin], also by sound. */
    private class Matcher(val t: String, private val byPinyin: Boolean) {
        /** Index of [word] in the text, or of a window that sounds like it; -1 when absent. */
        fun find(word: String): Int {
            val exact = t.indexOf(word)
            if (exact >= 0 || !byPinyin || word.length < 2) return exact
            // A window with any character outside 0x4E00..0x9FFF never matches. Two-character
            // words need identical pinyin, and longer ones need VoicePinyin.similar. A text
            // shorter than the word has no windows and gives -1.
            return t.windowed(word.length).indexOfFirst { window ->
                window.all { it.code in 0x4E00..0x9FFF } &&
                    if (word.length == 2) VoicePinyin.distance(window, word) == 0
                    else VoicePinyin.similar(window, word)
            }
        }

        fun has(vararg words: String): Boolean = words.any { find(it) >= 0 }
    }

    private fun deviceOf(m: Matcher): DeviceRef? {
        // ORDINAL is matched on the raw text, so both passes agree on it: 第二个 gives Index(2) and
        // 第12号 gives Index(12).
        ORDINAL.find(m.t)?.let { return DeviceRef.Index(toNumber(it.groupValues[1])) }
        return when {
            m.has("下一个", "下一台") -> DeviceRef.Next
            m.has("上一个", "上一台") -> DeviceRef.Prev
            m.has("硫酸铜") -> DeviceRef.Product
            else -> null
        }
    }

    private fun targetOf(m: Matcher): TargetRef? = when {
        m.has("手机") -> TargetRef.Phone
        m.has("显示器", "屏幕", "设备", "硫酸铜") -> TargetRef.Cuso4Device
        else -> null
    }

    private fun intentOf(m: Matcher, device: DeviceRef): VoiceIntent? {
        // A count phrase alone counts as a photo, so 拍一张 is PHOTO with count 1.
        val photo = m.has("拍照", "照相", "拍张") || COUNT.containsMatchIn(m.t)
        val generate = m.has("生成", "制作")
        val send = m.has("发送", "发到", "发给", "传到", "投到", "推到", "送到")
        val brightness = m.has("亮度")
        val backlight = m.has("背光")
        // Branch order is priority: compound intents come first, then CAPTURE_MODE before PHOTO,
        // so 拍照模式 is a mode change and not a photo.
        return when {
            photo && send -> VoiceIntent.PHOTO_SEND
            photo && generate -> VoiceIntent.PHOTO_GENERATE
            generate && send -> VoiceIntent.GENERATE_SEND
            m.has("模式") && m.t.contains('拍') -> VoiceIntent.CAPTURE_MODE
            photo -> VoiceIntent.PHOTO
            generate -> VoiceIntent.GENERATE
            send -> VoiceIntent.SEND
            // A number, or 调到 / 设为 without one, is a set; the number is checked afterwards.
            brightness && (brightnessNumber(m) != null || m.has("调到", "设为")) -> VoiceIntent.BRIGHTNESS_SET
            // && binds tighter than ||, so 调亮, 亮一点 and 太暗 raise brightness even without 亮度 in the
            // text; 太亮了 falls through to BRIGHTNESS_DOWN.
            brightness && m.has("高", "升", "提", "增") || m.has("调亮", "亮一点", "太暗") -> VoiceIntent.BRIGHTNESS_UP
            brightness && m.has("低", "降", "减") || m.has("调暗", "暗一点", "太亮") -> VoiceIntent.BRIGHTNESS_DOWN
            backlight && m.has("关", "闭", "灭") -> VoiceIntent.BACKLIGHT_OFF
            backlight && m.has("开") -> VoiceIntent.BACKLIGHT_ON
            m.has("旋转", "翻转") || ANGLE.containsMatchIn(m.t) -> VoiceIntent.ROTATE
            m.has("暂停") -> VoiceIntent.PAUSE
            m.has("继续", "恢复", "播放", "接着") -> VoiceIntent.RESUME
            m.has("休眠", "睡觉", "熄屏", "黑屏") -> VoiceIntent.SLEEP
            m.has("唤醒", "醒来", "亮屏") -> VoiceIntent.WAKE
            m.has("状态", "电量", "情况", "怎么样") -> VoiceIntent.STATUS
            // Device words switch only when no verb matched: 第二个屏幕亮度调高 is BRIGHTNESS_UP with
            // dev=2.
            device is DeviceRef.Index -> VoiceIntent.SWITCH_INDEX
            device == DeviceRef.Next -> VoiceIntent.SWITCH_NEXT
            device == DeviceRef.Prev -> VoiceIntent.SWITCH_PREV
            // 切换 with any other object, as in 切换应用, returns null and is asked again.
            m.has("切换") && (m.has("当前", "这个", "这台") || m.t == "切换") -> VoiceIntent.SWITCH_CURRENT
            else -> null
        }
    }

    /** The number after 亮度, leaving out 一点 / 一些 / 一下. */
    private fun brightnessNumber(m: Matcher): Int? {
        val at = m.find("亮度")
        if (at < 0) return null
        // at + 2 skips the two characters of 亮度 or of its sound-alike; the number may lie anywhere
        // after that.
        return VALUE.find(m.t, at + 2)?.let { toNumber(it.groupValues[1]) }
    }

    private companion object {
        const val PINYIN_CONFIDENCE = 0.8
        const val NUM = "([0-9]+|[零一二两三四五六七八九十百]+)"
        const val DIGITS = "零一二三四五六七八九"
        val ORDINAL = Regex("第$NUM[个台号]")
        val COUNT = Regex("拍${NUM}张")
        val ANGLE = Regex("${NUM}度")
        /**
         * A possessive run cannot shrink to dodge the lookahead, so a numeral directly before 点, 些
         * or 下 is dropped whole. 亮度调高一点 has no number, and 五十一点 is not read as 五十.
         */
        val VALUE = Regex("([0-9]++|[零一二两三四五六七八九十百]++)(?![点些下])")
        val PAIRS = mapOf(
            VoiceIntent.PHOTO_SEND to listOf(VoiceIntent.PHOTO, VoiceIntent.SEND),
            VoiceIntent.PHOTO_GENERATE to listOf(VoiceIntent.PHOTO, VoiceIntent.GENERATE),
            VoiceIntent.GENERATE_SEND to listOf(VoiceIntent.GENERATE, VoiceIntent.SEND),
        )

        /** Digits, or Chinese numerals: 三 = 3, 十二 = 12, 五十 = 50, 一百零五 = 105. */
        fun toNumber(s: String): Int {
            // Digit runs too large for Int give Int.MAX_VALUE, which the range check in parse then
            // rejects.
            if (s[0].isDigit()) return s.toIntOrNull() ?: Int.MAX_VALUE
            var total = 0
            var digit = 0
            // 百 and 十 add the pending digit times their place, using 1 when no digit is pending,
            // then reset it; the last digit is added at the end. For 一百零五, 百 makes the total 100,
            // 零 sets 0 and 五 sets 5, giving 105. For 十二, 十 gives 10 and 二 adds 2.
            for (c in s) when (c) {
                '百' -> { total += maxOf(digit, 1) * 100; digit = 0 }
                '十' -> { total += maxOf(digit, 1) * 10; digit = 0 }
                '两' -> digit = 2
                else -> digit = DIGITS.indexOf(c)
            }
            return total + digit
        }
    }
}
