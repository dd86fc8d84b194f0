/*
 * Wraps a sherpa-onnx offline recognizer that turns 16 kHz float PCM into text. The native
 * recognizer is built lazily on the first ensureLoaded or recognize call and is reused until close
 * releases it. Loading, recognizing and closing are synchronized on the instance, so only one of
 * them runs at a time. Each recognize call opens a fresh stream, feeds it the whole waveform,
 * decodes, copies the native result and timings into an AsrResult, optionally logs it and releases
 * the stream. recognizeWav and recognizePcm16 convert their input and then delegate to recognize.
 */
package com.fenranix.cuso4ext.voice

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineStream
import java.io.Closeable
import java.io.File
import java.io.IOException

class AsrEngine(
    private val asrDir: File,
    private val kind: VoiceAsrKind = VoiceModels.ASR_KIND,
    private val numThreads: Int = DEFAULT_THREADS,
    private val diagnostics: VoiceDiagnostics? = null,
) : Closeable {

    /**
     * Null before the first load and after close; it is assigned only inside synchronized methods.
     */
    @Volatile
    private var recognizer: OfflineRecognizer? = null

    @Synchronized
    fun ensureLoaded() {
        // Repeated calls keep the existing recognizer instead of loading the model again.
        if (recognizer != null) return
        recognizer = OfflineRecognizer(config = buildConfig(kind, asrDir, numThreads))
    }

    /**
     * [samples] must be 16 kHz float PCM and must not be empty.
     */
    @Synchronized
    fun recognize(samples: FloatArray, sampleRate: Int = VoiceModels.SAMPLE_RATE): AsrResult {
        require(sampleRate == VoiceModels.SAMPLE_RATE) { "AsrEngine expects 16k PCM, got $sampleRate" }
        require(samples.isNotEmpty()) { "empty audio" }

        val loadStart = System.nanoTime()
        ensureLoaded()
        val engine = requireNotNull(recognizer)
        // Only the first call, or the first call after close, pays for loading; otherwise loadMs
        // is about 0.
        val loadMs = (System.nanoTime() - loadStart) / 1_000_000

        // Example: 32,000 samples at 16,000 Hz give 2,000 ms of audio.
        val audioMs = samples.size * 1000L / sampleRate
        val decodeStart = System.nanoTime()
        val stream: OfflineStream = engine.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            engine.decode(stream)
            val native = engine.getResult(stream)
            val decodeMs = (System.nanoTime() - decodeStart) / 1_000_000
            val result = AsrResult(
                text = native.text,
                language = native.lang,
                emotion = native.emotion,
                event = native.event,
                audioMs = audioMs,
                decodeMs = decodeMs,
            )
            diagnostics?.logAsr(kind, result.text.length, audioMs, loadMs, decodeMs)
            return result
        } finally {
            // Frees the native stream even when acceptWaveform, decode or getResult throws.
            stream.release()
        }
    }

    @Throws(IOException::class)
    fun recognizeWav(file: File): AsrResult {
        val pcm = VoiceWav.read(file)
        return recognize(pcm.samples, pcm.sampleRate)
    }

    /** 16 kHz [ShortArray] → float PCM inference. */
    fun recognizePcm16(samples: ShortArray): AsrResult =
        recognize(VoicePcm.shortsToFloats(samples), sampleRate = VoiceModels.SAMPLE_RATE)

    @Synchronized
    override fun close() {
        // Release errors are swallowed so the reference is still cleared; a later recognize then
        // reloads the model.
        runCatching { recognizer?.release() }
        recognizer = null
    }

    companion object {
        const val DEFAULT_THREADS = 2

        fun buildConfig(
            kind: VoiceAsrKind,
            asrDir: File,
            numThreads: Int = DEFAULT_THREADS,
        ): OfflineRecognizerConfig {
            // Both model kinds read the same two file names from asrDir.
            val tokens = File(asrDir, "tokens.txt").absolutePath
            val model = File(asrDir, "model.int8.onnx").absolutePath
            val features = FeatureConfig(sampleRate = VoiceModels.SAMPLE_RATE, featureDim = VoiceModels.FEATURE_DIM)

            val modelConfig = when (kind) {
                VoiceAsrKind.PARAFORMER -> OfflineModelConfig(
                    paraformer = OfflineParaformerModelConfig(model = model),
                    tokens = tokens,
                    numThreads = numThreads,
                    provider = "cpu",
                    modelType = kind.modelType,
                )
                // SenseVoice is fixed to Chinese with inverse text normalization switched on.
                VoiceAsrKind.SENSE_VOICE -> OfflineModelConfig(
                    senseVoice = OfflineSenseVoiceModelConfig(
                        model = model,
                        language = "zh",
                        useInverseTextNormalization = true,
                    ),
                    tokens = tokens,
                    numThreads = numThreads,
                    provider = "cpu",
                    modelType = kind.modelType,
                )
            }

            // Greedy search is used for both model kinds.
            return OfflineRecognizerConfig(
                featConfig = features,
                modelConfig = modelConfig,
                decodingMethod = "greedy_search",
            )
        }
    }
}
