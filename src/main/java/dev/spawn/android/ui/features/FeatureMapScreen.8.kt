package dev.spawn.android.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.Feature
import dev.spawn.android.data.model.FeatureState
import dev.spawn.android.ui.components.featureStateColors
import dev.spawn.android.ui.components.MinimalStatusText
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle

// Draws a single row of the feature tree: its expand toggle, title, status,
// blocked note, identifier and branch counts.

@Composable
private fun FeatureTreeRowContent(
    item: FlattenedTreeItem,
    feature: Feature,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    reasonText: String? = null
) {
    val colors = SpawnThemeTokens.colors
    val (statusColor, _, statusBg) = featureStateColors(feature.state, colors)
    val blocked = feature.blocked
    // A null or blank reasonText never counts as a match, so a blocked feature then always gets
    // its stripe and badge.
    val hasBlockReason = blocked != null && !reasonText.isNullOrBlank()
    // The badge and stripe are hidden when the caller's reasonText matches blocked.reason after
    // trimming, ignoring case. If blocked.reason is null, the comparison is false, so the badge
    // still shows.
    val sameReason = hasBlockReason && blocked?.reason?.trim().equals(reasonText?.trim(), ignoreCase = true)

    // IntrinsicSize.Min gives the row a height equal to its content, so the stripe's fillMaxHeight
    // matches the column instead of the incoming maximum constraint.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The stripe is inset 12dp at top and bottom, so it is 24dp shorter than the row content.
        if (blocked != null && !sameReason) {
            Box(
                modifier = Modifier
                    .padding(start = 2.dp, top = 12.dp, bottom = 12.dp)
                    .width(1.5.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(999.dp))
                    .background(colors.danger)
            )
        }
        // The caller's modifier goes on this column, not the outer row. The weight takes whatever
        // width the stripe leaves.
        Column(
            modifier = modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // F1: First Line - Expand + Title + State
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (item.hasChildren) {
                    // Only this icon is clickable, so the onClick given to this row fires only on
                    // the toggle and only for rows with children.
                    Icon(
                        imageVector = if (item.expanded) Icons.Rounded.KeyboardArrowDown else Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                        contentDescription = if (item.expanded) "折叠" else "展开",
                        modifier = Modifier
                            .size(20.dp)
                            .clickable(onClick = onClick),
                        tint = colors.textMuted
                    )
                }
                Text(
                    modifier = Modifier.weight(1f),
                    text = feature.title,
                    style = if (selected) {
                        // Selected rows use a larger, heavier title, so row height changes with
                        // selection.
                        MaterialTheme.typography.titleSmall.copy(fontSize = 14.5.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
                    } else {
                        MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)
                    },
                    color = colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // PLANNED shows a plain muted label instead of the coloured status chip.
                if (feature.state == FeatureState.PLANNED) {
                    Text(
                        text = "\u89c4\u5212",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.textMuted,
                        maxLines = 1
                    )
                } else {
                    MinimalStatusText(
                        text = feature.state.label,
                        color = statusColor,
                        backgroundColor = statusBg
                    )
                }
            }

            // F2: Second Line - Block Badge (Minimal)
            if (blocked != null && !sameReason) {
                // The badge text falls back from reason to scenario to kind.
                val scenario = blocked.reason ?: blocked.scenario ?: blocked.kind
                Text(
                    text = "阻塞 · $scenario",
                    color = colors.danger,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // F3: Third Line - ID + Stats
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The id takes the remaining width and ellipsizes, which keeps the flags and
                // counts at the right edge.
                Text(
                    modifier = Modifier.weight(1f),
                    text = feature.id,
                    style = monoTextStyle,
                    color = colors.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (feature.isLiveUnverified()) {
                    Text(
                        text = "\u4e0a\u7ebf\u672a\u9a8c",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.warning
                    )
                }
                if (item.hasChildren) {
                    val counts = item.node.branchCounts
                    // Live counts as verified. For example, live 2, verified 3 and features 8
                    // shows "5/8".
                    val verifiedCount = counts.live + counts.verified
                    Text(
                        text = "${verifiedCount}/${counts.features} 已验",
                        style = numericMetaStyle,
                        color = colors.textMuted
                    )
                    // The branch blocked count appears only while collapsed and only when it is
                    // above zero.
                    if (!item.expanded && counts.blocked > 0) {
                        Text(
                            text = "· 阻塞 ${counts.blocked}",
                            style = numericMetaStyle,
                            color = colors.danger
                        )
                    }
                }
            }
        }
    }
}
