/*
 * Lower-cases a query with the root locale, so the result doesn't depend on device language.
 */
package com.welmevex.tv.ui.search

import java.util.Locale

private val LowercaseQuery: (String) -> String = { it.lowercase(Locale.ROOT) }
