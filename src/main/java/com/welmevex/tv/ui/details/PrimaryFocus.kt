package com.welmevex.tv.ui.details

/**
 * Which primary action gets focus on the details page: Watch when the film can play,
 * otherwise Favorite.
 */
internal enum class PrimaryFocus { Watch, Favorite }
