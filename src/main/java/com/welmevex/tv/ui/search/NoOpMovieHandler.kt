/*
 * Movie handler that ignores its argument and always returns null.
 */
package com.welmevex.tv.ui.search

import com.welmevex.tv.data.model.Movie

private val NoOpMovieHandler: (Movie) -> Nothing? = { null }
