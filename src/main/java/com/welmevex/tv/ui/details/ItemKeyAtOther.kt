/*
 * Returns the key of the item at an index, via the given function.
 */
package com.welmevex.tv.ui.details

private class ItemKeyAtOther(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
