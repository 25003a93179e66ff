/*
 * Renders a full-width rounded card as a lazy list item with a single muted line about the master
 * session. The line is the resource's error message when present, otherwise a fixed placeholder
 * text.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius

internal class MasterSessionCard(
    private val colors: SpawnColors,
    private val masterSession: UiResource<SessionDetail>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The corner radius and background come from the theme's card radius and surface color.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(SpawnRadius.card),
            color = colors.surface
        ) {
            // Any non-null error, even an empty string, replaces the placeholder; only a null
            // error falls back to it.
            Text(
                text = masterSession.error ?: "暂无主控指令与事件记录",
                modifier = Modifier.padding(16.dp),
                color = colors.textMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
