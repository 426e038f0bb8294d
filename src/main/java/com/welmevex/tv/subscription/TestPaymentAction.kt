/*
 * Renders a two-step test payment button: the first successful press stores an order id from the
 * repository, and the next press confirms that order and calls onConfirmed. While a call runs, the
 * button is disabled and its label changes. A failure shows an error line and keeps the stored
 * order id.
 */
package com.welmevex.tv.subscription

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text
import com.welmevex.tv.account.AccountRepository
import com.welmevex.tv.ui.common.KinSecondaryButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun TestPaymentAction(
    repository: AccountRepository,
    onConfirmed: () -> Unit,
) {
    // Keyed on repository, so a different repository discards the pending order, busy and error
    // state.
    var orderId by remember(repository) { mutableStateOf<String?>(null) }
    var isWorking by remember(repository) { mutableStateOf(false) }
    var hasError by remember(repository) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    KinSecondaryButton(
        modifier = Modifier.fillMaxWidth(),
        enabled = !isWorking,
        onClick = {
            isWorking = true
            hasError = false
            scope.launch {
                try {
                    // First press creates the test order, the second confirms it
                    val currentOrderId = orderId
                    if (currentOrderId == null) {
                        orderId = repository.startTestPayment()
                    } else {
                        repository.confirmTestPayment(currentOrderId)
                        onConfirmed()
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that the coroutine stops when the composition
                    // leaves, instead of showing up as an error.
                    throw e
                } catch (_: Exception) {
                    hasError = true
                } finally {
                    // Runs on success, failure and cancellation, so the button is re-enabled in
                    // each case.
                    isWorking = false
                }
            }
        },
        content = {
            Text(
                when {
                    isWorking -> "Проверяем тестовый заказ…"
                    // Uses the same order id check as the click handler, so the label names the
                    // step the next press runs.
                    orderId == null -> "Тестовая оплата · 149 ₽ без списания"
                    else -> "Подтвердить тестовую оплату"
                },
            )
        },
    )

    if (hasError) {
        Text("Не удалось обработать тестовый заказ. Повторите попытку.")
    }
}
