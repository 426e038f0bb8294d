package com.welmevex.tv.ui.details

import com.welmevex.tv.data.model.MovieDetails
import com.welmevex.tv.data.model.SeriesInfo
import com.welmevex.tv.data.model.TranslationOption

/**
 * What the film screen fetched last time, kept across navigations so returning to the page
 * can repaint from memory.
 */
class DetailsScreenCache(
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var loadedAt = 0L

    var details: MovieDetails? = null
        /**
         * Setting also stamps the load time that [freshDetails] ages against.
         */
        set(value) {
            field = value
            loadedAt = nowMillis()
        }

    fun freshDetails(maxAgeMillis: Long = Long.MAX_VALUE): MovieDetails? {
        val cached = details ?: return null
        // The default max age never expires. An entry is stale once its age reaches maxAgeMillis.
        if (nowMillis() - loadedAt < maxAgeMillis) return cached
        // Stale details also clear the series and balancer data, so none of it outlives the
        // details.
        details = null
        seriesInfo = null
        balancerTranslations = emptyList()
        balancerLoaded = false
        return null
    }

    // These fields do not restamp loadedAt. They are cleared only together with stale details.
    var seriesInfo: SeriesInfo? = null
    var balancerTranslations: List<TranslationOption> = emptyList()
    var balancerLoaded = false
}
