package com.welmevex.tv.ui

import com.welmevex.tv.updates.UpdateController

/**
 * No-argument function that calls retry on the held update controller and has no other effect.
 */
internal class UpdateRetryAction(
    private val updateController: UpdateController,
) : () -> Unit {
    override fun invoke() = updateController.retry()
}
