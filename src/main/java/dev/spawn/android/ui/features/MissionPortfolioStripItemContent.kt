/*
 * Renders one mission of the portfolio strip as a clickable row with a status dot, a one-line
 * title and a progress badge. It picks the mission at the given index, compares its id with
 * selectedId to decide highlighting, and passes the mission back through onSelect when tapped, so
 * the selection state stays with the caller.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.SpawnColors

// Lazy list item: one mission chip of the portfolio strip.
@Composable
fun LazyItemScope.MissionPortfolioStripItemContent(
    items: List<UnifiedMission>,
    index: Int,
    selectedId: Long?,
    c: SpawnColors,
    onSelect: (UnifiedMission) -> Unit,
) {
    val mission = items[index]
    // A null selectedId highlights no row.
    val selected = selectedId != null && mission.id == selectedId

    // Status dot: halted, live or finished, idle without tasks, otherwise working
    val dotColor = when {
        // Checks run in order, so a halted mission is red even when its progress is 100.
        mission.isHalted -> c.danger
        // Missing counts are treated as zero live items.
        mission.hasFeatures && (mission.featureMission?.counts?.live ?: 0) > 0 -> c.success
        (mission.progressPct ?: 0) >= 100 -> c.success
        // With no open tasks and no features, the dot is muted only when the task list is null or
        // empty; for example, zero open tasks plus two listed tasks gives accent.
        mission.openTasks <= 0 && !mission.hasFeatures ->
            if (mission.missionRecord?.tasks.isNullOrEmpty()) c.textMuted else c.accent
        else -> c.accent
    }
    // Halted beats progress: a halted mission at 42 shows the fixed label, while a running one at
    // 42 shows "42%".
    val badge = when {
        mission.isHalted -> "\u6682\u505c"
        mission.progressPct != null -> "${mission.progressPct}%"
        else -> mission.progressBadge
    }

    // Clipping comes before background and clickable, so the selected fill and the ripple both
    // keep the rounded corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .let { if (selected) it.background(c.surface) else it }
            .clickable { onSelect(mission) }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(5.dp)
                .clip(CircleShape)
                .background(dotColor)
        )
        // A blank title falls back to the mission id, e.g. "Mission #7".
        Text(
            text = mission.displayTitle.ifBlank { "Mission #${mission.id}" },
            modifier = Modifier.widthIn(max = 170.dp),
            color = if (selected) c.textPrimary else c.textSecondary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
        // Uses the danger color only for halted missions.
        Text(
            text = badge,
            color = if (mission.isHalted) c.danger else c.textMuted,
            maxLines = 1,
            style = monoTextStyle,
        )
    }
}
