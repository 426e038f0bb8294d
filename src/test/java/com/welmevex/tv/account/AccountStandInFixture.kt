package com.welmevex.tv.account

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.delay
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welmevex.stubs.account.AccountServerStandIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

/** The account stand-in and a repository pointed at it, as AppContainer builds one. */
class AccountStandInFixture {
    val server = AccountServerStandIn().start()
    val context: Context = ApplicationProvider.getApplicationContext()
    val storage = SecureAccountStorage(context, "configured")
    private val client = OkHttpClient()

    fun repository(endpoint: String = server.origin) = AccountRepository(AccountApi(endpoint, client), storage)

    /** Stores a session the stand-in issued, as a finished sign-in leaves it. */
    fun signIn(): AccountServerStandIn.Session = server.issueSession().also {
        storage.save(AccountTokens(it.accessToken, it.refreshToken, it.deviceId), server.origin)
    }
}

suspend fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = withTimeout(15_000) { first(predicate) }

/** Owners drop a request while their previous job is still finishing: ask again until it lands. */
suspend fun <T> StateFlow<T>.askUntil(ask: () -> Unit, predicate: (T) -> Boolean) = withTimeout(15_000) {
    while (!predicate(value)) {
        ask()
        delay(50)
    }
}
