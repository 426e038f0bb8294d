package com.welmevex.tv.account

interface AccountStorage {
    fun read(): AccountTokens?
    fun save(value: AccountTokens)
    fun installationId(): String
    fun clear()

    /** Saves the tokens and binds them to the endpoint that issued them. */
    fun save(value: AccountTokens, endpoint: String) {
        // Tokens are saved before the endpoint is bound. With the default no-op binding, only the
        // tokens persist.
        save(value)
        bindSessionEndpoint(endpoint)
    }

    /** Returns the endpoint that issued the current session, when the storage tracks it. */
    fun sessionEndpoint(): String? = null

    /** Stores the endpoint that issued the current session; does nothing by default. */
    fun bindSessionEndpoint(endpoint: String) {
    }

    /** Key under which storages share one session coordinator. */
    val sessionCoordinationKey: Any get() = this
}
