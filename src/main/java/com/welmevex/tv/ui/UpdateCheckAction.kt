package com.welmevex.tv.ui

import com.welmevex.tv.updates.UpdateController

/**
 * No-argument function that calls check on the held update controller each time it runs.
 */
internal class UpdateCheckAction(
    private val updateController: UpdateController,
) : () -> Unit {
    override fun invoke() = updateController.check()
}
