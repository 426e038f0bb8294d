/*
 * Session update sink that drops the transform it receives without applying it.
 */
package com.welmevex.tv.ui.search

private val NoOpSessionUpdate: ((SearchSessionState) -> SearchSessionState) -> Unit = {}
