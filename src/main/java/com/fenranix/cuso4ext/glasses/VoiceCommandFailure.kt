/*
 * Lists the three ways a voice command can fail: timeout, no recognized text, or error.
 */
package com.fenranix.cuso4ext.glasses

enum class VoiceCommandFailure { TIMEOUT, NO_TEXT, ERROR }
