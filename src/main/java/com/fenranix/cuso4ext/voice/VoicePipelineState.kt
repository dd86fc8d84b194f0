/*
 * The three states of the voice pipeline: idle, listening, command.
 */
package com.fenranix.cuso4ext.voice

enum class VoicePipelineState { IDLE, LISTENING, COMMAND }
