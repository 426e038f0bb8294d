package com.welmevex.tv.ui.details

import androidx.compose.runtime.MutableState

/** Reports whether the chosen primary button currently holds focus. */
internal fun focusChoice(
    target: PrimaryFocus,
    watchFocused: MutableState<Boolean>,
    favoriteFocused: MutableState<Boolean>,
): () -> Boolean = {
    if (target == PrimaryFocus.Watch) watchFocused.value else favoriteFocused.value
}
