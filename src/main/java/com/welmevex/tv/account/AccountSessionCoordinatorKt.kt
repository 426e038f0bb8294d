@file:JvmName("AccountSessionCoordinatorKt")

package com.welmevex.tv.account

/** Returns the shared coordinator for the storage's coordination key. */
fun accountSessionCoordinator(storage: AccountStorage): AccountSessionCoordinator =
    AccountSessionCoordinators.shared(storage)

/** Starts a new context generation and clears the stored session. */
fun invalidateAccountSessionContext(storage: AccountStorage) {
    // This uses the shared coordinator, so every holder of an older context generation sees it go
    // stale.
    accountSessionCoordinator(storage).invalidateContext(storage)
}
