/*
 * A function that accepts any item and always returns null.
 */
package com.welmevex.tv.ui.catalog

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
