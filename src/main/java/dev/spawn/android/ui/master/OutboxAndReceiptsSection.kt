/*
 * Draws one column of cards, outbox entries first and receipts after, with no state of its own.
 * Every action only reports the item's key to the caller, so a card changes or disappears only
 * when the caller passes new lists. Outbox cards use the warning tint and offer a retry chip and a
 * discard label. Receipt cards use the raised surface, take their accent colour from the receipt
 * state, and offer a close label.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.MasterReceipt
import dev.spawn.android.data.model.OutboxEntry
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens

/**
 * Messages still in the outbox (retry or discard each by its key), then the receipts of sent,
 * refused or discarded ones (dismiss each by its key).
 */
@Composable
internal fun OutboxAndReceiptsSection(
    outbox: List<OutboxEntry>,
    receipts: List<MasterReceipt>,
    onRetryOutbox: (String) -> Unit,
    onDiscardOutbox: (String) -> Unit,
    onDismissReceipt: (String) -> Unit,
) {
    // The theme tokens are read once here and shared by both loops.
    val colors = SpawnThemeTokens.colors
    // Both loops emit into this one Column, so the 8dp gap also separates the last outbox card
    // from the first receipt.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        outbox.forEach { entry ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SpawnRadius.nestedCard),
                color = colors.warningTint,
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The attempt suffix appears only when attempts > 0. For example, 2 attempts
                    // gives "待发 · <mode> · 已尝试 2 次", while 0 attempts leaves just "待发 · <mode>".
                    Text(
                        "待发 · ${entry.masterMode().label}" + if (entry.attempts > 0) " · 已尝试 ${entry.attempts} 次" else "",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.warning,
                    )
                    // Long message text is cut to three lines and ends with an ellipsis.
                    Text(entry.text, style = MaterialTheme.typography.bodySmall, color = colors.textPrimary, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // The error line is drawn only when lastError is non-null, so an entry that
                    // never failed shows no red text.
                    entry.lastError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.danger) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // clip comes before clickable so the press ripple stays inside the rounded
                        // tag shape. The chip's content is the value returned by
                        // OutboxRetryLabel(entry, colors), invoked at once with ().
                        Surface(
                            modifier = Modifier.clip(RoundedCornerShape(SpawnRadius.tag)).clickable { onRetryOutbox(entry.key) },
                            color = colors.surface,
                            shape = RoundedCornerShape(SpawnRadius.tag),
                        ) { OutboxRetryLabel(entry, colors)() }
                        // padding is applied after clickable, so the 10dp by 5dp padded area also
                        // counts as part of the tap target.
                        Text(
                            "丢弃",
                            style = MaterialTheme.typography.labelMedium,
                            color = colors.textSecondary,
                            modifier = Modifier
                                .clip(RoundedCornerShape(SpawnRadius.tag))
                                .clickable { onDiscardOutbox(entry.key) }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        )
                    }
                }
            }
        }
        // Receipt cards follow all outbox cards, in the order the caller lists them.
        receipts.forEach { receipt ->
            val tone = when (receipt.state) {
                // Only SENT and REFUSED get their own colour; every other state falls through to
                // the muted colour.
                MasterReceipt.ReceiptState.SENT -> colors.success
                MasterReceipt.ReceiptState.REFUSED -> colors.danger
                else -> colors.textMuted
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SpawnRadius.nestedCard),
                color = colors.surfaceRaised,
            ) {
                // The end padding is only 4dp because the close label brings its own 10dp
                // horizontal padding.
                Row(
                    modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the text column take all the width left over, which keeps
                    // the close label pinned at the row's end.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(receipt.detail, style = MaterialTheme.typography.labelMedium, color = tone)
                        // The mode label and message share a single line and are cut with an
                        // ellipsis.
                        Text(
                            "${receipt.mode.label} · ${receipt.text}",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Tapping close reports receipt.key to onDismissReceipt; removing the card is
                    // left to the caller.
                    Text(
                        "关闭",
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.textMuted,
                        modifier = Modifier
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable { onDismissReceipt(receipt.key) }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            }
        }
    }
}
