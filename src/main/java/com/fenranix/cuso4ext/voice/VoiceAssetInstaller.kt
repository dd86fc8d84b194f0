/*
 * Copies the KWS and ASR model assets from the app package into filesDir/voice, writes the
 * keywords file and returns the checked paths. A model is skipped when its marker text, file sizes
 * and lack of .part leftovers all match. Otherwise each asset is streamed into a .part file,
 * checked for size and SHA-256, and renamed into place. The marker is written last, so an
 * interrupted install is redone on the next prepare.
 */
package com.fenranix.cuso4ext.voice

import android.content.Context
import java.io.File
import java.security.MessageDigest

class VoiceAssetInstaller(private val context: Context) {
    private val root = File(context.filesDir, ROOT_DIR)
    private val kwsDir = File(root, "kws")
    private val asrDir = File(root, "asr")
    private val keywordsFile = File(kwsDir, KEYWORDS_FILE)

    /**
     * Synchronized on the instance so that concurrent prepare calls on one installer cannot
     * interleave deletes and copies in the same directories.
     */
    @Synchronized
    fun prepare(progress: ((progress: VoiceInstallProgress) -> Unit)? = null): VoiceModelPaths {
        // The total always covers both models, but progress is reported only for assets that are
        // actually copied. If a model is already up to date, the final completed value stays below
        // totalBytes.
        val totalBytes = VoiceModels.KWS.totalBytes + VoiceModels.ASR.totalBytes
        var completed = 0L
        // Adds each asset's declared size to the running total and reports it. It runs after the
        // rename, so the reported bytes are already in place.
        fun copied(label: String, bytes: Long) {
            completed += bytes
            progress?.invoke(VoiceInstallProgress(completed, totalBytes, label))
        }

        installModel(VoiceModels.KWS, kwsDir) { name, bytes -> copied(name, bytes) }
        installModel(VoiceModels.ASR, asrDir) { name, bytes -> copied(name, bytes) }
        VoiceKeywordSpec.writeKeywordsFile(keywordsFile)
        return VoiceModelPaths(kwsDir, asrDir, keywordsFile).requirePresent()
    }

    private fun installModel(
        spec: VoiceModelSpec,
        destDir: File,
        onCopied: (assetName: String, bytes: Long) -> Unit,
    ) {
        val marker = File(destDir, MARKER_FILE)
        val expected = markerText(spec)
        if (isUpToDate(destDir, marker, expected, spec.files)) return

        if (!destDir.exists() && !destDir.mkdirs()) {
            throw IllegalStateException("cannot create ${destDir.absolutePath}")
        }
        // Old final files and .part leftovers are removed first, so a failed copy cannot leave an
        // old file next to new ones.
        spec.files.forEach { asset ->
            File(destDir, asset.assetName).delete()
            File(destDir, "${asset.assetName}$PART_SUFFIX").delete()
        }
        // Removing the marker before any copy means a crash partway through leaves no marker, and
        // isUpToDate then forces a full reinstall.
        marker.delete()

        spec.files.forEach { asset ->
            val assetPath = spec.assetPath(asset.assetName)
            val target = File(destDir, asset.assetName)
            val part = File(destDir, "${asset.assetName}$PART_SUFFIX")
            copyAsset(assetPath, part, asset.bytes)
            verifySha256(part, asset.sha256, assetPath)
            // File.renameTo does not promise to overwrite an existing target, so the old file is
            // deleted explicitly first.
            if (target.exists() && !target.delete()) {
                throw IllegalStateException("cannot replace ${target.absolutePath}")
            }
            if (!part.renameTo(target)) {
                throw IllegalStateException("cannot rename ${part.absolutePath}")
            }
            onCopied(asset.assetName, asset.bytes)
        }
        marker.writeText(expected, Charsets.UTF_8)
    }

    private fun copyAsset(assetPath: String, target: File, expectedBytes: Long) {
        context.assets.open(assetPath).use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(COPY_BUFFER)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    total += read
                }
                // Forces the bytes to storage before the size check and rename, so a renamed file
                // cannot be left with unwritten contents after power loss.
                output.fd.sync()
                // total counts the bytes read until read returns 0 or -1. A mismatch with the
                // declared size deletes the part file and aborts the whole install.
                if (total != expectedBytes) {
                    target.delete()
                    throw IllegalStateException("asset $assetPath size mismatch: $total != $expectedBytes")
                }
            }
        }
    }

    companion object {
        const val ROOT_DIR = "voice"
        const val KEYWORDS_FILE = "keywords.txt"
        const val MARKER_FILE = ".installed"
        const val PART_SUFFIX = ".part"
        const val INSTALLER_VERSION = 1

        private const val COPY_BUFFER = 256 * 1024

        /**
         * Any change to the installer version, model id or a file size changes this text, which
         * makes isUpToDate fail. For a model with two files the text has six lines.
         */
        fun markerText(spec: VoiceModelSpec): String = buildString {
            appendLine("installer=$INSTALLER_VERSION")
            appendLine("model=${spec.id}")
            appendLine("bytes=${spec.totalBytes}")
            appendLine("files=${spec.files.size}")
            spec.files.forEach { appendLine("${it.assetName}=${it.bytes}") }
        }

        fun isUpToDate(
            dir: File,
            marker: File,
            expectedMarker: String,
            assets: List<VoiceAsset>,
        ): Boolean {
            if (!dir.isDirectory || !marker.isFile) return false
            if (marker.readText(Charsets.UTF_8) != expectedMarker) return false
            return assets.all {
                val file = File(dir, it.assetName)
                file.isFile && file.length() == it.bytes && !File(dir, "${it.assetName}$PART_SUFFIX").exists()
            }
        }

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(COPY_BUFFER)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            return digest.digest().joinToString(separator = "") { "%02x".format(it) }
        }

        fun verifySha256(file: File, expected: String, label: String) {
            val actual = sha256(file)
            if (!actual.equals(expected, ignoreCase = true)) {
                file.delete()
                throw IllegalStateException("$label sha256 mismatch: $actual != $expected")
            }
        }
    }
}
