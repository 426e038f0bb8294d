/*
 * Fixed composable lambdas for the details screen. Four are Coil SubcomposeAsyncImage slot bodies
 * for the loading and error states of poster and card images, and one is a back-button body. As
 * top-level vals, each is built once and can be passed to image or button calls as it is.
 */
package com.welmevex.tv.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.welmevex.tv.R
import com.welmevex.tv.ui.common.KinPosterPlaceholder

/**
 * All four image lambdas ignore both their scope and their painter state. Loading and error
 * therefore look identical: both show KinPosterPlaceholder.
 */
internal val posterLoadingPlaceholder: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading -> KinPosterPlaceholder() }

internal val posterErrorPlaceholder: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error) -> Unit = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error -> KinPosterPlaceholder() }

internal val cardLoadingPlaceholder: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading -> KinPosterPlaceholder() }

internal val cardErrorPlaceholder: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error) -> Unit = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error -> KinPosterPlaceholder() }

/**
 * The icon and text sit side by side in the caller's RowScope. The icon has a null
 * contentDescription because the text carries the label.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
internal val backButtonContent: @Composable (RowScope) -> Unit = @Composable { _: RowScope ->
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // The label is read through stringResource during composition, so it follows the current
        // locale.
        Text(text = stringResource(R.string.back))
    }
