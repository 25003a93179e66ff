/*
 * Draws the floating bottom tab dock from state held by the caller. The selected tab is read from
 * currentTab and written back to it. The master badge counts queued outbox entries, and the
 * overview badge shows the node alert count, highlighted when an alert is severe.
 */
package dev.spawn.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import dev.spawn.android.data.model.OutboxEntry

class SpawnBottomDockContent(
    private val imeVisible: Boolean,
    private val nodeAlerts: Int,
    private val nodeAlertSevere: Boolean,
    private val currentTab: MutableState<SpawnTab>,
    private val outbox: State<List<OutboxEntry>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The dock is hidden while the keyboard is shown
        if (!imeVisible) {
            val tab = currentTab.value
            val queueCount = outbox.value.size
            // Remembered per currentTab holder, so the selection lambda keeps its identity across
            // recompositions.
            val onTabSelected = remember(currentTab) { { item: SpawnTab -> currentTab.value = item } }
            FloatingBottomDock(
                selectedTab = tab,
                masterBadge = queueCount,
                overviewBadge = nodeAlerts,
                highlighted = nodeAlertSevere,
                onSelect = onTabSelected
            )
        }
    }
}
