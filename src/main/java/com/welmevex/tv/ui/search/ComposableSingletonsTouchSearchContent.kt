/*
 * Holds four shared composable lambdas, each rendering one localized label as Text in a RowScope:
 * back, search, voice search and clearing history. Object properties are built once, so every
 * access returns the same lambda instance.
 */
package com.welmevex.tv.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.welmevex.tv.R

object `ComposableSingletons$TouchSearchContentKt` {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back))
    }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.search))
    }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.voice_search))
    }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.search_history_clear))
    }
}
