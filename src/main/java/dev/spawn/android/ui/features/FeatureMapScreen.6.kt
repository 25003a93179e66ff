package dev.spawn.android.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.FeatureCounts
import dev.spawn.android.ui.theme.SpawnThemeTokens

@Composable
private fun StageFilterChip(label: String, selected: Boolean, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = SpawnThemeTokens.colors
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) colors.textPrimary else colors.textMuted,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
        // Unselected chips keep a transparent underline, so selecting one does not shift the
        // layout.
        Box(
            modifier = Modifier
                .size(width = 14.dp, height = 1.5.dp)
                .clip(CircleShape)
                .background(if (selected) color else Color.Transparent),
        )
    }
}

@Composable
private fun SegmentedFeatureBar(counts: FeatureCounts) {
    val colors = SpawnThemeTokens.colors
    val total = counts.features
    val track = if (colors.isDark) Color(0xFF26262E) else Color(0xFFE4E4EA)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(track),
    ) {
        // With no features only the empty track shows.
        if (total > 0) {
            Row(modifier = Modifier.fillMaxSize()) {
                // Compose rejects a weight of zero or less, so each stage is added only when its
                // count is positive. Widths follow the counts relative to each other, not to
                // total: live 2, verified 1, planned 1 fill half, a quarter and a quarter.
                if (counts.live > 0) Box(modifier = Modifier.weight(counts.live.toFloat()).fillMaxHeight().background(colors.success))
                if (counts.verified > 0) Box(modifier = Modifier.weight(counts.verified.toFloat()).fillMaxHeight().background(colors.accent))
                if (counts.implemented > 0) Box(modifier = Modifier.weight(counts.implemented.toFloat()).fillMaxHeight().background(colors.info))
                // Planned is painted in the track colour, so that share looks unfilled.
                if (counts.planned > 0) Box(modifier = Modifier.weight(counts.planned.toFloat()).fillMaxHeight().background(track))
            }
        }
    }
}
