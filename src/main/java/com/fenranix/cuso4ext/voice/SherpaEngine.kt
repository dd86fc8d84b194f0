package com.fenranix.cuso4ext.voice

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Voice-engine facade: installer resolution, then construction of standalone ASR / KWS
 * recognizers. Holds no native instances itself — the caller closes what it builds.
 */
class SherpaEngine(context: Context) : Closeable {
    /**
     * Holds the application context, so no Activity is kept alive by the engine.
     */
    private val appContext = context.applicationContext
    private val installer = VoiceAssetInstaller(appContext)
    private val diagnostics = VoiceDiagnostics(appContext)

    @Volatile
    private var installed: VoiceModelPaths? = null

    /** Resolve model paths through the installer. */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun prepare(progress: ((VoiceInstallProgress) -> Unit)? = null): VoiceModelPaths {
        // Read before the installer runs. After the first success, calls are never counted as an
        // install.
        val cold = installed == null
        val start = System.nanoTime()
        val paths = installer.prepare(progress)
        val installMs = (System.nanoTime() - start) / 1_000_000
        installed = paths
        // A cold call taking longer than FAST_PATH_MS is counted as a real install.
        diagnostics.logInstall(
            didInstall = cold && installMs > FAST_PATH_MS,
            assetBytes = VoiceModels.KWS.totalBytes + VoiceModels.ASR.totalBytes,
            installMs = installMs,
        )
        return paths
    }

    /**
     * Only the first call, or the first after close(), goes through the installer.
     */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun paths(): VoiceModelPaths = installed ?: prepare()

    /** Build a standalone ASR recognizer. Caller must [AsrEngine.close]. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun newAsr(kind: VoiceAsrKind = VoiceModels.ASR_KIND, numThreads: Int = AsrEngine.DEFAULT_THREADS): AsrEngine = AsrEngine(paths().requirePresent().asrDir, kind, numThreads, diagnostics)

    /** Build a standalone KWS spotter. Caller must [KwsDetector.close]. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun newKws(numThreads: Int = KwsDetector.DEFAULT_THREADS): KwsDetector {
        // Construction is cheap. The native spotter loads on ensureLoaded() or the first non-empty
        // accept().
        val paths = paths().requirePresent()
        return KwsDetector(paths.kwsDir, paths.keywordsFile, numThreads, diagnostics)
    }

    fun diagnostics(): VoiceDiagnostics = diagnostics

    /** Write the diagnostics report. */
    fun writeReport(): File? = diagnostics.writeReport()

    /** Drops the cached install resolution. */
    override fun close() {
        // Recognizers built earlier stay open. The next paths() call reruns the installer.
        installed = null
    }

    companion object {
        /**
         * A cold prepare() faster than this counts as a cache hit, not an install.
         */
        private const val FAST_PATH_MS = 1000
    }
}
