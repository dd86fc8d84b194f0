/*
 * Drives VoicePipeline by hand through a whole session. Frames give an empty plan until
 * onSessionStart, and again after onSessionStop. A keyword hit moves the pipeline from LISTENING
 * to COMMAND. Speech start and end then yield a command or a discard, and the pipeline returns to
 * LISTENING. Time comes only from the nowMs arguments, so timeouts are tested at exact millisecond
 * boundaries.
 */
package com.fenranix.cuso4ext.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 11. */
class VoicePipelineTest {
    private val loud = FloatArray(1600) { if (it % 2 == 0) 0.5f else -0.5f }
    private val quiet = FloatArray(1600)
    private val pipeline = VoicePipeline(preRollMs = 200)

    /**
     * Sends the same frame the given number of times at one timestamp and joins the events from
     * every returned plan.
     */
    private fun feed(frame: FloatArray, times: Int, nowMs: Long = 0) =
        (1..times).flatMap { pipeline.onAudioFrame(frame, nowMs).events }

    @Test
    fun aWakeThenSpeechGivesTheCommandWithItsPreRoll() {
        assertEquals(VoiceFramePlan(), pipeline.onAudioFrame(loud, 0))
        pipeline.onSessionStart()
        assertTrue(pipeline.onAudioFrame(quiet, 0).shouldRunKws)
        feed(quiet, 2)
        assertEquals(listOf(VoiceEvent.Wake), pipeline.onKwsHit(0))
        assertEquals(VoicePipelineState.COMMAND, pipeline.state)
        assertEquals(listOf(VoiceEvent.SpeechStarted), feed(loud, 3))
        val ready = feed(quiet, 6).single() as VoiceEvent.CommandReady
        // Two pre-roll frames, three spoken and six silent ones.
        assertEquals(11 * 1600, ready.samples.size)
        assertEquals(VadEndReason.SILENCE, ready.reason)
        assertEquals(VoicePipelineState.LISTENING, pipeline.state)
    }

    @Test
    fun shortNoiseIsDiscardedAndNoSpeechTimesOut() {
        pipeline.onSessionStart()
        pipeline.onKwsHit(0)
        // One loud frame starts speech, but the utterance it opens ends as NoiseDiscarded instead
        // of CommandReady once the six quiet frames close it.
        assertEquals(listOf(VoiceEvent.SpeechStarted, VoiceEvent.NoiseDiscarded), feed(loud, 1) + feed(quiet, 6))

        pipeline.onKwsHit(1_000)
        // The hit was at 1_000, so nothing fires at 10_999 and the timeout fires at 11_000,
        // exactly 10_000 ms later.
        assertEquals(emptyList<VoiceEvent>(), pipeline.onTick(10_999))
        assertEquals(listOf(VoiceEvent.CommandTimeout), pipeline.onTick(11_000))
        pipeline.onKwsHit(20_000)
        assertEquals(listOf(VoiceEvent.CommandTimeout), feed(quiet, 1, nowMs = 30_000))
        assertEquals(VoicePipelineState.LISTENING, pipeline.state)
        pipeline.onSessionStop()
        assertEquals(VoiceFramePlan(), pipeline.onAudioFrame(loud, 0))
    }
}
