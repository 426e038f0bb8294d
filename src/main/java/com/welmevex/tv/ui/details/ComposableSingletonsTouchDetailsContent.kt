/*
 * Fixed composable lambdas for the touch variant of the details content: poster placeholders for
 * the loading and error states, and a text-only back-button body.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.welmevex.tv.R
import com.welmevex.tv.ui.common.KinPosterPlaceholder

/**
 * Like the non-touch poster lambdas, it ignores scope and state and always draws
 * KinPosterPlaceholder.
 */
internal val touchPosterLoadingPlaceholder: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading -> KinPosterPlaceholder() }

internal val touchPosterErrorPlaceholder: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error) -> Unit = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error -> KinPosterPlaceholder() }

/**
 * Unlike backButtonContent, this body has no arrow icon, only the localized back label.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
internal val touchBackButtonContent: @Composable (RowScope) -> Unit = @Composable { _: RowScope -> Text(text = stringResource(R.string.back)) }
