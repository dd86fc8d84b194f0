/*
 * Runs SherpaEngine and VoiceAssetInstaller under Robolectric on model files created in the app's
 * files directory at each spec's pinned sizes. It covers preparing installed models, the install
 * checks on sizes, leftover part files and hashes, ASR on WAV and PCM input, keyword hits with
 * stream reset, and the diagnostics log and report.
 */
package com.fenranix.cuso4ext.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Jobs 8, 9, 10 and 20, on model files made here (sparse, at the pinned sizes) and the stubs/ engine. */
@RunWith(RobolectricTestRunner::class)
class SherpaEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = SherpaEngine(app)
    private val kwsDir = File(app.filesDir, "voice/kws")
    private val asrDir = File(app.filesDir, "voice/asr")

    /**
     * setLength gives each file its pinned size without writing content, and the marker records
     * the spec so isUpToDate accepts the directory.
     */
    private fun installModels() {
        for ((spec, dir) in listOf(VoiceModels.KWS to kwsDir, VoiceModels.ASR to asrDir)) {
            dir.mkdirs()
            spec.files.forEach { RandomAccessFile(File(dir, it.assetName), "rw").use { f -> f.setLength(it.bytes) } }
            File(dir, VoiceAssetInstaller.MARKER_FILE).writeText(VoiceAssetInstaller.markerText(spec))
        }
    }

    @Test
    fun upToDateModelsArePreparedAndAMissingAssetThrows() {
        // Before installModels no model files exist, and prepare throws IOException.
        assertThrows(IOException::class.java) { engine.prepare() }
        installModels()
        val progress = mutableListOf<VoiceInstallProgress>()
        // Everything is current, so no install progress is reported, and the keywords file sits in
        // the keyword directory with this content.
        val paths = engine.prepare { progress += it }
        assertEquals(VoiceModelPaths(kwsDir, asrDir, File(kwsDir, "keywords.txt")), paths)
        assertEquals("z ǐ t óng z ǐ t óng @紫铜紫铜\n", paths.keywordsFile.readText())
        assertTrue(progress.isEmpty())
    }

    @Test
    fun installChecksSizesPartFilesAndHashes() {
        installModels()
        val spec = VoiceModels.KWS
        val marker = File(kwsDir, VoiceAssetInstaller.MARKER_FILE)
        val expected = VoiceAssetInstaller.markerText(spec)
        assertTrue(VoiceAssetInstaller.isUpToDate(kwsDir, marker, expected, spec.files))
        // A leftover .part file alone makes the directory out of date, and so does a file of the
        // wrong size.
        File(kwsDir, "tokens.txt.part").createNewFile()
        assertFalse(VoiceAssetInstaller.isUpToDate(kwsDir, marker, expected, spec.files))
        File(kwsDir, "tokens.txt.part").delete()
        RandomAccessFile(File(kwsDir, "tokens.txt"), "rw").use { it.setLength(1) }
        assertFalse(VoiceAssetInstaller.isUpToDate(kwsDir, marker, expected, spec.files))

        val part = File(kwsDir, "x.part").apply { writeText("abc") }
        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // The digest comparison ignores letter case.
        VoiceAssetInstaller.verifySha256(part, abc.uppercase(), "x")
        // A mismatch throws IllegalStateException and deletes the checked part file.
        assertThrows(IllegalStateException::class.java) { VoiceAssetInstaller.verifySha256(part, "0".repeat(64), "x") }
        assertFalse(part.exists())
    }

    @Test
    fun recognizesA16kWavRejectsOtherRatesAndReloadsAfterClose() {
        installModels()
        val asr = engine.newAsr()
        val wav = File(app.filesDir, "a.wav")
        // 8000 samples at 16000 Hz give audioMs 500. This engine returns empty text and no
        // language.
        wav.writeBytes(VoiceWav.encodePcm16(FloatArray(8000) { 0.1f }, 16000))
        val result = asr.recognizeWav(wav)
        assertEquals(listOf("", null, 500L), listOf(result.text, result.language, result.audioMs))
        wav.writeBytes(VoiceWav.encodePcm16(FloatArray(4410), 44100))
        // Other sample rates and empty PCM are rejected.
        assertThrows(IllegalArgumentException::class.java) { asr.recognizeWav(wav) }
        assertThrows(IllegalArgumentException::class.java) { asr.recognizePcm16(ShortArray(0)) }

        // After close, the next call loads the model again, so removing the model file makes that
        // call fail.
        asr.close()
        File(asrDir, "model.int8.onnx").delete()
        assertThrows(IllegalArgumentException::class.java) { asr.recognizePcm16(ShortArray(160)) }
    }

    @Test
    fun aLoudBlockIsAHitAndResetsTheStream() {
        installModels()
        val kws = engine.newKws()
        // With the keywords file hidden, an empty block still returns no hits.
        File(kwsDir, "keywords.txt").renameTo(File(kwsDir, "keywords.bak"))
        assertEquals(emptyList<KwsHit>(), kws.accept(FloatArray(0)))
        File(kwsDir, "keywords.bak").renameTo(File(kwsDir, "keywords.txt"))

        // A quiet block gives no hit. A loud block of 8000 samples at 20000 gives one hit at 0.6f,
        // and the next quiet block gives none again.
        assertEquals(emptyList<KwsHit>(), kws.accept(FloatArray(1600) { 0.1f }))
        val wake = listOf("z", "ǐ", "t", "óng", "z", "ǐ", "t", "óng")
        assertEquals(listOf(KwsHit("紫铜紫铜", wake, 0.6f)), kws.acceptPcm16(ShortArray(8000) { 20000 }))
        assertEquals(emptyList<KwsHit>(), kws.accept(FloatArray(1600) { 0.1f }))
        kws.close()
    }

    @Test
    fun diagnosticsAreOffByDefaultKeepTheLast200LinesAndNoSpokenText() {
        val diagnostics = engine.diagnostics()
        diagnostics.log("off")
        assertTrue(diagnostics.dump().isEmpty())
        diagnostics.enabled = true
        // Enabling diagnostics is persisted in the voice_diag preferences.
        assertTrue(app.getSharedPreferences("voice_diag", 0).getBoolean("enabled", false))
        repeat(201) { diagnostics.log("line $it") }
        diagnostics.logKws("打开背光", 1500)
        diagnostics.logAsr(VoiceAsrKind.PARAFORMER, 4, 1000, 1, 2)
        val lines = diagnostics.dump()
        assertEquals(200, lines.size)
        assertTrue(lines.first().endsWith("line 3"))
        assertTrue(lines[198].endsWith("kws hit=other totalMs=1500"))
        assertTrue(lines.last().endsWith("asr kind=paraformer textLen=4 audioMs=1000 loadMs=1 decodeMs=2"))

        val report = engine.writeReport()!!
        assertEquals(File(app.filesDir, "voice/voice_report.txt"), report)
        assertTrue(report.readText().contains("enabled=true"))
    }
}
