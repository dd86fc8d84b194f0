/*
 * Stand-in for the glasses' CXR session SDK (a device), written from CxrSessionIo's calls:
 * the audio stream and brightness succeed as a connected pair of glasses would answer.
 */
package com.qualerix.cxr.session

interface IAudioCallback {
    fun onAudioReceived(data: ByteArray)
    fun onAudioStreamStateChanged(active: Boolean)
    fun onAudioError(code: Int, message: String?)
}

enum class CxrResultCode(val code: Int) { SUCCESS(0), INVALID_PARAMETER(-2) }

class CxrResult(val code: CxrResultCode) {
    val isSuccess: Boolean get() = code == CxrResultCode.SUCCESS
}

open class CxrSession {
    private val audioCallbacks = mutableListOf<IAudioCallback>()

    open fun addAudioCallback(callback: IAudioCallback) {
        audioCallbacks += callback
    }

    open fun removeAudioCallback(callback: IAudioCallback) {
        audioCallbacks -= callback
    }

    open fun startAudioStream(): CxrResult = streamState(true)

    open fun stopAudioStream(): CxrResult = streamState(false)

    open fun setGlassBrightness(level: Int): CxrResult =
        CxrResult(if (level in 0..100) CxrResultCode.SUCCESS else CxrResultCode.INVALID_PARAMETER)

    private fun streamState(active: Boolean): CxrResult {
        audioCallbacks.toList().forEach { it.onAudioStreamStateChanged(active) }
        return CxrResult(CxrResultCode.SUCCESS)
    }
}
