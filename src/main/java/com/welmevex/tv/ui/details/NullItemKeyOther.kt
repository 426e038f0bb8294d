/*
 * Maps any item, including null, to a null key every time.
 */
package com.welmevex.tv.ui.details

private object NullItemKeyOther : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
