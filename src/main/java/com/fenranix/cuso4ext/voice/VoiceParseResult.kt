package com.fenranix.cuso4ext.voice

/** Результат разбора транскрипта: команда или уточнение. */
sealed interface VoiceParseResult {
    /**
     * Only Ok carries a command. Every other outcome asks the user again.
     */
    data class Ok(val command: VoiceCommand) : VoiceParseResult

    /** Неоднозначность или неполнота — уточняем голосом, не угадываем. */
    data class Clarify(
        val prompt: VoicePrompt,
        val intent: VoiceIntent = VoiceIntent.UNKNOWN,
        /** Какой именно слот не распознан. */
        val slot: String? = null,
    ) : VoiceParseResult

}
