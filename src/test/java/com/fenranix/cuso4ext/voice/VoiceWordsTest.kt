/*
 * Covers word matching on pinyin readings. VoicePinyin scores homophones such as 流酸铜 and 硫酸铜 as 0
 * apart. VoiceConfirmation sorts replies into confirm, cancel or neither. VoiceKeywordSpec turns
 * the wake phrase into tone-marked tokens and one keywords-file line.
 */
package com.fenranix.cuso4ext.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Jobs 16, 17 and 18. */
class VoiceWordsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun pinyinDistanceAndSimilarity() {
        assertEquals(0, VoicePinyin.distance("流酸铜", "硫酸铜"))
        assertEquals(1, VoicePinyin.distance("关 闭了", "关闭"))
        assertTrue(VoicePinyin.similar("显示屏", "显示器"))
        assertFalse(VoicePinyin.similar("开启", "关闭"))
        // Containment is not enough: 屏幕显示器 and 屏幕 are not similar, and two empty strings are not
        // similar either.
        assertFalse(VoicePinyin.similar("屏幕显示器", "屏幕"))
        assertFalse(VoicePinyin.similar("", ""))
    }

    @Test
    fun cancelWinsOverConfirmByWordOrPinyinWithTheWakePhraseIgnored() {
        assertEquals(VoiceConfirmDecision.CANCEL, VoiceConfirmation.decide("不发"))
        // 确人 is not the word 确认, so the match here comes through pinyin similarity and not an
        // exact word.
        assertEquals(VoiceConfirmDecision.CONFIRM, VoiceConfirmation.decide("确人一下"))
        assertEquals(VoiceConfirmDecision.NONE, VoiceConfirmation.decide("紫铜紫铜！"))
        assertTrue(VoiceConfirmation.isConfirm("紫铜紫铜，确认"))
        assertTrue(VoiceConfirmation.isCancel("算了吧"))
        assertEquals(VoiceConfirmDecision.CANCEL, VoiceConfirmation.decide("不对"))
        // 不可以 contains 可以 yet is not a confirm.
        assertFalse(VoiceConfirmation.isConfirm("不可以"))
        // A confirm word with more words around it is not bare, while trailing punctuation as in
        // 不发。 still passes as a bare cancel.
        assertFalse(VoiceConfirmation.isBareConfirm("确认发送吧"))
        assertTrue(VoiceConfirmation.isBareCancel("不发。"))
    }

    @Test
    fun wakeKeywordFileAndMissingTokens() {
        val wake = VoiceKeywordSpec.WAKE
        assertEquals(listOf("z", "ǐ", "t", "óng", "z", "ǐ", "t", "óng"), wake.tokens)
        val file = folder.root.resolve("kws/keywords.txt")
        VoiceKeywordSpec.writeKeywordsFile(file)
        assertEquals("z ǐ t óng z ǐ t óng @紫铜紫铜\n", file.readText())
        // Only z and t count as present. A line holding óng with no id after it does not, so the
        // missing list is ǐ and óng in wake-token order.
        assertEquals(listOf("ǐ", "óng"), VoiceKeywordSpec.missingTokens("z 0\nt 1\nóng\n"))
        // One character with no pinyin reading makes the whole phrase give null.
        assertNull(VoiceKeywordSpec.fromChinese("紫铜x"))
    }
}
