/*
 * Two ASR model choices, each pairing a model-type key with a display label.
 */
package com.fenranix.cuso4ext.voice

enum class VoiceAsrKind(val modelType: String, val displayName: String) {
    PARAFORMER("paraformer", "paraformer-zh-small int8"),
    SENSE_VOICE("sense_voice", "sense-voice int8"),
}
