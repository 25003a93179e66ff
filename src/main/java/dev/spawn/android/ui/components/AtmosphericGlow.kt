/*
 * Turns the overall briefing status into a faint themed tint and paints it as a top-to-bottom
 * gradient behind a full-width box. Statuses without a tint leave the composition without emitting
 * anything.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.BriefingOverallStatus
import dev.spawn.android.ui.theme.SpawnThemeTokens

/**
 * 按整体判态在主屏顶端绘制一层极淡的状态辉光 (高 84dp, 自上而下渐隐).
 * smooth / busy / needs_attention 各取对应状态色; idle 或无状态时不绘制.
 */
@Composable
fun AtmosphericGlow(status: BriefingOverallStatus?, modifier: Modifier = Modifier) {
    val c = SpawnThemeTokens.colors
    // Each status uses a slightly lower alpha on dark themes than on light ones. For example, BUSY
    // paints accent at 0.032 on dark and 0.038 on light.
    val glowColor: Color = when (status) {
        BriefingOverallStatus.BUSY ->
            c.accent.copy(alpha = if (c.isDark) 0.032f else 0.038f)
        BriefingOverallStatus.NEEDS_ATTENTION ->
            c.warning.copy(alpha = if (c.isDark) 0.035f else 0.042f)
        BriefingOverallStatus.SMOOTH ->
            c.success.copy(alpha = if (c.isDark) 0.032f else 0.038f)
        BriefingOverallStatus.IDLE, null -> Color.Transparent
    }
    // Returning here emits no Box at all, so idle or null status neither draws nor occupies layout
    // space.
    if (glowColor == Color.Transparent) return
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(84.dp)
            .drawBehind {
                // Three stops run from the full tint at the top, to 30% of its alpha at half
                // height, to transparent at the bottom. For NEEDS_ATTENTION on dark, that is
                // 0.035, then 0.0105, then 0.
                drawRect(
                    brush = Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0f to glowColor,
                            0.5f to glowColor.copy(alpha = glowColor.alpha * 0.3f),
                            1f to Color.Transparent,
                        ),
                    ),
                )
            },
    )
}
