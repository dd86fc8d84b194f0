/*
 * Names the two capture modes, SINGLE and MULTI; their behavior is defined elsewhere.
 */
package com.fenranix.cuso4ext.voice

enum class CaptureModeSlot {
    SINGLE,
    MULTI,
}
