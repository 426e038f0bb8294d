/*
 * Enumerates the player menus that can be active, NONE included.
 */
package com.welmevex.tv.ui.player

enum class ActiveMenu { NONE, SETTINGS, QUALITY, AUDIO, TRANSLATION, EPISODES }
