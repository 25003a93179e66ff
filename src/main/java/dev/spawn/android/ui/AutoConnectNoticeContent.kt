/*
 * Draws the auto-connect notice as a rounded pill inside an animated-visibility scope. It reads
 * the current notice from a State and, when one is present, lays out a success-coloured dot, the
 * notice text and a close icon in one row. Tapping the icon hands control back to the view model,
 * which owns the notice state, so this composable only renders what it is given.
 */
package dev.spawn.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.ui.theme.SpawnColors

// 自动连接提示的轻提示 pill；没有提示时不显示。
// 用户随时可点 × 关闭（viewModel.dismissAutoConnectNotice）。
@Composable
fun AnimatedVisibilityScope.AutoConnectNoticeContent(
    autoConnectNotice: State<String?>,
    colors: SpawnColors,
    viewModel: SpawnViewModel,
) {
    // Reading the State here subscribes this composable to it, so a new or cleared notice
    // recomposes it; a null value returns before any layout, leaving nothing drawn.
    val notice = autoConnectNotice.value ?: return
    // A 999.dp corner radius is larger than half the pill's height, so the ends render as full
    // semicircles; clipping with the same shape keeps the content inside that outline.
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)),
        shape = RoundedCornerShape(999.dp),
        color = colors.surfaceRaised,
        shadowElevation = 4.dp,
    ) {
        // The 14 by 7 dp padding and the 8 dp gaps between items set how far the pill extends
        // around its content.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A 6 dp circle filled with the success colour marks the notice before its text.
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(colors.success),
            )
            // One line with an ellipsis keeps the pill one row tall however long the notice is.
            // The Text takes only the width the dot and × leave, so a long notice ellipsizes.
            Text(
                notice,
                modifier = Modifier.weight(1f, fill = false),
                color = colors.textPrimary,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Because clickable comes after size, the tap target is only the 14 dp icon itself.
            Icon(
                Icons.Rounded.Close,
                contentDescription = "关闭提示",
                tint = colors.textMuted,
                modifier = Modifier
                    .size(14.dp)
                    .clickable { viewModel.dismissAutoConnectNotice() },
            )
        }
    }
}
