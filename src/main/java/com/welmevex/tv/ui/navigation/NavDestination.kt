/*
 * Lists the navigation destinations, each pairing a drawable resource for its icon with a string
 * resource for its label.
 */
package com.welmevex.tv.ui.navigation

import com.welmevex.tv.R

enum class NavDestination(
    val iconRes: Int,
    val labelRes: Int
) {
    CATALOG(R.drawable.ic_home, R.string.nav_catalog),
    SEARCH(R.drawable.ic_search, R.string.nav_search),
    FAVORITES(R.drawable.ic_favorite, R.string.nav_favorites),
    HISTORY(R.drawable.ic_history, R.string.nav_history),
    SETTINGS(R.drawable.ic_settings, R.string.nav_settings)
}
