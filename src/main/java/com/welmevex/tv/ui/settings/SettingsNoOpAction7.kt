package com.welmevex.tv.ui.settings

/**
 * Holds an empty callback that does nothing when it is invoked.
 */
private val SettingsNoOpAction7: () -> Unit = {}
