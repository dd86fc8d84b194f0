/*
 * Checks VoiceIntentParser by comparing each command's id: the intent, a slash, then its steps
 * joined by >, each step with its set slots. It also covers bare answers, questions asked back and
 * homophone matching.
 */
package com.fenranix.cuso4ext.voice

import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceIntentParserTest {
    private val parser = VoiceIntentParser()

    private fun command(text: String) = (parser.parse(text) as VoiceParseResult.Ok).command

    @Test
    fun rulesInOrderGiveIntentAndSteps() {
        // Each phrase exercises one rule in intentOf's order; for example, 拍照模式 hits CAPTURE_MODE
        // before PHOTO.
        mapOf(
            "第二个屏幕亮度调高" to "BRIGHTNESS_UP/BRIGHTNESS_UP:dev=2",
            "打开背光" to "BACKLIGHT_ON/BACKLIGHT_ON:on=true",
            "把背光关掉" to "BACKLIGHT_OFF/BACKLIGHT_OFF:on=false",
            "下一个" to "SWITCH_NEXT/SWITCH_NEXT:dev=next",
            "上一台" to "SWITCH_PREV/SWITCH_PREV:dev=prev",
            "切换到第12号" to "SWITCH_INDEX/SWITCH_INDEX:dev=12",
            "切换" to "SWITCH_CURRENT/SWITCH_CURRENT",
            "拍照然后生成" to "PHOTO_GENERATE/PHOTO>GENERATE",
            "生成提示词发到硫酸铜" to "GENERATE_SEND/GENERATE:dev=product>SEND:dev=product:to=display",
            "进入连拍模式" to "CAPTURE_MODE/CAPTURE_MODE:mode=multi",
            "拍照模式" to "CAPTURE_MODE/CAPTURE_MODE:mode=single",
            "拍一张" to "PHOTO/PHOTO:c=1",
            "亮度调高一点" to "BRIGHTNESS_UP/BRIGHTNESS_UP",
            "太亮了" to "BRIGHTNESS_DOWN/BRIGHTNESS_DOWN",
            "亮度一百" to "BRIGHTNESS_SET/BRIGHTNESS_SET:n=100",
            "向右旋转九十度" to "ROTATE/ROTATE:a=90",
            "接着放" to "RESUME/RESUME",
            "熄屏" to "SLEEP/SLEEP",
            "电量怎么样" to "STATUS/STATUS",
        ).forEach { (text, id) -> assertEquals(text, id, command(text).id()) }
    }

    @Test
    fun bareAnswersAndWhatCannotBeDoneAreAskedBack() {
        assertEquals(VoiceIntent.CONFIRM, command("好的").intent)
        assertEquals(VoiceIntent.CANCEL, command("紫铜，算了").intent)
        // A bare cancel carries no steps.
        assertEquals(emptyList<VoiceStep>(), command("算了").steps)
        val askNumber = VoiceParseResult.Clarify(VoicePrompt.ASK_NUMBER, VoiceIntent.BRIGHTNESS_SET, "number")
        assertEquals(askNumber, parser.parse("亮度调到"))
        // A number above 100 asks for the number again.
        assertEquals(askNumber, parser.parse("亮度设为一百二十"))
        assertEquals(VoiceParseResult.Clarify(VoicePrompt.ASK_AGAIN), parser.parse("紫铜紫铜"))
        // 切换 with any other object matches no rule.
        assertEquals(VoiceParseResult.Clarify(VoicePrompt.ASK_AGAIN), parser.parse("切换应用"))
    }

    @Test
    fun homophonesMatchByPinyinWithLowerConfidence() {
        // 量度 matches 亮度 only by sound, so the number is still read, but the confidence drops to
        // 0.8.
        val byPinyin = command("把量度调到五十")
        assertEquals("BRIGHTNESS_SET:n=50", byPinyin.steps.single().id())
        assertEquals(0.8, byPinyin.confidence, 0.0)
        assertEquals("SEND:dev=product:to=display", command("发送到流酸铜").steps.single().id())
        assertEquals(1.0, command("把亮度调到五十").confidence, 0.0)
        // Written words win over a homophone: 上一个 is one syllable from 下一个.
        assertEquals(VoiceIntent.SWITCH_PREV, command("上一个").intent)
    }
}
