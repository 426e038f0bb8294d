/*
 * Function object that asks the update controller to continue installing, using the held activity.
 */
package com.welmevex.tv.ui

import android.app.Activity

import com.welmevex.tv.updates.UpdateController

internal class ContinueInstallAction(
    private val activity: Activity?,
    private val updateController: UpdateController,
) : () -> Unit {
    override fun invoke() {
        // With a null activity the call returns without reaching the controller.
        val currentActivity = activity ?: return
        updateController.continueInstall(currentActivity)
    }
}
