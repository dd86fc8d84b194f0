package com.fenranix.cuso4ext.glasses

/**
 * Outcome of an append: [Ok] with the index and resulting total, or [Rejected] with
 * the reason nothing was added.
 */
sealed interface GlassesAppendResult {
    /**
     * total is the count after this append; index locates the added entry.
     */
    data class Ok(val index: Int, val total: Int) : GlassesAppendResult
    data class Rejected(val reason: GlassesAppendReject) : GlassesAppendResult
}
