package dev.spawn.android.ui.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.SessionPane
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.sectionEyebrowStyle

/** The master's terminal snapshot: the pane text, else the error, else the empty text. */
@Composable
internal fun MasterPaneCard(
    pane: SessionPane?,
    error: String?,
    onOpenTimeline: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("终端快照", style = sectionEyebrowStyle, color = colors.textMuted)
            pane?.let {
                Text(
                    (if (it.live) "实时 · " else "") + formatRelativeTime(it.capturedAtMs),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (it.live) colors.success else colors.textMuted,
                )
            }
            Spacer(Modifier.weight(1f))
            Text(
                "时间线",
                style = MaterialTheme.typography.labelMedium,
                color = colors.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(SpawnRadius.tag))
                    .clickable { onOpenTimeline() }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
        // As in the sub-agent sheet: the light terminal background is a fixed colour.
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 420.dp),
            shape = RoundedCornerShape(SpawnRadius.nestedCard),
            color = if (colors.isDark) colors.appShell else Color(0xFFF7F7F9),
        ) {
            Text(
                text = pane?.text?.takeIf { it.isNotEmpty() } ?: error ?: "暂无终端输出",
                style = monoTextStyle,
                color = if (pane == null && error != null) colors.danger else colors.textSecondary,
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            )
        }
    }
}
