/*
 * Wraps the outbox and receipts section as a lazy list item with bottom spacing, passing the
 * captured lists and the three string-taking callbacks straight through.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.MasterReceipt
import dev.spawn.android.data.model.OutboxEntry

/**
 * The captured references are fixed for this instance, so showing different lists means building a
 * new one.
 */
internal class OutboxSectionItem(
    private val outbox: List<OutboxEntry>,
    private val receipts: List<MasterReceipt>,
    private val onRetryOutbox: (String) -> Unit,
    private val onDiscardOutbox: (String) -> Unit,
    private val onDismissReceipt: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 10 dp bottom padding separates the section from the next list item.
        Box(modifier = Modifier.padding(bottom = 10.dp)) {
            OutboxAndReceiptsSection(
                outbox = outbox,
                receipts = receipts,
                onRetryOutbox = onRetryOutbox,
                onDiscardOutbox = onDiscardOutbox,
                onDismissReceipt = onDismissReceipt
            )
        }
    }
}
