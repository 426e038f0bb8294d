package com.welmevex.tv.ui.common

/** A rating worth showing: a positive score (zero and below mean "none", as RatingBadge draws them). */
fun eligibleRating(rating: Double?): Double? = rating?.takeIf { it > 0.0 }
