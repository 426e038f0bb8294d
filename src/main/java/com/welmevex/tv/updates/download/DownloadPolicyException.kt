package com.welmevex.tv.updates.download

import java.io.IOException

/** Transport exception carrying a failure category and a message. */
internal class DownloadPolicyException(
    val failure: DownloadFailure,
    message: String,
) : IOException(message)
