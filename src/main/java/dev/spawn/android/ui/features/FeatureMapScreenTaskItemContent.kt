package dev.spawn.android.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.spawn.android.data.model.MissionTaskRow

// Lazy list item: the task row card at the given index.
@Composable
fun LazyItemScope.FeatureMapScreenTaskItemContent(
    items: List<MissionTaskRow>,
    index: Int,
    onInspectSubAgent: (String) -> Unit,
) {
    // Reads by position, so items must be the same list the lazy list counts.
    val row = items[index]
    MissionTaskRowCard(row, onInspectSubAgent)
}
