/*
 * Grid key callback that accepts an id and has no effect.
 */
package com.welmevex.tv.ui.search

private val NoOpGridKey: (Long) -> Unit = {}
