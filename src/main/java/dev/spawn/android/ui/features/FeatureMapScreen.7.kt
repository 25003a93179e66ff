package dev.spawn.android.ui.features

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens

// Draws one feature tree row as a card, indented by its depth (capped at 3).
@Composable
private fun FeatureTreeCard(
    item: FlattenedTreeItem,
    missionHaltedReason: String? = null,
    onToggleExpand: () -> Unit,
    onClick: () -> Unit
) {
    // A node with no feature renders nothing.
    val feature = item.node.feature ?: return
    val depth = item.node.depth.coerceAtMost(3)

    if (depth == 0) {
        // Top-level card: full surface card with padding and clip
        val colors = SpawnThemeTokens.colors
        Surface(
            shape = RoundedCornerShape(SpawnRadius.nestedCard),
            color = colors.surface,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 2.dp)
                .clip(RoundedCornerShape(SpawnRadius.nestedCard))
                .clickable { onClick() }
        ) {
            FeatureTreeRowContent(item, feature, nested = true, missionHaltedReason = missionHaltedReason, onToggleExpand = onToggleExpand, modifier = Modifier.padding(14.dp))
        }
    } else {
        // Nested card: thin left connector line + indented box
        val colors = SpawnThemeTokens.colors
        // Depth 1 gives 16dp, 2 gives 32dp and 3 gives 48dp. Any deeper node stays at 48dp.
        val indentDp = (depth * 16).dp
        // The alpha differs between dark and light themes.
        val connectorColor = colors.borderStrong.copy(alpha = if (colors.isDark) 0.55f else 0.65f)

        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = indentDp)
                .drawBehind {
                    // The drawBehind comes after the start padding, so x = 0 is the card's left
                    // edge and -8dp puts the line in the middle of the indent gap. It is never
                    // clipped because the clip is applied later in the chain. The line stops 4dp
                    // short of the top and bottom.
                    val x = -8.dp.toPx()
                    drawLine(
                        color = connectorColor,
                        start = Offset(x, 4.dp.toPx()),
                        end = Offset(x, size.height - 4.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                }
                .clip(RoundedCornerShape(SpawnRadius.control))
                .clickable { onClick() }
        ) {
            FeatureTreeRowContent(
                item, feature, nested = false,
                missionHaltedReason = missionHaltedReason,
                onToggleExpand = onToggleExpand,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp)
            )
        }
    }
}
