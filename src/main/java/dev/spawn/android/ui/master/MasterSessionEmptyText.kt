package dev.spawn.android.ui.master

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.theme.SpawnColors

/** Shows the session error, or a placeholder when there is none. */
internal fun masterSessionEmptyText(
    masterSession: UiResource<SessionDetail>,
    colors: SpawnColors,
): @Composable () -> Unit = {
    Text(
        text = masterSession.error ?: "暂无主控指令与事件记录",
        modifier = Modifier.padding(16.dp),
        color = colors.textMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
