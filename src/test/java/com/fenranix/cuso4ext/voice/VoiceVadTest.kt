/*
 * Checks VoiceVad's utterance cycle. A loud frame starts speech, and the sixth quiet frame in a
 * row or reaching maxUtteranceMs ends it with its reason. After that end, frames give the default
 * VadFrame until reset.
 */
package com.fenranix.cuso4ext.voice

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 12. */
class VoiceVadTest {
    private val loud = FloatArray(160) { if (it % 2 == 0) 0.1f else -0.1f }
    private val quiet = FloatArray(160)

    @Test
    fun endsOnTrailingSilenceOrMaxDurationAndIgnoresFramesUntilReset() {
        val vad = VoiceVad()
        assertEquals(VadFrame(VadSignal.NONE, false), vad.accept(quiet))
        assertEquals(VadFrame(VadSignal.SPEECH_STARTED, true), vad.accept(loud))
        repeat(5) { assertEquals(VadFrame(VadSignal.NONE, true), vad.accept(quiet)) }
        assertEquals(VadFrame(VadSignal.SPEECH_ENDED, true, VadEndReason.SILENCE), vad.accept(quiet))
        assertEquals(VadFrame(), vad.accept(loud))

        val short = VoiceVad(maxUtteranceMs = 200)
        short.accept(loud)
        assertEquals(VadFrame(VadSignal.SPEECH_ENDED, true, VadEndReason.MAX_DURATION), short.accept(loud))
        short.reset()
        assertEquals(VadSignal.SPEECH_STARTED, short.accept(loud).signal)
        // A constant signal has an rms of 0, so a DC offset does not count as loudness.
        assertEquals(0f, VoiceVad.rms(FloatArray(10) { 0.5f }))
    }
}
