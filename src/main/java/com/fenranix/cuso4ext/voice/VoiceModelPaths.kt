/*
 * Locates the KWS and ASR model directories and keyword file; requirePresent throws
 * IllegalArgumentException on the first missing or mis-sized asset, otherwise returns this for
 * chaining.
 */
package com.fenranix.cuso4ext.voice

import java.io.File

/** 两个语音模型在设备上的目录及关键词文件。 */
data class VoiceModelPaths(
    val kwsDir: File,
    val asrDir: File,
    val keywordsFile: File,
) {
    fun kws(name: String): File = File(kwsDir, name)
    fun asr(name: String): File = File(asrDir, name)

    /** 所有资产文件都必须存在且大小匹配，关键词文件也必须存在。 */
    fun requirePresent(): VoiceModelPaths {
        for (spec in listOf(VoiceModels.KWS, VoiceModels.ASR)) {
            // Picks kwsDir only when assetDir equals KWS_ASSET_DIR; any other spec reads from
            // asrDir.
            val dir = if (spec.assetDir == VoiceModels.KWS_ASSET_DIR) kwsDir else asrDir
            for (asset in spec.files) {
                val f = File(dir, asset.assetName)
                // A file of any other length fails even when present, as does a directory at that
                // path.
                require(f.isFile && f.length() == asset.bytes) {
                    "voice model missing/size mismatch: ${f.absolutePath}"
                }
            }
        }
        require(keywordsFile.isFile) { "keywords file missing: ${keywordsFile.absolutePath}" }
        return this
    }
}
