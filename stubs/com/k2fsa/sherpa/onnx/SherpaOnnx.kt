/*
 * Stand-in for the sherpa-onnx speech engine and its model weights, which no registry here
 * serves for the JVM. Written from AsrEngine's and KwsDetector's calls: loading checks the
 * configured files as the engine does; recognition has no model, so it gives no words, and
 * the spotter reports the keywords file's first keyword for audio peaking at 0.5 or more.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.abs

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OfflineParaformerModelConfig(val model: String = "")

data class OfflineSenseVoiceModelConfig(
    val model: String = "",
    val language: String = "",
    val useInverseTextNormalization: Boolean = true,
)

data class OfflineModelConfig(
    val paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig,
    val decodingMethod: String = "greedy_search",
)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class KeywordSpotterConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig,
    val maxActivePaths: Int = 4,
    val keywordsFile: String = "",
    val keywordsScore: Float = 1.0f,
    val keywordsThreshold: Float = 0.25f,
    val numTrailingBlanks: Int = 1,
)

data class OfflineRecognizerResult(
    val text: String,
    val lang: String?,
    val emotion: String?,
    val event: String?,
)

data class KeywordSpotterResult(val keyword: String, val tokens: Array<String>, val timestamps: FloatArray)

private fun requireFiles(vararg paths: String) {
    for (path in paths) require(File(path).isFile) { "No such file: $path" }
}

class OfflineStream {
    private var samples = FloatArray(0)

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(assetManager: AssetManager? = null, config: OfflineRecognizerConfig) {
    init {
        val model = config.modelConfig
        requireFiles(model.paraformer.model.ifEmpty { model.senseVoice.model }, model.tokens)
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {}

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult("", null, null, null)

    fun release() {}
}

class OnlineStream {
    internal var pending = FloatArray(0)
    internal var peak = 0f

    /**
     * sampleRate is ignored and samples are only stored, whereas sherpa-onnx resamples input whose
     * rate differs from the feature config.
     */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        pending += samples
    }

    fun release() {
        pending = FloatArray(0)
    }
}

class KeywordSpotter(assetManager: AssetManager?, config: KeywordSpotterConfig) {
    private val display: String
    private val tokens: Array<String>

    init {
        val model = config.modelConfig
        val t = model.transducer
        requireFiles(t.encoder, t.decoder, t.joiner, model.tokens, config.keywordsFile)
        val line = File(config.keywordsFile).readLines().first()
        display = line.substringAfter(" @")
        tokens = line.substringBefore(" @").split(' ').toTypedArray()
    }

    fun createStream() = OnlineStream()

    /**
     * Ready as soon as any samples are pending, unlike sherpa-onnx, which waits until enough
     * feature frames exist for a decode step.
     */
    fun isReady(stream: OnlineStream) = stream.pending.isNotEmpty()

    fun decode(stream: OnlineStream) {
        // The peak only grows until reset, so one loud chunk keeps every later getResult reporting
        // the keyword; sherpa-onnx instead judges the audio with its model.
        stream.pending.forEach { stream.peak = maxOf(stream.peak, abs(it)) }
        stream.pending = FloatArray(0)
    }

    fun getResult(stream: OnlineStream) =
        if (stream.peak >= 0.5f) KeywordSpotterResult(display, tokens, FloatArray(0))
        else KeywordSpotterResult("", emptyArray(), FloatArray(0))

    fun reset(stream: OnlineStream) {
        stream.peak = 0f
    }

    fun release() {}
}
