/*
 * Shows a movie's description as a lazy-list item, handing the section the display title and the
 * description focus requester as the focus requester for its opener.
 */
package com.welmevex.tv.ui.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

import com.welmevex.tv.data.model.MovieDetails

internal class DescriptionItem(
    private val movie: MovieDetails,
    private val displayTitle: String,
    private val descriptionFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope) { DescriptionSection(movie.description, displayTitle, openerFocusRequester = descriptionFocusRequester) }
}
