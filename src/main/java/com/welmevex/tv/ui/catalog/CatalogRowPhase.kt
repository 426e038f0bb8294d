package com.welmevex.tv.ui.catalog

import androidx.compose.ui.unit.Dp

import com.welmevex.tv.ui.common.CardGeometry

/** Catalog row body height: the card height plus two safe insets. */
val CatalogRowBodyHeight: Dp = CardGeometry.height + CardGeometry.safeInset + CardGeometry.safeInset
