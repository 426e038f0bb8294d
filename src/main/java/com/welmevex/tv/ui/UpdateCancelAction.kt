package com.welmevex.tv.ui

import com.welmevex.tv.updates.UpdateController

/**
 * No-argument function that calls cancel on the held update controller and has no other effect.
 */
internal class UpdateCancelAction(
    private val updateController: UpdateController,
) : () -> Unit {
    override fun invoke() = updateController.cancel()
}
