/*
 * A command's reply is a finished result, a question, a send awaiting confirmation until
 * deadlineMs, or a cancellation.
 */
package com.fenranix.cuso4ext.voice

/** [VoiceCommandCenter] 对一句命令的答复。 */
sealed interface VoiceReply {
    data class Done(val result: VoiceActionResult) : VoiceReply
    data class Ask(val prompt: VoicePrompt) : VoiceReply
    data class Confirm(val prompt: VoicePrompt, val deadlineMs: Long) : VoiceReply
    class Cancelled : VoiceReply
}
