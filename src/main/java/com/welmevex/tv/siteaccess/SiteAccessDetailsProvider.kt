package com.welmevex.tv.siteaccess

import com.welmevex.tv.data.model.MovieDetails

internal interface SiteAccessDetailsProvider {
    suspend fun getMovieDetails(mirror: String, path: String): MovieDetails
    val cacheContext: Any?
        get() = Unit
}
