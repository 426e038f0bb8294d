package com.welmevex.tv.ui.details

import kotlin.jvm.internal.Lambda

// Maps an item index to the key of the item at that index.
class QualityKeyAtLazy(
    private val key: Function1<Any, Any>,
    private val items: List<Int>
) : Lambda<Any>(1), Function1<Any?, Any> {
    /**
     * The index arrives boxed, and anything but a Number throws ClassCastException.
     */
    override fun invoke(it: Any?): Any = invoke((it as Number).toInt())

    fun invoke(index: Int): Any = key(items[index])
}
