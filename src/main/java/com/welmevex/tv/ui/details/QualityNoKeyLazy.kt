package com.welmevex.tv.ui.details

import kotlin.jvm.internal.Lambda

// Gives no content type for any item.
class QualityNoKeyLazy : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null

    companion object {
        /**
         * One shared instance is enough because the function holds no state.
         */
        @JvmField
        val INSTANCE = QualityNoKeyLazy()
    }
}
