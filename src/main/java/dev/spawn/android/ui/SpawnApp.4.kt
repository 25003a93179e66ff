package dev.spawn.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.ui.components.SpawnIcons
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens

@Composable
private fun LandscapeNavRail(
    tab: SpawnTab,
    masterBadge: Int,
    overviewBadge: Int,
    overviewDanger: Boolean,
    onSelect: (SpawnTab) -> Unit,
) {
    val colors = SpawnThemeTokens.colors

    // Background comes before statusBarsPadding, so the canvas color also fills the area behind
    // the status bar. The horizontal padding leaves 64 - 2 × 6 = 52dp, which is exactly the width
    // of each RailNavItem.
    Column(
        Modifier
            .width(64.dp)
            .fillMaxHeight()
            .background(colors.canvas)
            .statusBarsPadding()
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Master never gets the danger flag, so its badge dot always uses the warning color.
        RailNavItem(
            tab = SpawnTab.MASTER,
            vector = SpawnIcons.command,
            selected = tab == SpawnTab.MASTER,
            badgeCount = masterBadge,
            danger = false,
            onClick = { onSelect(SpawnTab.MASTER) },
        )
        RailNavItem(
            tab = SpawnTab.OVERVIEW,
            vector = SpawnIcons.featureGraph,
            selected = tab == SpawnTab.OVERVIEW,
            badgeCount = overviewBadge,
            danger = overviewDanger,
            onClick = { onSelect(SpawnTab.OVERVIEW) },
        )
    }
}

@Composable
private fun RailNavItem(
    tab: SpawnTab,
    vector: ImageVector,
    selected: Boolean,
    badgeCount: Int,
    danger: Boolean,
    onClick: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // Clipping before background and clickable gives both the selected fill and the touch feedback
    // the rounded shape.
    Box(
        Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(SpawnRadius.nestedCard))
            .background(if (selected) colors.surfaceRaised else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // This Box is only as large as the 20dp icon, so the dot aligned to TopEnd sits on the
            // icon's top-right corner.
            Box(contentAlignment = Alignment.TopStart) {
                Icon(
                    vector,
                    contentDescription = tab.label,
                    tint = if (selected) colors.textPrimary else colors.textMuted,
                    modifier = Modifier.size(20.dp),
                )
                // Only a dot is drawn and the count itself never shows. A count of zero or below
                // hides it.
                if (badgeCount > 0) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(if (danger) colors.danger else colors.warning),
                    )
                }
            }
            // Selection changes both the weight and the color of the label, matching the icon
            // tint.
            Text(
                text = tab.label,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, lineHeight = 14.sp),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                color = if (selected) colors.textPrimary else colors.textMuted,
            )
        }
    }
}
