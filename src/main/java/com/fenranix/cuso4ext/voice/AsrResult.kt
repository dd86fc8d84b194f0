/*
 * Holds the recognized text, optional language, emotion and event tags, and the audio and decode
 * durations in milliseconds.
 */
package com.fenranix.cuso4ext.voice

data class AsrResult(
    val text: String,
    val language: String?,
    val emotion: String?,
    val event: String?,
    val audioMs: Long,
    val decodeMs: Long,
)
