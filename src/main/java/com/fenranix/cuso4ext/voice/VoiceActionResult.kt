/*
 * Result record pairing a success flag with a VoicePrompt, its arguments, and two flags that
 * default to false.
 */
package com.fenranix.cuso4ext.voice

data class VoiceActionResult(
    val success: Boolean,
    val prompt: VoicePrompt,
    val args: List<Any?> = emptyList(),
    val effective: Boolean = false,
    val silent: Boolean = false,
)
