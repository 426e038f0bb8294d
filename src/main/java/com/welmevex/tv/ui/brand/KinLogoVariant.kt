/*
 * Chooses the logo form KinLogo draws; splashLogoLayout returns only Stacked or Horizontal.
 */
package com.welmevex.tv.ui.brand

enum class KinLogoVariant {
    Mark,

    Horizontal,

    Stacked
}
