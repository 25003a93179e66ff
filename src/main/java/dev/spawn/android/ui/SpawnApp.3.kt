package dev.spawn.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens

// A pill-shaped dock tab that draws an icon, a label and an optional badge count.
@Composable
private fun DockTabPill(
    tab: SpawnTab,
    vector: ImageVector,
    selected: Boolean,
    badgeCount: Int,
    danger: Boolean,
    onClick: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // Clip comes before background and clickable so the fill and the press ripple both follow the
    // rounded chip shape. Padding comes after clickable, so the padded area is part of the touch
    // target. The pill is never shorter than 48dp.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(SpawnRadius.chip))
            .background(if (selected) colors.surfaceRaised else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = vector,
                contentDescription = tab.label,
                modifier = Modifier.size(17.dp),
                tint = if (selected) colors.textPrimary else colors.textMuted,
            )
            // The label stays on one line and does not wrap.
            Text(
                text = tab.label,
                color = if (selected) colors.textPrimary else colors.textMuted,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
            // A count of zero or below shows no badge.
            if (badgeCount > 0) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (danger) colors.danger else colors.warning)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum", lineHeight = 14.sp),
                    )
                }
            }
        }
    }
}
