/*
 * Draws a touch search screen: a back button and single-line query field, a row with a search
 * button and an optional voice button, an optional voice notice, and a body chosen by the phase.
 * The composable holds no search state of its own. The query, phase, results, error, history and
 * voice flags all come in as parameters, and every user action goes out through a callback, so the
 * caller owns the state and recomposes this with new values. The body shows history chips, a
 * loading state, an error with retry, an empty message or a results grid, and any other phase
 * draws nothing.
 */
package com.welmevex.tv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.welmevex.tv.R
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.catalog.catalogItemKey
import com.welmevex.tv.ui.common.KinEmptyState
import com.welmevex.tv.ui.common.KinErrorState
import com.welmevex.tv.ui.common.KinLoadingState
import com.welmevex.tv.ui.common.KinSecondaryButton
import com.welmevex.tv.ui.common.MovieCard
import com.welmevex.tv.ui.theme.Kin4ikTheme
import java.util.Locale

/**
 * The query field and the phase switch both follow the incoming parameters, so the screen only
 * changes after the caller passes new values back. The index given to onMovieClick is the movie's
 * position in results, and ratingLookup is called for each visible card whenever it composes.
 */
@Composable
fun TouchSearchContent(
    query: String,
    phase: SearchUiPhase,
    results: List<Movie>,
    error: String?,
    history: List<String>,
    voiceNotice: String?,
    voiceAvailable: Boolean,
    onQueryChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onHistorySelected: (String) -> Unit,
    onClearHistory: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onVoice: () -> Unit,
    onMovieClick: (Movie, Int) -> Unit,
    ratingLookup: (Movie) -> Double?,
    modifier: Modifier = Modifier
) {
    val dims = Kin4ikTheme.dimensions
    val colors = Kin4ikTheme.colors
    val radii = Kin4ikTheme.radii

    // imePadding shrinks the column while the soft keyboard is open, so the weighted body area
    // gives up height instead of being hidden under the keyboard.
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = dims.spaceSm, vertical = dims.spaceXs)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dims.spaceXs)
        ) {
            KinSecondaryButton(onBack) {
                Text(stringResource(R.string.back))
            }

            // The field is controlled: each edit goes to onQueryChange, and the visible text
            // changes only when the caller passes the new query back. ImeAction.Search makes the
            // keyboard's action key call onSubmit, the same callback the Search button uses.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .background(colors.surface, RoundedCornerShape(radii.lg))
                    .border(1.dp, colors.outline, RoundedCornerShape(radii.lg))
                    .padding(horizontal = dims.spaceSm, vertical = dims.spaceMd),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.textPrimary),
                cursorBrush = SolidColor(colors.focusAccent),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint appears only while the query is empty. It sits in the same Box
                        // as innerTextField and both align to CenterStart, so the cursor is drawn
                        // over the hint.
                        if (query.isEmpty()) {
                            Text(
                                text = stringResource(R.string.search_hint),
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dims.spaceXs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            KinSecondaryButton(onSubmit) { Text(stringResource(R.string.search)) }
            // Hiding the voice button does not hide voiceNotice, which is shown below whenever it
            // is non-null.
            if (voiceAvailable) {
                KinSecondaryButton(onVoice) { Text(stringResource(R.string.voice_search)) }
            }
        }

        voiceNotice?.let { notice ->
            Text(
                text = notice,
                color = colors.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.height(dims.spaceSm))

        // weight(1f) gives the body all the height left over after the top rows and the spacer, so
        // the lazy grid and the history row get a bounded area to fill.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (phase) {
                SearchUiPhase.HISTORY -> {
                    Column(verticalArrangement = Arrangement.spacedBy(dims.spaceSm)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                stringResource(R.string.search_history_title),
                                style = MaterialTheme.typography.titleMedium,
                                color = colors.textPrimary
                            )
                            // The Clear button appears only when there is history to clear.
                            if (history.isNotEmpty()) {
                                KinSecondaryButton(onClearHistory) {
                                    Text(stringResource(R.string.search_history_clear))
                                }
                            }
                        }
                        if (history.isEmpty()) {
                            Text(
                                text = stringResource(R.string.search_history_empty),
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        } else {
                            LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(dims.spaceXs),
                                contentPadding = PaddingValues(vertical = dims.spaceXs)
                            ) {
                                // Keys are lowercased with Locale.ROOT, so they do not depend on
                                // the device locale. Because of this, entries that differ only by
                                // case, such as "Matrix" and "matrix", get the same key. The
                                // history list must therefore have no case-insensitive duplicates,
                                // since a lazy list does not allow equal keys.
                                items(history, key = { it.lowercase(Locale.ROOT) }) { item ->
                                    KinSecondaryButton({ onHistorySelected(item) }) { Text(item) }
                                }
                            }
                        }
                    }
                }

                SearchUiPhase.LOADING -> KinLoadingState(stringResource(R.string.search_loading))

                // A null error falls back to the generic search error string. onRetry is passed
                // through unchanged for the caller to rerun the search.
                SearchUiPhase.ERROR -> KinErrorState(
                    message = error ?: stringResource(R.string.search_error),
                    onRetry = onRetry
                )

                SearchUiPhase.EMPTY -> KinEmptyState(message = stringResource(R.string.no_results))

                SearchUiPhase.RESULTS -> {
                    // GridCells.Adaptive fits as many columns of at least 154dp as the width
                    // allows. For example, about 640dp gets four columns, because five would need
                    // 770dp even before spacing. The larger bottom padding leaves room after the
                    // last row when the grid is scrolled to the end.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(154.dp),
                        contentPadding = PaddingValues(
                            start = dims.spaceXs,
                            end = dims.spaceXs,
                            top = dims.spaceXs,
                            bottom = dims.spaceXl
                        ),
                        verticalArrangement = Arrangement.spacedBy(dims.spaceMd),
                        horizontalArrangement = Arrangement.spacedBy(dims.spaceXs),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // catalogItemKey keeps each card's item identity tied to its movie rather
                        // than its position when results change.
                        itemsIndexed(results, key = { _, movie -> catalogItemKey(movie) }) { index, movie ->
                            MovieCard(
                                movie = movie,
                                onClick = { onMovieClick(movie, index) },
                                rating = ratingLookup(movie)
                            )
                        }
                    }
                }

                else -> Unit
            }
        }
    }
}
