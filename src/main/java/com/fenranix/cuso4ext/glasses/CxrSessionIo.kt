/*
 * Wraps one attached CxrSession for audio streaming and brightness, logging failures to diag
 * instead of throwing them. attach must come before startAudio or setBrightness, both of which
 * return false while no session is set; detach stops audio and then drops the session. The audio
 * callback is registered on the first startAudio and removed in stopAudio. The streaming flag
 * gates whether incoming PCM chunks reach the current onPcm handler.
 */
package com.fenranix.cuso4ext.glasses

import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.IAudioCallback

/**
 * [GlassesSessionIo] backed by a CXR session: audio streaming and glasses brightness.
 *
 * Audio callbacks fire on an SDK thread and are forwarded to the `onPcm` set by the
 * latest [startAudio] call while streaming is active.
 */
class CxrSessionIo(private val diag: GlassesDiag) : GlassesSessionIo {

    private var session: CxrSession? = null
    /**
     * onPcm and streaming are read on the SDK callback thread and written by callers, so both are
     * volatile.
     */
    @Volatile
    private var onPcm: ((ByteArray) -> Unit)? = null
    @Volatile
    private var streaming = false
    /**
     * Not volatile; it is read and written only in startAudio and stopAudio.
     */
    private var callbackAdded = false

    private val audioCallback = object : IAudioCallback {
        override fun onAudioReceived(data: ByteArray) {
            if (streaming) onPcm?.invoke(data)
        }
        override fun onAudioStreamStateChanged(active: Boolean) {
            // The SDK's reported state overrides the flag set in startAudio, so chunks stop
            // flowing once the stream reports inactive.
            streaming = active
            diag.log("AUDIO", "stream active=$active")
        }
        override fun onAudioError(code: Int, message: String?) {
            diag.log("AUDIO", "error code=$code streaming=$streaming")
        }
    }

    override fun attach(session: CxrSession) {
        this.session = session
    }

    override fun detach() {
        stopAudio()
        session = null
    }

    override fun startAudio(onPcm: (ByteArray) -> Unit): Boolean {
        val s = session ?: return false.also { diag.log("AUDIO", "start ignored: no session") }
        this.onPcm = onPcm
        if (!callbackAdded) {
            runCatching { s.addAudioCallback(audioCallback) }
                .onFailure { diag.log("AUDIO", "addAudioCallback threw: ${it.javaClass.simpleName}") }
            // Set even when adding threw, so registration is not tried again until stopAudio
            // clears the flag.
            callbackAdded = true
        }
        val result = runCatching { s.startAudioStream() }
            .onFailure {
                diag.log("AUDIO", "startAudioStream threw: ${it.javaClass.simpleName}")
                // This returns from startAudio itself; onPcm stays set and streaming keeps its
                // previous value.
                return false
            }
            .getOrThrow()
        return if (result.isSuccess) {
            streaming = true
            diag.log("AUDIO", "startAudioStream sent")
            true
        } else {
            streaming = false
            diag.log("AUDIO", "startAudioStream failed: ${result.code.name}(${result.code.code})")
            false
        }
    }

    override fun stopAudio() {
        // Handler and flag are cleared first, so delivery stops even when there is no session to
        // stop.
        onPcm = null
        streaming = false
        val s = session ?: return
        runCatching { s.stopAudioStream() }
            .onFailure { diag.log("AUDIO", "stopAudioStream threw: ${it.javaClass.simpleName}") }
            .getOrNull()?.let { result ->
                if (!result.isSuccess) diag.log("AUDIO", "stopAudioStream code=${result.code.name}")
            }
        if (callbackAdded) {
            runCatching { s.removeAudioCallback(audioCallback) }
            callbackAdded = false
        }
    }

    /** Sets the glasses brightness, clamped to 0..100. */
    override fun setBrightness(level: Int): Boolean {
        val s = session ?: return false
        // For example, 150 is sent as 100 and -5 as 0.
        val clamped = level.coerceIn(0, 100)
        val result = runCatching { s.setGlassBrightness(clamped) }
            .onFailure { diag.log("DISPLAY", "setGlassBrightness threw: ${it.javaClass.simpleName}") }
            .getOrNull() ?: return false
        if (result.isSuccess) {
            diag.log("DISPLAY", "setGlassBrightness($clamped) sent")
            return true
        }
        diag.log("DISPLAY",
            "setGlassBrightness($clamped) failed: ${result.code.name}(${result.code.code})")
        return false
    }
}
