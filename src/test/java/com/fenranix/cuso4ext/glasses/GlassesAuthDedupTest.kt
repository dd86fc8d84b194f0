/*
 * Checks that begin hands out sequence numbers, that only the newest is accepted and only once,
 * and that cancel stops the wait.
 */
package com.fenranix.cuso4ext.glasses

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 6. */
class GlassesAuthDedupTest {
    @Test
    fun onlyTheNewestSeqIsAcceptedOnceAndCancelStopsWaiting() {
        val dedup = GlassesAuthDedup()
        val first = dedup.begin()
        val second = dedup.begin()
        assertFalse(dedup.accept(first))
        assertTrue(dedup.accept(second))
        assertFalse(dedup.accept(second))
        val third = dedup.begin()
        assertTrue(dedup.isAwaitingResult())
        dedup.cancel()
        assertFalse(dedup.isAwaitingResult())
        // After cancel the pending number is kept but no longer accepted.
        assertFalse(dedup.accept(third))
        assertEquals(third, dedup.pendingSeq())
    }
}
