/*
 * Hands out one shared coordinator per storage coordination key, creating it on first request.
 */
package com.welmevex.tv.account

import java.util.WeakHashMap

internal object AccountSessionCoordinators {
    private val coordinators = WeakHashMap<Any, AccountSessionCoordinator>()

    /**
     * Synchronized so concurrent first requests for one key get the same coordinator.
     */
    @Synchronized
    fun shared(storage: AccountStorage): AccountSessionCoordinator {
        val key = storage.sessionCoordinationKey
        return coordinators.getOrPut(key) { AccountSessionCoordinator() }
    }
}
