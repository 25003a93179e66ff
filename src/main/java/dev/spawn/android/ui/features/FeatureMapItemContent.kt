/*
 * Renders the list item at an index as a MissionTaskRowCard, forwarding the inspect callback
 * unchanged.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.spawn.android.data.model.MissionTaskRow

class FeatureMapItemContent(
    private val items: List<MissionTaskRow>,
    private val onInspectSubAgent: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must fall within items, or the lookup throws.
        val row = items[index]
        MissionTaskRowCard(row, onInspectSubAgent)
    }
}
