/*
 * Drives CxrSessionIo over a CxrSession subclass that records registered audio callbacks and
 * brightness levels and can replace the stream-start result. It checks that nothing works before
 * attach, that PCM flows only while the stream is active, and that failures come back as false.
 */
package com.fenranix.cuso4ext.glasses

import com.qualerix.cxr.session.CxrResult
import com.qualerix.cxr.session.CxrResultCode
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.IAudioCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 5, over the CxrSession stand-in. */
class CxrSessionIoTest {
    private val callbacks = mutableListOf<IAudioCallback>()
    private val levels = mutableListOf<Int>()
    /**
     * When set, decides what startAudioStream returns or throws.
     */
    private var start: (() -> CxrResult)? = null

    private val session = object : CxrSession() {
        override fun addAudioCallback(callback: IAudioCallback) = super.addAudioCallback(callback).also { callbacks += callback }
        override fun removeAudioCallback(callback: IAudioCallback) = super.removeAudioCallback(callback).also { callbacks -= callback }
        override fun startAudioStream() = start?.invoke() ?: super.startAudioStream()
        override fun setGlassBrightness(level: Int) = super.setGlassBrightness(level).also { levels += level }
    }
    private val io = CxrSessionIo(GlassesDiag())

    @Test
    fun streamsPcmWhileActiveAndSetsClampedBrightness() {
        // No session is attached yet, so both calls refuse.
        assertFalse(io.startAudio {})
        assertFalse(io.setBrightness(50))
        io.attach(session)

        val received = mutableListOf<Byte>()
        // A second start keeps a single registered callback, and its newer handler is the one that
        // receives PCM: byte 1 arrives as 1, not 0.
        assertTrue(io.startAudio { received += 0 })
        assertTrue(io.startAudio { received += it[0] })
        assertEquals(1, callbacks.size)
        callbacks[0].onAudioReceived(byteArrayOf(1))
        // Once the stream reports inactive, further PCM is dropped.
        callbacks[0].onAudioStreamStateChanged(false)
        callbacks[0].onAudioReceived(byteArrayOf(2))
        assertEquals(listOf<Byte>(1), received)
        val callback = callbacks[0]
        // stopAudio unregisters the callback, and later calls on it deliver nothing.
        io.stopAudio()
        callback.onAudioReceived(byteArrayOf(3))
        assertTrue(callbacks.isEmpty())
        assertEquals(listOf<Byte>(1), received)

        // Levels are clamped to 0..100 before they reach the session.
        assertTrue(io.setBrightness(150))
        assertTrue(io.setBrightness(-5))
        assertEquals(listOf(100, 0), levels)
    }

    @Test
    fun aFailedOrThrowingStartOrARefusedBrightnessGivesFalse() {
        io.attach(session)
        start = { CxrResult(CxrResultCode.INVALID_PARAMETER) }
        assertFalse(io.startAudio {})
        start = { error("sdk") }
        assertFalse(io.startAudio {})
        val refusing = object : CxrSession() {
            override fun setGlassBrightness(level: Int) = CxrResult(CxrResultCode.INVALID_PARAMETER)
        }
        // Attaching another session replaces the first, and its refusal gives false.
        io.attach(refusing)
        assertFalse(io.setBrightness(50))
    }
}
