/*
 * Declares the account operations: a login started by name, then polled or cancelled by its
 * secret, plus loading the profile, entitlements and devices, revoking a device, and logging out.
 */
package com.welmevex.tv.account

interface AccountSessionRepository {
    fun hasSession(): Boolean
    suspend fun startLogin(name: String): LoginChallenge
    suspend fun pollLogin(secret: String): LoginPoll
    suspend fun cancelLogin(secret: String)
    suspend fun loadAccount(): AccountProfile
    suspend fun loadEntitlements(): AccountEntitlements
    suspend fun devices(): List<AccountDevice>
    suspend fun revokeDevice(id: String)
    suspend fun logout()
}
