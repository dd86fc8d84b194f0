/*
 * Describes one model as named asset files under a common directory, plus the archive they come
 * from with its size, hash and licence.
 */
package com.fenranix.cuso4ext.voice

/** Описание набора файлов модели и архива-источника. */
data class VoiceModelSpec(
    val id: String,
    val assetDir: String,
    val files: List<VoiceAsset>,
    val sourceUrl: String,
    val archiveBytes: Long,
    val archiveSha256: String,
    val license: String,
) {
    /**
     * This is the sum of the unpacked file sizes, not the archive size; for KWS it is 4,733,039.
     */
    val totalBytes: Long get() = files.sumOf { it.bytes }
    fun assetPath(assetName: String): String = "$assetDir/$assetName"
}
