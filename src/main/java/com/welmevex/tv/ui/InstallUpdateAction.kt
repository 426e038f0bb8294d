/*
 * Asks the update controller to install using the held activity; with no activity it simply
 * returns.
 */
package com.welmevex.tv.ui

import android.app.Activity

import com.welmevex.tv.updates.UpdateController

internal class InstallUpdateAction(
    private val activity: Activity?,
    private val updateController: UpdateController,
) : () -> Unit {
    override fun invoke() {
        val currentActivity = activity ?: return
        updateController.install(currentActivity)
    }
}
