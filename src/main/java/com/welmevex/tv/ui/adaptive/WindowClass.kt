package com.welmevex.tv.ui.adaptive

/** Width classes derived from the window width in dp. */
enum class WindowClass { COMPACT, MEDIUM, EXPANDED }
