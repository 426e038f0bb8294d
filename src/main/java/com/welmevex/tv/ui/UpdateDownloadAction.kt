package com.welmevex.tv.ui

import com.welmevex.tv.updates.UpdateController

/**
 * No-argument function that asks the held update controller to download each time it runs.
 */
internal class UpdateDownloadAction(
    private val updateController: UpdateController,
) : () -> Unit {
    override fun invoke() = updateController.download()
}
