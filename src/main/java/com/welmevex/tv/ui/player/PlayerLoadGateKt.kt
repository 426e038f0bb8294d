package com.welmevex.tv.ui.player

/**
 * Waits for the load slot, then runs [load] only if [loadId] is still the current one of [gate].
 */
suspend fun loadWhenCurrent(
    gate: PlayerLoadGate,
    loadId: Long,
    awaitSlot: suspend () -> Unit,
    load: () -> Unit
) {
    awaitSlot()
    // The check runs after the wait, so a load superseded while waiting is dropped.
    if (gate.isCurrent(loadId)) load()
}
