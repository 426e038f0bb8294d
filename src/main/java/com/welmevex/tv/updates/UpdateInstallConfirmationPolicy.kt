package com.welmevex.tv.updates

/** Decides when update actions may start and how Android's install confirmation is shown. */
object UpdateInstallConfirmationPolicy {
    enum class Route { OPEN_IN_FOREGROUND, SHOW_NOTIFICATION, DEFER_TO_APP }

    /** A new check, download or install waits until no install is pending. */
    fun canStartNewAction(installPending: Boolean): Boolean = !installPending

    /**
     * A pending install can be continued once Android has asked for confirmation, or once its
     * session has been silent long enough to be checked and restarted.
     */
    fun canResume(persistedPending: Boolean, platformConfirmationActive: Boolean, pendingExpired: Boolean): Boolean =
        persistedPending && (platformConfirmationActive || pendingExpired)

    /** Opens the confirmation over the visible app, else posts a notification, else leaves it to the app. */
    fun choose(appVisible: Boolean, notificationsEnabled: Boolean): Route = when {
        appVisible -> Route.OPEN_IN_FOREGROUND
        notificationsEnabled -> Route.SHOW_NOTIFICATION
        else -> Route.DEFER_TO_APP
    }
}
