/*
 * One translation choice, where every field except name has a default.
 */
package com.welmevex.tv.data.model

data class TranslationOption(
    val name       : String,
    val id         : String? = null,
    val iframeUrl  : String? = null,
    val idFromBalancer: Boolean = false,
    val maxHeight  : Int = 0
)
