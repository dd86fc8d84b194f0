/*
 * Detects one utterance from a stream of PCM frames using an RMS energy gate on each frame.
 * Callers feed frames to accept() in order and read the SPEECH_STARTED and SPEECH_ENDED edges from
 * each returned VadFrame. Four mutable fields carry state between calls. Once an end is reported,
 * the detector is latched until reset() is called, so each new utterance needs a reset first.
 */
package com.fenranix.cuso4ext.voice

import kotlin.math.sqrt

/**
 * 基于 RMS 能量门限的语音端点检测。
 *
 * 按帧喂入 PCM，给出 SPEECH_STARTED / SPEECH_ENDED 边沿。
 * 开始后累计语音时长达到 [maxUtteranceMs]，或尾部静音达到 [trailingSilenceMs] 时结束；
 * 结束后不再处理帧，需调用 [reset] 才能复用。
 */
class VoiceVad(
    private val rmsThreshold: Float = DEFAULT_RMS_THRESHOLD,
    val minSpeechMs: Long = DEFAULT_MIN_SPEECH_MS,
    val trailingSilenceMs: Long = DEFAULT_TRAILING_SILENCE_MS,
    val maxUtteranceMs: Long = DEFAULT_MAX_UTTERANCE_MS,
) {
    /**
     * ended stays true after an end edge, and accept() then ignores every frame until reset().
     */
    private var started = false
    private var ended = false
    /**
     * speechAccMs adds up only loud frames and is never cleared by quiet ones; silenceAccMs is
     * zeroed by each loud frame, so only consecutive quiet frames count as trailing silence.
     */
    private var speechAccMs = 0L
    private var silenceAccMs = 0L

    /** 已累计的语音时长（毫秒），不含静音。 */
    val speechMs: Long get() = speechAccMs

    /** 累计语音时长是否达到 [minSpeechMs]。 */
    val longEnough: Boolean get() = speechAccMs >= minSpeechMs

    /** 已出现 SPEECH_STARTED 且尚未结束。 */
    val speaking: Boolean get() = started && !ended

    /** 清空全部状态。 */
    fun reset() {
        speechAccMs = 0L
        silenceAccMs = 0L
        started = false
        ended = false
    }

    /**
     * 处理一帧，[frameMs] 为该帧时长。
     * 空帧或检测已结束时返回默认结果。
     */
    fun accept(frame: FloatArray, frameMs: Long = DEFAULT_FRAME_MS): VadFrame {
        // An empty frame or a finished detection returns VadFrame() with its default values and
        // leaves every counter unchanged.
        if (frame.isEmpty() || ended) return VadFrame()
        val rms = rms(frame)
        return if (rms >= rmsThreshold) {
            speechAccMs += frameMs
            silenceAccMs = 0L
            if (!started) {
                started = true
                // The first loud frame can already reach the limit, for example a single 15000 ms
                // frame with the default limit, and then SPEECH_ENDED is returned with no
                // SPEECH_STARTED before it.
                if (speechAccMs >= maxUtteranceMs) {
                    ended = true
                    VadFrame(VadSignal.SPEECH_ENDED, true, VadEndReason.MAX_DURATION)
                } else {
                    VadFrame(VadSignal.SPEECH_STARTED, true)
                }
            } else if (speechAccMs >= maxUtteranceMs) {
                ended = true
                VadFrame(VadSignal.SPEECH_ENDED, true, VadEndReason.MAX_DURATION)
            } else {
                VadFrame(VadSignal.NONE, true)
            }
        } else {
            // Quiet frames before the start still add to silenceAccMs, but the first loud frame
            // clears it, so leading silence never counts toward the end.
            silenceAccMs += frameMs
            if (!started) {
                VadFrame(VadSignal.NONE, false)
            } else if (silenceAccMs >= trailingSilenceMs) {
                ended = true
                VadFrame(VadSignal.SPEECH_ENDED, true, VadEndReason.SILENCE)
            } else {
                VadFrame(VadSignal.NONE, true)
            }
        }
    }

    companion object {
        /** 默认 RMS 门限，按 [-1, 1] 浮点幅值计。 */
        const val DEFAULT_RMS_THRESHOLD = 0.012f

        const val DEFAULT_TRAILING_SILENCE_MS = 600L

        const val DEFAULT_MIN_SPEECH_MS = 300L

        const val DEFAULT_MAX_UTTERANCE_MS = 15_000L

        /**
         * accept() uses this duration when none is passed and does not check it against the real
         * frame length.
         */
        const val DEFAULT_FRAME_MS = 100L

        /** 帧去除直流分量后的均方根。 */
        fun rms(frame: FloatArray): Float {
            if (frame.isEmpty()) return 0f
            var sumSq = 0.0
            // 先减去均值，去掉直流偏移。
            val mean = frame.fold(0.0) { acc, v -> acc + v } / frame.size
            for (v in frame) {
                val d = v - mean
                sumSq += d * d
            }
            return sqrt(sumSq / frame.size).toFloat()
        }
    }
}
