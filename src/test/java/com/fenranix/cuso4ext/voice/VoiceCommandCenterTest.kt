/*
 * Drives VoiceCommandCenter with a host that records each step's id and with a clock the test
 * sets. Commands run at once, and sends wait for confirmation until a deadline. A command that
 * arrives while a step is held is refused as busy.
 */
package com.fenranix.cuso4ext.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 19: text becomes steps run through the host; a send waits for its confirmation. */
class VoiceCommandCenterTest {
    private var clock = 1_000L
    private val ran = mutableListOf<String>()
    private var finish: (() -> Unit)? = null
    private val ok = VoiceActionResult(true, VoicePrompt.FAIL_GENERIC)
    /**
     * Records the step, keeps its completion in finish, and completes at once unless holdSteps is
     * set.
     */
    private val center = VoiceCommandCenter(VoiceCommandHost { step, onDone ->
        ran += step.id()
        finish = { onDone(ok) }
        if (!holdSteps) onDone(ok)
    }, now = { clock })
    private var holdSteps = false

    /**
     * Fails unless the command gets exactly one reply.
     */
    private fun say(text: String): VoiceReply =
        mutableListOf<VoiceReply>().also { replies -> center.onCommand(text) { replies += it } }.single()

    @Test
    fun answersTheExamplesOfVoiceNlu() {
        assertEquals(VoiceReply.Done(ok), say("紫铜紫铜，把亮度调到五十"))
        assertEquals(listOf("BRIGHTNESS_SET:n=50"), ran)

        ran.clear()
        // The deadline 11_000 is 10 000 ms after the clock's 1_000, and nothing runs yet.
        assertEquals(VoiceReply.Confirm(VoicePrompt.CONFIRM_SEND, 11_000), say("拍三张发到手机"))
        assertTrue(ran.isEmpty())
        assertEquals(VoiceReply.Done(ok), say("确认"))
        assertEquals(listOf("PHOTO:c=3", "SEND:to=phone"), ran)

        ran.clear()
        say("拍三张发到手机")
        assertTrue(say("取消") is VoiceReply.Cancelled)
        say("拍三张发到手机")
        // A tick before the deadline does nothing; a tick at the deadline cancels.
        assertEquals(null, center.onTick(10_999))
        assertTrue(center.onTick(11_000) is VoiceReply.Cancelled)
        assertTrue(ran.isEmpty())

        assertEquals(VoiceReply.Ask(VoicePrompt.ASK_AGAIN), say("今天天气"))
    }

    @Test
    fun aCommandWhileStepsRunIsRefusedAndALateConfirmCancels() {
        holdSteps = true
        center.onCommand("下一个") {}
        assertEquals(VoiceReply.Done(VoiceActionResult(false, VoicePrompt.FAIL_BUSY)), say("暂停"))
        finish!!()
        holdSteps = false
        assertEquals(VoiceReply.Done(ok), say("暂停"))

        say("生成提示词发送到屏幕")
        // A confirmation exactly at the timeout comes too late.
        clock += VoiceCommandCenter.CONFIRM_TIMEOUT_MS
        assertTrue(say("确认") is VoiceReply.Cancelled)
        assertEquals(listOf("SWITCH_NEXT:dev=next", "PAUSE"), ran)
    }
}
