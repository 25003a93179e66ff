/*
 * Draws a one-line summary header for a lazy list, with a muted eyebrow label carrying the number
 * of mission tasks on the left and a small hint label on the right.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.spawn.android.data.model.MissionTaskRow
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.sectionEyebrowStyle

class MissionTaskSummaryItem(
    private val missionTasks: List<MissionTaskRow>,
    private val colors: SpawnColors,
) {
    @Composable
    fun LazyItemScope.Content() {
        // SpaceBetween pushes the two labels to opposite edges of the full-width row, and they are
        // centered vertically because their text styles differ in size.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count comes from missionTasks.size, so an empty list shows zero.
            Text(
                "关联任务 · ${missionTasks.size} 项",
                color = colors.textMuted,
                style = sectionEyebrowStyle,
            )
            Text("点击展开汇报", color = colors.textMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}
