/*
 * Builds a callback that hides the conflict reset prompt, then launches a coroutine in the given
 * scope that discards the account library's unconfirmed changes and reports the outcome through
 * importNotice. The prompt is closed before the work starts, so it stays closed whatever the
 * result.
 */
package com.welmevex.tv.ui.settings

import androidx.compose.runtime.MutableState
import com.welmevex.tv.data.library.sync.AccountLibraryCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun SettingsImportAction(
    importScope: CoroutineScope,
    showConflictResetPrompt: MutableState<Boolean>,
    accountLibrary: AccountLibraryCoordinator,
    importNotice: MutableState<String?>,
): () -> Unit = {
    showConflictResetPrompt.value = false
    importScope.launch {
        // The discard runs on the IO dispatcher, keeping the blocking work off the caller's
        // thread.
        val result = withContext(Dispatchers.IO) {
            // runCatching turns an exception from the discard into a failed Result, so a failure
            // becomes a notice instead of escaping the coroutine.
            runCatching { accountLibrary.discardUnconfirmedChanges() }
        }
        // After withContext returns, exactly one of the two notice texts is written.
        result.fold(
            onSuccess = {
                importNotice.value = "Сохранена локальная копия очереди. Сверка с сервером запущена."
            },
            onFailure = {
                importNotice.value = "Не удалось создать резервную копию. Изменения оставлены."
            }
        )
    }
}
