/*
 * Updates the nodes screen's UI state and forwards to its composables. Each setter writes one
 * MutableState, so composables reading that state recompose, and each wrapper passes its
 * parameters unchanged, in the same order, to one composable.
 */
package dev.spawn.android.ui.nodes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.spawn.android.data.model.FleetHealth
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.data.repository.TelemetryHistory
import dev.spawn.android.data.repository.TelemetryPoint

// Small state setters, and recomposition wrappers that call the card and banner
// composables again with the same arguments.

internal fun setNodeFilter(state: MutableState<NodeFilter>, filter: NodeFilter) {

    // This is a snapshot write, so readers of this state see the new filter on their next
    // recomposition.
    state.value = filter

}

internal fun setTelemetryTab(state: MutableState<TelemetryMetricTab>, tab: TelemetryMetricTab) {

    // Same pattern as the filter setter, applied to the telemetry metric tab.
    state.value = tab

}

private fun setSelectedPoint(state: MutableState<TelemetryPoint?>, point: TelemetryPoint?) {

    // Null is stored as-is, so passing null clears the selected point.
    state.value = point

}

/**
 * The tab and callback are only forwarded, so the caller's state stays the source of truth.
 */
@Composable
private fun recomposeClusterTelemetryCard(health: FleetHealth, nodes: List<NodeRow>, history: TelemetryHistory, enabled: Boolean, tab: TelemetryMetricTab, onTabSelected: (TelemetryMetricTab) -> Unit) = ClusterTelemetryCard(health, nodes, history, enabled, tab, onTabSelected)

@Composable
private fun recomposeInfraBriefBanner(label: String) = InfraBriefBanner(label)

@Composable
private fun recomposeMeshHeaderRow(nodes: List<NodeRow>, filter: NodeFilter, onFilterSelected: (NodeFilter) -> Unit, label: String) = MeshHeaderRow(nodes, filter, onFilterSelected, label)

@Composable
private fun recomposeNodeDetailCard(row: NodeRow, points: List<TelemetryPoint>) = NodeDetailCard(row, points)

@Composable
private fun recomposeOpenAlertsCollapsibleCard(alerts: List<OpenAlertRow>, enabled: Boolean, onToggle: () -> Unit) = OpenAlertsCollapsibleCard(alerts, enabled, onToggle)

@Composable
private fun recomposePrimaryHostCard(health: FleetHealth, enabled: Boolean, selected: Boolean, active: Boolean, label: String) = PrimaryHostCard(health, enabled, selected, active, label)
