/*
 * Item mapper that turns every item into null.
 */
package com.welmevex.tv.ui.search

private val NullItemMapper: (Any) -> Any? = { null }
