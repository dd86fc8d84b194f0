/*
 * One bundled asset file, identified by its name, expected byte length and SHA-256 hex digest.
 */
package com.fenranix.cuso4ext.voice

data class VoiceAsset(
    val assetName: String,
    val bytes: Long,
    val sha256: String,
)
