package dev.spawn.android.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.BriefingOverallStatus
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.NodeState
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.data.repository.TelemetryHistory
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.components.AtmosphericGlow
import dev.spawn.android.ui.theme.SpawnThemeTokens

// Nodes screen: telemetry, open alerts and the node list in a pull-to-refresh column,
// over an atmospheric glow that reflects the overall status.
@Composable
fun NodesScreen(
    fleet: UiResource<FleetBoard>,
    nodes: UiResource<List<NodeRow>>,
    digest: UiResource<DigestSnapshot>,
    telemetryHistory: TelemetryHistory,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    briefing: UiResource<ExecutiveBriefing> = UiResource(),
    openAlerts: UiResource<List<OpenAlertRow>> = UiResource(),
) {
    val colors = SpawnThemeTokens.colors
    var filter by rememberSaveable { mutableStateOf(NodeFilter.ALL) }
    var metricTab by rememberSaveable { mutableStateOf(TelemetryMetricTab.CPU) }
    var userPickedMetricTab by rememberSaveable { mutableStateOf(false) }
    // Expand/collapse state for the single-host-mode explainer card; collapsed by default.
    var singleHostHintExpanded by rememberSaveable { mutableStateOf(false) }
    var alertsExpanded by rememberSaveable { mutableStateOf(false) }

    // A row's own load1 wins; only a missing value is filled from the digest's nodeLoads, looked
    // up by node name. A name absent from the digest stays null.
    val allNodes = remember(nodes.data, digest.data?.nodeLoads) {
        val loads = digest.data?.nodeLoads.orEmpty()
        nodes.data.orEmpty().map { row ->
            if (row.load1 != null) row
            else row.copy(load1 = loads[row.name])
        }
    }

    // True only when there are no node rows and no cluster CPU or GPU history at all.
    val isSingleHostNoGpu = allNodes.isEmpty() &&
        telemetryHistory.clusterCpuLoad.isEmpty() &&
        telemetryHistory.gpuUtilPct.isEmpty()
    // GPU is never shown in single-host mode and falls back to MEMORY. Until the user picks a tab,
    // MEMORY is also the default there. The stored metricTab is left untouched, so the user's
    // choice returns once nodes or history appear.
    val effectiveMetricTab = if (isSingleHostNoGpu && metricTab == TelemetryMetricTab.GPU) {
        TelemetryMetricTab.MEMORY
    } else if (isSingleHostNoGpu && !userPickedMetricTab) {
        TelemetryMetricTab.MEMORY
    } else {
        metricTab
    }

    val filteredNodes = remember(allNodes, filter) {
        when (filter) {
            NodeFilter.ALL -> allNodes
            NodeFilter.LIVE -> allNodes.filter { it.state == NodeState.LIVE }
            // ISSUES takes every row that is not a healthy live node. A live node that is drained
            // or low-battery draining therefore shows under both LIVE and ISSUES.
            NodeFilter.ISSUES -> allNodes.filter {
                !(it.state == NodeState.LIVE && !it.lowBatteryDrain && !it.effectiveDrained)
            }
        }
    }

    val infraBrief = briefing.data?.infraBrief?.trim().orEmpty()
    val alertsList = openAlerts.data.orEmpty()

    // Node problems come first, so a lost or draining node means NEEDS_ATTENTION even with no open
    // alerts. SMOOTH needs fleet data as well as an empty alert list. With no fleet data and no
    // alerts the status is null.
    val status = remember(allNodes, alertsList, fleet.data) {
        when {
            allNodes.any { it.state == NodeState.LOST || it.lowBatteryDrain || it.effectiveDrained } ->
                BriefingOverallStatus.NEEDS_ATTENTION
            alertsList.isEmpty() && fleet.data != null -> BriefingOverallStatus.SMOOTH
            alertsList.isNotEmpty() -> BriefingOverallStatus.NEEDS_ATTENTION
            else -> null
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        AtmosphericGlow(status = status, modifier = Modifier.align(Alignment.TopCenter))

        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {

                // The brief is trimmed first, so whitespace-only text shows no card.
                if (infraBrief.isNotBlank()) {
                    item(key = "infra-brief") {
                        InfraBriefCard(infraBrief)
                    }
                }

                item(key = "telemetry-hero") {
                    TelemetryHero(
                        fleet = fleet,
                        allNodes = allNodes,
                        telemetryHistory = telemetryHistory,
                        isSingleHostNoGpu = isSingleHostNoGpu,
                        effectiveMetricTab = effectiveMetricTab,
                        userPickedMetricTab = userPickedMetricTab,
                        onPickMetric = { metricTab = it; userPickedMetricTab = true },
                    )
                }

                item(key = "primary-host") {
                    TelemetryPrimaryHost(
                        fleet = fleet,
                        isSingleHostNoGpu = isSingleHostNoGpu,
                        effectiveMetricTab = effectiveMetricTab,
                        allNodes = allNodes,
                    )
                }

                if (alertsList.isNotEmpty()) {
                    item(key = "open-alerts") {
                        OpenAlertsCard(
                            alerts = alertsList,
                            alertsExpanded = alertsExpanded,
                            onToggleExpanded = { alertsExpanded = !alertsExpanded },
                        )
                    }
                }

                // The single-host card needs a finished load with no error and no rows. While
                // loading or after an error the mesh section is shown instead.
                if (allNodes.isEmpty() && !nodes.loading && nodes.error == null) {
                    item(key = "single-host-mode") {
                        SingleHostModeCard(
                            colors = colors,
                            openOnMonitoring = singleHostHintExpanded,
                            onToggleExpanded = {
                                singleHostHintExpanded = !singleHostHintExpanded
                            },
                        )
                    }
                } else {
                    item(key = "mesh-header") {
                        MeshHeader(allNodes = allNodes, filter = filter, onFilter = { filter = it }, nodes = nodes)
                    }

                    when {
                        // Loading and error placeholders replace the list only when there are no
                        // rows yet. Rows already loaded stay visible during a refresh or after a
                        // failed one.
                        nodes.loading && allNodes.isEmpty() ->
                            item(key = "nodes-loading") { NodesLoadingPlaceholder() }
                        nodes.error != null && allNodes.isEmpty() ->
                            item(key = "nodes-error") {
                                NodesErrorCard(colors = colors, nodes = nodes, onRefresh = onRefresh)
                            }
                        filteredNodes.isEmpty() ->
                            item(key = "nodes-empty") { NodesEmptyCard(colors = colors) }
                        else -> items(
                            count = filteredNodes.size,
                            key = { filteredNodes[it].name },
                        ) { index ->
                            val node = filteredNodes[index]
                            // A node with no recorded history gets an empty series.
                            val history = telemetryHistory.nodeCpuLoad[node.name].orEmpty()
                            NodeCard(node = node, history = history)
                        }
                    }
                }
            }
        }
    }
}
