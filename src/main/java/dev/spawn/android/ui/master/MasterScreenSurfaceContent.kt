package dev.spawn.android.ui.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.components.StatusBadge
import dev.spawn.android.ui.components.fleetStateColors
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.monoTextStyle

/** The master session card: its state, sequence, executions and open tools; without data, the empty text. */
@Composable
internal fun MasterScreenSurfaceContent(masterSession: UiResource<SessionDetail>, colors: SpawnColors) {
    val session = masterSession.data ?: return masterSessionEmptyText(masterSession, colors)()
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("主控会话", style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
            val (dot, bg, text) = fleetStateColors(session.state, colors)
            StatusBadge(session.state.displayLabel, dot, bg, text)
        }
        Text(
            "${session.sessionId} · seq ${session.sessionSeq} · 执行 ${session.executions.size} 次 · 事件 ${formatRelativeTime(session.lastEventAtMs)}",
            style = monoTextStyle,
            color = colors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (session.openTools.isNotEmpty()) {
            Text(
                "进行中: " + session.openTools.joinToString(" · ") { it.toolName },
                style = MaterialTheme.typography.bodySmall,
                color = colors.textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        masterSession.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.danger) }
    }
}
