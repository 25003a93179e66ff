package dev.spawn.android.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.NodeState
import dev.spawn.android.ui.theme.SpawnThemeTokens

// Header row of the mesh node list: draws the node count, the filter chips with their issue count,
// and the stale-update warning.
@Composable
private fun MeshHeaderRow(
    list: List<NodeRow>,
    filter: NodeFilter,
    onFilterSelected: (NodeFilter) -> Unit,
    lastUpdate: String?,
) {
    val colors = SpawnThemeTokens.colors
    // A node matching several of these conditions is still counted once. The count covers whatever
    // list is passed in, not just the chips' current filter.
    val issueCount = list.count { it.state != NodeState.LIVE || it.lowBatteryDrain || it.effectiveDrained }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = colors.border.copy(alpha = 0.4f), thickness = 0.5.dp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${list.size} 台节点",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.5.sp, lineHeight = 22.sp),
            )
            // With no nodes the filter chips are hidden entirely, leaving only the count.
            if (list.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chips appear in the enum's declaration order.
                    NodeFilter.entries.forEach { chip ->
                        val selected = filter == chip
                        // The count is appended only when above zero, so the chip shows its bare
                        // label instead of a trailing 0.
                        val label = if (chip == NodeFilter.ISSUES && issueCount > 0) {
                            "${chip.label} $issueCount"
                        } else {
                            chip.label
                        }
                        // Clipping comes before clickable so the press ripple stays inside the
                        // rounded corners.
                        Column(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { onFilterSelected(chip) }
                                .padding(horizontal = 2.dp, vertical = 2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text(
                                label,
                                color = if (selected) colors.textPrimary else colors.textMuted,
                                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            // The underline is always laid out and only turns transparent when
                            // unselected, so every chip keeps the same height and selecting one
                            // doesn't shift the row.
                            Box(
                                modifier = Modifier
                                    .size(width = 14.dp, height = 1.5.dp)
                                    .clip(CircleShape)
                                    .background(if (selected) colors.textPrimary else Color.Transparent),
                            )
                        }
                    }
                }
            }
        }
        // A null lastUpdate means no warning line is drawn.
        if (lastUpdate != null) {
            Text(
                "节点状态未及时更新：$lastUpdate",
                color = colors.warning,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
