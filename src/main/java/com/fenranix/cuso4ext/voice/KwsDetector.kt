/*
 * Wraps a sherpa-onnx keyword spotter and its single online stream so audio can be checked for
 * keywords block by block. accept loads the spotter lazily through ensureLoaded, pushes the block
 * into the stream, decodes everything buffered, and returns at most one hit. After a hit the
 * stream is reset and the sample counter restarts, so timestamps count from the last hit or reset.
 * The stateful methods lock on the instance; close frees the native objects, and a later accept
 * loads them again.
 */
package com.fenranix.cuso4ext.voice

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.Closeable
import java.io.File

/**
 * Streaming keyword spotter over 16 kHz PCM. Blocks are decoded as they arrive; on a hit the
 * stream is reset.
 */
class KwsDetector(
    private val kwsDir: File,
    private val keywordsFile: File,
    private val numThreads: Int = DEFAULT_THREADS,
    private val diagnostics: VoiceDiagnostics? = null,
) : Closeable {
    /**
     * Null until ensureLoaded and again after close; stream is set and cleared alongside it.
     */
    @Volatile
    private var spotter: KeywordSpotter? = null
    private var stream: OnlineStream? = null
    /**
     * Samples fed since the last load, hit, reset or close; drives the fallback timestamp and the
     * logged milliseconds.
     */
    private var fedSamples: Long = 0

    /** Construct the native spotter and its stream if not loaded yet. */
    @Synchronized
    fun ensureLoaded() {
        // Repeated calls are no-ops, so accept can call this on every block.
        if (spotter != null) return
        val s = KeywordSpotter(null, buildConfig(kwsDir, keywordsFile, numThreads))
        spotter = s
        // The stream is created from this spotter and is released before it in close.
        stream = s.createStream()
    }

    /**
     * Feed a block; returns the spotted keyword, if any. Loads the spotter on first use.
     */
    @Synchronized
    fun accept(samples: FloatArray, sampleRate: Int = VoiceModels.SAMPLE_RATE): List<KwsHit> {
        // Any other rate fails with IllegalArgumentException rather than being resampled.
        require(sampleRate == VoiceModels.SAMPLE_RATE) { "KwsDetector expects 16k PCM, got $sampleRate" }
        // An empty block returns before loading, so it never builds the native spotter.
        if (samples.isEmpty()) return emptyList()
        ensureLoaded()
        val spotter = requireNotNull(spotter)
        val stream = requireNotNull(stream)
        stream.acceptWaveform(samples, sampleRate)
        // Drain every buffered frame so the result covers all audio fed so far.
        while (spotter.isReady(stream)) spotter.decode(stream)
        val result = spotter.getResult(stream)
        fedSamples += samples.size
        val keyword = result.keyword
        if (keyword.isNullOrEmpty()) return emptyList()
        // Without result timestamps, hit time is samples over rate: 24000 samples at 16000 Hz
        // gives 1.5 s.
        val hit = KwsHit(
            keyword = keyword,
            tokens = result.tokens?.toList().orEmpty(),
            timestampSec = result.timestamps?.firstOrNull() ?: (fedSamples.toFloat() / sampleRate),
        )
        // Integer division: 8000 samples at 16000 Hz logs 500 ms.
        diagnostics?.logKws(hit.keyword, fedSamples * 1000 / sampleRate)
        spotter.reset(stream) // so the same phrase isn't reported again
        // Restarting with the stream keeps the next hit's time measured from here.
        fedSamples = 0
        return listOf(hit)
    }

    /**
     * The rate passed is always the expected one, so this never trips the require.
     */
    fun acceptPcm16(samples: ShortArray): List<KwsHit> = accept(VoicePcm.shortsToFloats(samples), VoiceModels.SAMPLE_RATE)

    @Synchronized
    fun reset() {
        // Does not load the spotter; with nothing loaded there is nothing to reset.
        val s = spotter ?: return
        val st = stream ?: return
        s.reset(st)
        fedSamples = 0
    }

    @Synchronized
    override fun close() {
        // Each release is wrapped so one failure still lets the other run and both fields clear.
        runCatching { stream?.release() }
        stream = null
        runCatching { spotter?.release() }
        spotter = null
        fedSamples = 0
    }

    companion object {
        /**
         * Resolved inside kwsDir by buildConfig, together with tokens.txt.
         */
        const val KWS_ENCODER = "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
        const val KWS_DECODER = "decoder-epoch-12-avg-2-chunk-16-left-64.onnx"
        const val KWS_JOINER = "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx"

        const val KEYWORDS_SCORE = 1.0f
        const val KEYWORDS_THRESHOLD = 0.25f

        const val DEFAULT_THREADS = 2
        const val MAX_ACTIVE_PATHS = 4
        const val NUM_TRAILING_BLANKS = 2

        /**
         * Builds the config without an instance; every model path is made absolute.
         */
        fun buildConfig(kwsDir: File, keywordsFile: File, numThreads: Int = DEFAULT_THREADS): KeywordSpotterConfig = KeywordSpotterConfig(
            featConfig = FeatureConfig(sampleRate = VoiceModels.SAMPLE_RATE, featureDim = VoiceModels.FEATURE_DIM),
            modelConfig = OnlineModelConfig(
                transducer = OnlineTransducerModelConfig(
                    encoder = File(kwsDir, KWS_ENCODER).absolutePath,
                    decoder = File(kwsDir, KWS_DECODER).absolutePath,
                    joiner = File(kwsDir, KWS_JOINER).absolutePath,
                ),
                tokens = File(kwsDir, "tokens.txt").absolutePath,
                numThreads = numThreads,
                debug = false,
                provider = "cpu",
                modelType = VoiceModels.KWS_MODEL_TYPE,
            ),
            maxActivePaths = MAX_ACTIVE_PATHS,
            keywordsFile = keywordsFile.absolutePath,
            keywordsScore = KEYWORDS_SCORE,
            keywordsThreshold = KEYWORDS_THRESHOLD,
            numTrailingBlanks = NUM_TRAILING_BLANKS,
        )
    }
}
