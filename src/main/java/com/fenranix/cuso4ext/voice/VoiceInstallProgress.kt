/*
 * Holds copy progress for one file; percent is copied×100/total clamped to 0..100, or 0 when total
 * ≤ 0.
 */
package com.fenranix.cuso4ext.voice

data class VoiceInstallProgress(
    val copiedBytes: Long,
    val totalBytes: Long,
    val file: String,
) {
    val percent: Int get() =
        if (totalBytes <= 0L) 0 else (copiedBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
}
