package com.welmevex.tv.ui.settings

/**
 * Holds an empty callback that takes a String and a Boolean, ignores both and does nothing.
 */
private val SettingsNoOpChange = { _: String, _: Boolean -> }
