/*
 * Closed set of account actions: revoke one device by id and name, or log out.
 */
package com.welmevex.tv.account.components

sealed interface PendingAccountAction {
    data class Revoke(
        val deviceId: String,
        val deviceName: String,
    ) : PendingAccountAction

    data object Logout : PendingAccountAction
}
