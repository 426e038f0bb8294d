/*
 * Keeps the latest catalog focus anchor, which stays null until update is first called.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.ui.common.CatalogFocusAnchor

class CatalogAnchorHolder {
    var anchor: CatalogFocusAnchor? = null

    fun update(newAnchor: CatalogFocusAnchor) {
        anchor = newAnchor
    }
}
