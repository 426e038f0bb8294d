package com.welmevex.tv.ui.details

import kotlin.jvm.internal.Lambda

// Maps an item index to the content type of the item at that index.
class QualityTypeAtLazy(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Int>
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * The index arrives boxed, and anything but a Number throws ClassCastException here.
     */
    override fun invoke(it: Any?): Any? = invoke((it as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
