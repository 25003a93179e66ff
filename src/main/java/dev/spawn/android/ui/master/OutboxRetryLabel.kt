/*
 * Renders the text of an outbox entry's retry action in the accent color, choosing between two
 * fixed labels by the entry's expiredHeld flag.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.OutboxEntry
import dev.spawn.android.ui.theme.SpawnColors

internal class OutboxRetryLabel(
    private val entry: OutboxEntry,
    private val colors: SpawnColors,
) {
    @Composable
    operator fun invoke() {
        // Entries with expiredHeld true get the first label and all others get the second.
        Text(
            text = if (entry.expiredHeld) "确认重发" else "立即重试",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = colors.accent,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
