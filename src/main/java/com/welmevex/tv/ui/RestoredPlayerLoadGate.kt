package com.welmevex.tv.ui

/** Generation counter that lets callers discard results from superseded player loads. */
class RestoredPlayerLoadGate {
    private var generation = 0

    fun begin(): Int {
        generation += 1
        return generation
    }

    fun invalidate() {
        generation += 1
    }

    /**
     * Only the latest begin() token passes; invalidate() rejects all outstanding tokens.
     */
    fun accepts(token: Int): Boolean = generation == token
}
