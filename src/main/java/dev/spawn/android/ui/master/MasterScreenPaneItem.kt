package dev.spawn.android.ui.master

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.spawn.android.data.model.SessionPane
import dev.spawn.android.data.repository.UiResource

/**
 * LazyColumn item that shows the master pane; opening the timeline switches the view mode.
 */
internal fun MasterScreenPaneItem(
    masterPane: UiResource<SessionPane>,
    viewMode: MutableState<MasterViewMode>,
): @Composable LazyItemScope.() -> Unit = {
    val pane = masterPane.data
    val err = masterPane.error
    val onOpenTimeline = remember(viewMode) {
        { viewMode.value = MasterViewMode.TIMELINE }
    }
    MasterPaneCard(
        pane = pane,
        error = err,
        onOpenTimeline = onOpenTimeline,
    )
}
