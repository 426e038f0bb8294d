/*
 * Site sections, each tied to the relative path of its listing page.
 */
package com.welmevex.tv.data.model

enum class Category(val path: String) {
    NEW("/new-4k/"),
    MOVIES("/filmi-4k/"),
    CARTOONS("/multfilm-4k/"),
    SERIES("/seriali-4k/")
}
