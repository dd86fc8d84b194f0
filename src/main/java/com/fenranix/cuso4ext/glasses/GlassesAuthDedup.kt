package com.fenranix.cuso4ext.glasses

/**
 * Matches results to the most recently started request by sequence number, so that
 * only the pending request's result is accepted, and only once.
 */
class GlassesAuthDedup {

    private var seq = 0L
    private var pending = 0L
    private var inFlight = false

    /** Start a new request. Returns the seq assigned to it. */
    @Synchronized
    fun begin(): Long {
        // seq only grows: begin gives 1, then 2; accept(1) is false, accept(2) true, a second
        // accept(2) false.
        seq += 1
        pending = seq
        inFlight = true
        return pending
    }

    /** Seq of the most recently started request. */
    @Synchronized
    fun pendingSeq(): Long = pending

    /** True from [begin] until the pending request is accepted or cancelled. */
    @Synchronized
    fun isAwaitingResult(): Boolean = inFlight

    /** Returns true only for the pending seq while a result is awaited, then stops
     *  waiting so a repeated or stale seq returns false. */
    fun accept(candidate: Long): Boolean = synchronized(this) {
        if (!inFlight || candidate != pending) return@synchronized false
        inFlight = false
        true
    }

    /** Stop waiting for the pending request. */
    @Synchronized
    fun cancel() {
        // pending is kept, but accept returns false for it until the next begin.
        inFlight = false
    }
}
