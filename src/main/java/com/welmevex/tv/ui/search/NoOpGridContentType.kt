/*
 * Grid content-type callback that accepts an id and does nothing.
 */
package com.welmevex.tv.ui.search

private val NoOpGridContentType: (Long) -> Unit = {}
