/*
 * Draws the mind map legend as one padded horizontal row of entries, each a colored dot with a
 * label, rendered through MinimalStatusText. An entry for a feature state appears only if that
 * state is in presentStates, and the blocked entry depends only on anyBlocked.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.FeatureState
import dev.spawn.android.ui.components.MinimalStatusText
import dev.spawn.android.ui.theme.SpawnColors

/**
 * Entries always follow the fixed order below, whatever the set's iteration order. With an empty
 * set and anyBlocked false, the row is empty but keeps its padding.
 */
@Composable
internal fun MindMapLegend(presentStates: Set<FeatureState>, colors: SpawnColors, anyBlocked: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (presentStates.contains(FeatureState.LIVE)) LegendDot("上线", colors.success, colors.textSecondary)
        if (presentStates.contains(FeatureState.VERIFIED)) LegendDot("验证", colors.accent, colors.textSecondary)
        if (presentStates.contains(FeatureState.IMPLEMENTED)) LegendDot("实现", colors.info, colors.textSecondary)
        if (presentStates.contains(FeatureState.PLANNED)) LegendDot("规划", colors.textMuted, colors.textSecondary)
        // Blocked comes from a separate flag, not from presentStates, so it can show alongside any
        // mix of states.
        if (anyBlocked) LegendDot("阻塞", colors.danger, colors.textSecondary)
    }
}

// A legend entry: the state's dot and its label.
@Composable
private fun LegendDot(label: String, dotColor: Color, textColor: Color) = MinimalStatusText(label, dotColor, textColor)
