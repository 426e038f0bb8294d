/*
 * Three placeholder modes for a row: NONE, FULL_ROW, IN_ROW.
 */
package com.welmevex.tv.ui.catalog

enum class RowPlaceholderMode { NONE, FULL_ROW, IN_ROW }
