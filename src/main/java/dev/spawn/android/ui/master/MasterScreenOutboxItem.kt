/*
 * Builds a lazy-list item lambda that places the outbox and receipts section in a top-start
 * aligned box with 10 dp of bottom padding, passing every list and callback through unchanged.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.MasterReceipt
import dev.spawn.android.data.model.OutboxEntry

/** List item showing the outbox and receipts section with some space below it. */
internal fun masterScreenOutboxItem(
    outbox: List<OutboxEntry>,
    receipts: List<MasterReceipt>,
    onRetryOutbox: (String) -> Unit,
    onDiscardOutbox: (String) -> Unit,
    onDismissReceipt: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.padding(bottom = 10.dp), contentAlignment = Alignment.TopStart) {
        // The item holds no state of its own, so each recomposition shows whatever lists the
        // caller hands in, and every retry, discard or dismiss goes straight to the caller's
        // callbacks.
        OutboxAndReceiptsSection(
            outbox = outbox,
            receipts = receipts,
            onRetryOutbox = onRetryOutbox,
            onDiscardOutbox = onDiscardOutbox,
            onDismissReceipt = onDismissReceipt,
        )
    }
}
