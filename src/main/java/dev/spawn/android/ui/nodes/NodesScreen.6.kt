package dev.spawn.android.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle

// Collapsible system-alert card: a header row with a count and a toggle, and,
// when expanded, the first eight alert rows with their subject, time and text.
@Composable
private fun OpenAlertsCollapsibleCard(
    list: List<OpenAlertRow>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.4f))
        // The clip is applied before clickable so the touch ripple stays inside the rounded shape.
        // The padding comes after clickable so the padded area also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(SpawnRadius.tag))
                .clickable(onClick = onToggle)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Thin warning accent bar with a fixed size. The very large corner radius rounds both
            // ends fully, whatever the height.
            Box(
                modifier = Modifier
                    .width(1.5.dp)
                    .height(16.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(colors.warning),
            )
            Spacer(Modifier.width(10.dp))
            // The weight makes the title take all the leftover width, which pushes the toggle
            // label to the right edge.
            Text(
                text = "系统告警 (${list.size})",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = if (expanded) "收起" else "查看明细",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Row content is composed only while expanded.
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the first eight rows are shown, but the header count uses the full list
                // size, so the header can show a larger number than the visible rows. With an
                // empty list, the header shows zero and expanding adds nothing.
                list.take(8).forEachIndexed { index, row ->
                    if (index > 0) {
                        // A divider is drawn only between rows, never above the first one.
                        HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.25f))
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(5.dp)
                                        .clip(CircleShape)
                                        .background(colors.warning),
                                )
                                // A subject that is empty or only whitespace falls back to the
                                // alert kind, so the label is never blank while kind has text.
                                Text(
                                    text = row.subject.ifBlank { row.kind },
                                    color = colors.textPrimary,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Text(
                                text = formatRelativeTime(row.firedAtMs),
                                color = colors.textMuted,
                                style = monoTextStyle,
                            )
                        }
                        // Long alert text is cut to two lines with an ellipsis so each row keeps a
                        // bounded height.
                        Text(
                            text = row.text,
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
