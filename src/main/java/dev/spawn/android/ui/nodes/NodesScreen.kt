/*
 * Renders the nodes tab of a Compose UI from several UiResource inputs (fleet board, node rows,
 * digest, briefing and open alerts) plus a TelemetryHistory. NodesScreen merges digest loads into
 * the node rows and derives a single-host flag, the metric tab actually shown, the filtered rows
 * and an overall status. It then lays out a LazyColumn of keyed items: an optional brief banner,
 * the telemetry card, the host card and the alerts card, then either the single-host explainer or
 * the mesh header with node cards. Filter, tab and expand flags live in NodesScreen and reach the
 * children as values plus callbacks; the telemetry card keeps only its scrubbed point. A pull
 * gesture and the error card's retry both go through the same onRefresh.
 */
package dev.spawn.android.ui.nodes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.BriefingOverallStatus
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.FleetHealth
import dev.spawn.android.data.model.FleetState
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.NodeState
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.data.model.PowerTone
import dev.spawn.android.data.model.formatGib
import dev.spawn.android.data.repository.TelemetryHistory
import dev.spawn.android.data.repository.TelemetryPoint
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.components.AtmosphericGlow
import dev.spawn.android.ui.components.BentoTile
import dev.spawn.android.ui.components.MiniRingGauge
import dev.spawn.android.ui.components.MiniSparkline
import dev.spawn.android.ui.components.MinimalStatusText
import dev.spawn.android.ui.components.StatusBlockStrip
import dev.spawn.android.ui.components.TelemetryAreaChart
import dev.spawn.android.ui.components.formatClockTime
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.components.nodeStateColors
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.heroNumberStyle
import dev.spawn.android.ui.theme.heroUnitStyle
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle
import dev.spawn.android.ui.theme.numericMetricStyle
import dev.spawn.android.ui.theme.sectionEyebrowStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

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
    // Theme colors are read once here and passed to the private cards, which take SpawnColors as a
    // parameter instead of reading the theme themselves.
    val colors = SpawnThemeTokens.colors
    // Held in rememberSaveable, so the chosen filter survives configuration changes and process
    // recreation; it starts at ALL.
    var filter by rememberSaveable { mutableStateOf(NodeFilter.ALL) }
    // The tab the user last chose. It is only a request: effectiveMetricTab below may show a
    // different tab without changing this value.
    var metricTab by rememberSaveable { mutableStateOf(TelemetryMetricTab.CPU) }
    // Set to true only by onSelectTab. It lets effectiveMetricTab tell the CPU default apart from
    // a CPU tab the user tapped.
    var userPickedMetricTab by rememberSaveable { mutableStateOf(false) }
    // Expand/collapse state for the single-host-mode explainer card; collapsed by default.
    var singleHostHintExpanded by rememberSaveable { mutableStateOf(false) }
    // Expand state for the alerts card, collapsed by default. It is kept even while the alerts
    // item is not in the list, so the card reopens in the same state.
    var alertsExpanded by rememberSaveable { mutableStateOf(false) }

    // Recomputed only when the node rows or the digest load map change. A row that already has
    // load1 is kept as is. A row without one gets the digest value under its name, for example
    // load1 null with loads {"a" to 0.5} gives 0.5 for row "a". A name missing from the map leaves
    // load1 null.
    val allNodes = remember(nodes.data, digest.data?.nodeLoads) {
        // A null digest or a null map becomes an empty map, so rows without their own load1 keep a
        // null load.
        val loads = digest.data?.nodeLoads.orEmpty()
        nodes.data.orEmpty().map { row ->
            if (row.load1 != null) row
            else row.copy(load1 = loads[row.name])
        }
    }

    // True only when there are no rows, no cluster CPU load series and no GPU series. allNodes is
    // also empty while the node list is loading or has failed, so this flag can be true in those
    // states as well.
    val isSingleHostNoGpu = allNodes.isEmpty() &&
        telemetryHistory.clusterCpuLoad.isEmpty() &&
        telemetryHistory.gpuUtilPct.isEmpty()
    // In single-host mode a stored GPU tab always shows MEMORY. The untouched CPU default also
    // shows MEMORY until the user taps a tab. Example: fresh state gives MEMORY, and after the
    // user taps CPU it gives CPU. metricTab is left as it is, so the stored tab returns once node
    // or GPU data appears.
    val effectiveMetricTab = if (isSingleHostNoGpu && metricTab == TelemetryMetricTab.GPU) {
        TelemetryMetricTab.MEMORY
    } else if (isSingleHostNoGpu && !userPickedMetricTab) {
        TelemetryMetricTab.MEMORY
    } else {
        metricTab
    }

    // Recomputed only when allNodes or the filter changes, so scrolling recompositions do not
    // refilter.
    val filteredNodes = remember(allNodes, filter) {
        when (filter) {
            NodeFilter.ALL -> allNodes
            NodeFilter.LIVE -> allNodes.filter { it.state == NodeState.LIVE }
            // ISSUES takes every row that is not healthy, where healthy means LIVE with neither
            // lowBatteryDrain nor effectiveDrained. A LIVE but drained node is therefore in both
            // LIVE and ISSUES. MeshHeaderRow counts issues by the same rule.
            NodeFilter.ISSUES -> allNodes.filter {
                !(it.state == NodeState.LIVE && !it.lowBatteryDrain && !it.effectiveDrained)
            }
        }
    }

    // A null briefing or a missing brief gives an empty string, and the banner item is then
    // skipped.
    val infraBrief = briefing.data?.infraBrief?.trim().orEmpty()
    val alertsList = openAlerts.data.orEmpty()

    // Checked in order. Any LOST, low-battery or drained node gives NEEDS_ATTENTION even with no
    // alerts. With no alerts, loaded fleet data gives SMOOTH. Any alert gives NEEDS_ATTENTION.
    // Otherwise null, the state before fleet data arrives. Example: one LOST node and zero alerts
    // give NEEDS_ATTENTION.
    val status = remember(allNodes, alertsList, fleet.data) {
        when {
            allNodes.any { it.state == NodeState.LOST || it.lowBatteryDrain || it.effectiveDrained } ->
                BriefingOverallStatus.NEEDS_ATTENTION
            alertsList.isEmpty() && fleet.data != null -> BriefingOverallStatus.SMOOTH
            alertsList.isNotEmpty() -> BriefingOverallStatus.NEEDS_ATTENTION
            else -> null
        }
    }

    // The glow is the first child of the Box, so it is drawn under the refresh box and the list
    // that scroll over it.
    Box(modifier = modifier.fillMaxSize()) {
        // The glow is aligned to the top center of the full-size Box. The status it reflects is
        // the nullable value computed above.
        AtmosphericGlow(status = status, modifier = Modifier.align(Alignment.TopCenter))

        // The indicator follows isRefreshing from the caller. A pull only invokes onRefresh, so
        // the caller must set and clear the refreshing flag.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Every item gets a key. LazyColumn requires keys to be unique in one list, so node
            // items, keyed by name, rely on node names being distinct.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {

                // The brief is already trimmed, so this test is the same as a non-empty check.
                if (infraBrief.isNotBlank()) {
                    item(key = "infra-brief") {
                        InfraBriefBanner(infraBrief)
                    }
                }

                // Always present, even while the fleet and node resources are loading, because the
                // chart draws from telemetryHistory alone.
                item(key = "telemetry-hero") {
                    ClusterTelemetryCard(
                        fleetHealth = fleet.data?.health,
                        rows = allNodes,
                        history = telemetryHistory,
                        isRemote = isSingleHostNoGpu,
                        selectedTab = effectiveMetricTab,
                        onSelectTab = { metricTab = it; userPickedMetricTab = true },
                    )
                }

                // loading and error come from the fleet resource. PrimaryHostCard uses them only
                // while health is still null.
                item(key = "primary-host") {
                    // The memory tile is left out while the chart already shows memory; with mesh
                    // nodes the host folds into the compact one-row summary.
                    PrimaryHostCard(
                        health = fleet.data?.health,
                        showMemory = effectiveMetricTab != TelemetryMetricTab.MEMORY,
                        compact = allNodes.isNotEmpty(),
                        loading = fleet.loading,
                        error = fleet.error,
                    )
                }

                // Only when there is at least one open alert. The header count is the full list
                // size.
                if (alertsList.isNotEmpty()) {
                    item(key = "open-alerts") {
                        OpenAlertsCollapsibleCard(
                            list = alertsList,
                            expanded = alertsExpanded,
                            onToggle = { alertsExpanded = !alertsExpanded },
                        )
                    }
                }

                // The explainer appears only when the list is empty and neither loading nor
                // failed. A loading or failed list goes to the mesh branch instead, so the loading
                // and error cards can show.
                if (allNodes.isEmpty() && !nodes.loading && nodes.error == null) {
                    item(key = "single-host-mode") {
                        SingleHostModeCard(
                            colors = colors,
                            expanded = singleHostHintExpanded,
                            onToggleExpanded = {
                                singleHostHintExpanded = !singleHostHintExpanded
                            },
                        )
                    }
                } else {
                    // The header is drawn in every mesh case. With an empty list it shows a zero
                    // count and hides its filter chips.
                    item(key = "mesh-header") {
                        MeshHeaderRow(
                            list = allNodes,
                            filter = filter,
                            onFilterSelected = { filter = it },
                            // A failed refresh over rows already shown is noted under the header.
                            refreshError = nodes.error?.takeIf { allNodes.isNotEmpty() },
                        )
                    }

                    when {
                        // Order matters. The spinner and the error card replace the list only when
                        // no rows exist, so a refresh or failure over rows already loaded keeps
                        // the cards on screen.
                        nodes.loading && allNodes.isEmpty() ->
                            item(key = "nodes-loading") { NodesLoadingPlaceholder() }
                        nodes.error != null && allNodes.isEmpty() ->
                            item(key = "nodes-error") {
                                NodesErrorCard(colors = colors, nodes = nodes, onRefresh = onRefresh)
                            }
                        // Reached only with rows present, because empty rows were taken by the
                        // loading or error cases. An empty result here means the filter excluded
                        // every node.
                        filteredNodes.isEmpty() ->
                            item(key = "nodes-empty") { NodesEmptyCard(colors = colors) }
                        else -> items(
                            count = filteredNodes.size,
                            key = { filteredNodes[it].name },
                        ) { index ->
                            val node = filteredNodes[index]
                            // Per-node history is looked up by name. A missing entry gives an
                            // empty list, and the card then skips its sparkline.
                            val history = telemetryHistory.nodeLoads[node.name].orEmpty()
                            NodeDetailCard(row = node, telemetry = history)
                        }
                    }
                }
            }
        }
    }
}

// Cluster telemetry card: picks the chart data and labels for the selected metric tab, draws the
// header with the hero figure, the tab row and the area chart. The scrubbed point is reset when
// the selected tab or the history changes.
@Composable
fun ClusterTelemetryCard(
    fleetHealth: FleetHealth?,
    rows: List<NodeRow>,
    history: TelemetryHistory,
    isRemote: Boolean,
    selectedTab: TelemetryMetricTab,
    onSelectTab: (TelemetryMetricTab) -> Unit,
) {
    // Theme colors for the chart series, the surface, the border and the text.
    val tokens = SpawnThemeTokens.colors
    // The remember keys are the tab and the history object, so a new tab or new history gives
    // fresh state holding null. Null means the header shows the latest point. A non-null value is
    // the point picked on the chart.
    var scrubbed by remember(selectedTab, history) { mutableStateOf<TelemetryPoint?>(null) }
    // Counts every row with a GPU, LOST rows included, unlike the CPU core sum, which skips LOST
    // rows.
    val gpuRows = remember(rows) { rows.count { it.gpu != null } }
    // Null VRAM counts as 0. Example: rows with 24, null and 48 give 72.
    val gpuVramGib = remember(rows) { rows.sumOf { it.gpuVramGb ?: 0 } }

    // One spec per tab holds everything the header and chart read, so the layout below has a
    // single code path for all tabs.
    data class ChartSpec(
        val points: List<TelemetryPoint>,
        val color: Color,
        val isPercent: Boolean,
        val minYMax: Double,
        val eyebrow: String,
        val heroValue: String,
        val heroUnit: String,
        val caption: String,
        val formatAxis: (Double) -> String,
    )

    // An exhaustive when over the enum, so a new TelemetryMetricTab entry needs its own branch
    // here.
    val spec = when (selectedTab) {
        TelemetryMetricTab.CPU -> {
            val daemon = history.clusterCpuLoad
            val hasDaemon = daemon.isNotEmpty()
            // Without a cluster CPU load series, the chart falls back to the active-agents series.
            // The eyebrow, hero unit, caption and axis format then switch to whole session counts.
            val points = if (hasDaemon) daemon else history.activeAgents
            // A scrubbed point overrides the latest sample, so the hero shows the picked point's
            // value.
            val load1 = scrubbed ?: points.lastOrNull()
            // Cores are summed over rows that are not LOST, with null as 0. Example: a LIVE row
            // with 8, a LOST row with 4 and a row with null give 8.
            val cores = rows.filter { it.state != NodeState.LOST }.sumOf { it.cores ?: 0 }
            // The caption always uses the latest CPU percent, even while a point is scrubbed.
            val avgCpu = history.clusterCpuPct.lastOrNull()?.value
            // minYMax is 0.0 with the daemon series and 2.0 with the fallback, and it is handed to
            // the chart as thresholdPct. The hero shows load to two decimals, for example 1.234 as
            // "1.23", or a rounded session count. The axis uses one decimal or whole numbers to
            // match.
            ChartSpec(
                points = points,
                color = tokens.chartCpu,
                isPercent = false,
                minYMax = if (hasDaemon) 0.0 else 2.0,
                eyebrow = scrubbed?.let { "采样于 ${formatClockTime(it.timestampMs)}" }
                    ?: (if (hasDaemon) "集群 1m 负载" else "主控活跃会话"),
                heroValue = if (hasDaemon) load1?.let { "%.2f".format(Locale.US, it.value) } ?: "—"
                    else load1?.let { it.value.roundToInt().toString() } ?: "—",
                heroUnit = if (hasDaemon) "load" else "活跃",
                caption = if (hasDaemon) buildString {
                    // The caption puts cores first, then the percent after a " · " separator.
                    // Example: 16 cores and 37.4 give "16 核 · 37%". With only the percent it is
                    // "37%".
                    if (cores > 0) append("$cores 核")
                    avgCpu?.let {
                        if (isNotEmpty()) append(" · ")
                        append("%.0f%%".format(Locale.US, it))
                    }
                    // Only when neither a core count nor a percent was written does the caption
                    // fall back to the sample count.
                    if (isEmpty()) append("${points.size} 样本")
                } else "${points.size} 样本 · 实时采样",
                formatAxis = { value -> if (hasDaemon) "%.1f".format(Locale.US, value) else value.roundToInt().toString() },
            )
        }
        TelemetryMetricTab.MEMORY -> {
            // The memory tab has no fallback series. An empty memoryPct gives an empty chart and a
            // dash in the hero.
            val points = history.memoryPct
            val usedPct = scrubbed ?: points.lastOrNull()
            // Uses the latest used-GiB value, not the scrubbed one, so the caption stays on the
            // current usage while the hero shows the picked point.
            val used = history.memoryUsedGib.lastOrNull()?.value
            // formatGib formats the total from the fleet health memory. Missing health or memory
            // gives a dash.
            val total = fleetHealth?.memory?.totalBytes?.let { formatGib(it) } ?: "—"
            // The caption is used and total, for example 12.0 and "32G" giving "12G / 32G", or
            // just the total when no used sample exists. On the axis, a value strictly between 0
            // and 10 that lies more than 0.05 from a whole number gets one decimal. Example: 2.5
            // gives "2.5%", 3.02 gives "3%", and 12.5 gives "13%".
            ChartSpec(
                points = points,
                color = tokens.chartMem,
                isPercent = true,
                minYMax = 0.0,
                eyebrow = scrubbed?.let { "采样于 ${formatClockTime(it.timestampMs)}" } ?: "主控内存占用",
                heroValue = usedPct?.let { "%.1f".format(Locale.US, it.value) } ?: "—",
                heroUnit = "%",
                caption = used?.let { "%.0fG / %s".format(Locale.US, it, total) } ?: total,
                formatAxis = { value ->
                    if (value > 0 && value < 10 && abs(value - value.roundToInt()) > 0.05) {
                        "%.1f%%".format(Locale.US, value)
                    } else {
                        "${value.roundToInt()}%"
                    }
                },
            )
        }
        TelemetryMetricTab.GPU -> {
            // The same daemon-or-fallback choice as the CPU tab, using the GPU utilisation series.
            val daemon = history.gpuUtilPct
            val hasDaemon = daemon.isNotEmpty()
            // Without GPU data the chart draws active agents, whatever the hero shows.
            val points = if (hasDaemon) daemon else history.activeAgents
            // The scrubbed point, or the latest one, feeds the hero only in the daemon and no-GPU
            // cases.
            val value = scrubbed ?: points.lastOrNull()
            // isPercent follows hasDaemon. Without the daemon series but with GPU rows, the hero
            // shows total VRAM, or the GPU row count when no VRAM is reported. Example: rows with
            // 24 and 48 give "72" with the unit "G VRAM". With no GPU rows it shows the latest
            // session count.
            ChartSpec(
                points = points,
                color = tokens.chartGpu,
                isPercent = hasDaemon,
                minYMax = if (hasDaemon) 0.0 else 2.0,
                eyebrow = scrubbed?.let { "采样于 ${formatClockTime(it.timestampMs)}" }
                    ?: when {
                        // The eyebrow text picks the first matching case: daemon series, then GPU
                        // rows, then the session trend.
                        hasDaemon -> "GPU 集群均值"
                        gpuRows > 0 -> "GPU 显存总量"
                        else -> "活跃会话趋势"
                    },
                heroValue = if (hasDaemon) value?.let { "%.0f".format(Locale.US, it.value) } ?: "—"
                    else if (gpuRows > 0) (if (gpuVramGib > 0) gpuVramGib else gpuRows).toString()
                    else value?.let { it.value.roundToInt().toString() } ?: "—",
                heroUnit = if (hasDaemon) "%" else if (gpuRows > 0) (if (gpuVramGib > 0) "G VRAM" else "GPU") else "会话",
                caption = if (hasDaemon) buildString {
                    // The caption always states the GPU row count and adds total VRAM only when it
                    // is above zero.
                    append("$gpuRows 台 GPU")
                    if (gpuVramGib > 0) append(" · 共 ${gpuVramGib}G VRAM")
                } else if (gpuRows > 0) "GPU 实时利用率未上报 · 叠加活跃趋势" else "当前集群无独立 GPU",
                formatAxis = { value -> if (hasDaemon) "${value.roundToInt()}%" else value.roundToInt().toString() },
            )
        }
    }

    // In single-host mode only two tabs are offered, MEMORY first and then CPU with a fixed
    // sessions label, and there is no GPU tab. Their order also sets their order on screen.
    val tabs = if (isRemote) {
        listOf(
            TelemetryMetricTab.MEMORY to "内存",
            TelemetryMetricTab.CPU to "会话",
        )
    } else {
        // Otherwise every enum entry is shown with its own label, in declaration order.
        TelemetryMetricTab.entries.map { it to it.label }
    }

    // The border alpha depends on dark mode, 0.55 dark and 0.72 light.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SpawnRadius.card),
        color = tokens.surface,
        border = BorderStroke(0.5.dp, tokens.border.copy(alpha = if (tokens.isDark) 0.55f else 0.72f)),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The text column takes weight 1f, so it gets whatever width the tab row leaves and
            // its texts ellipsize rather than push the tabs off screen.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The eyebrow shows the sample time while a point is scrubbed and the series
                    // name otherwise.
                    Text(
                        text = spec.eyebrow,
                        color = tokens.textMuted,
                        style = sectionEyebrowStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = spec.heroValue,
                            color = tokens.textPrimary,
                            style = heroNumberStyle,
                            maxLines = 1,
                        )
                        // The unit sits in a Row aligned to the bottom, and its 3dp bottom padding
                        // raises it above the number's bottom edge.
                        Text(
                            text = spec.heroUnit,
                            color = tokens.textMuted,
                            style = heroUnitStyle,
                            modifier = Modifier.padding(bottom = 3.dp),
                            maxLines = 1,
                        )
                    }
                    Text(
                        text = spec.caption,
                        color = tokens.textMuted,
                        style = numericMetaStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The tab row is wrapped in a Row sized to its content, after the 8dp spacer.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // active compares with selectedTab, the effective tab. A forced MEMORY tab is
                    // marked active even though the stored metricTab differs.
                    tabs.forEach { (tab, label) ->
                        val active = tab == selectedTab
                        // Clipping before clickable bounds the ripple to the rounded shape.
                        // Padding after clickable puts the padding inside the touch target.
                        Column(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { onSelectTab(tab) }
                                .padding(horizontal = 2.dp, vertical = 2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text(
                                text = label,
                                color = if (active) tokens.textPrimary else tokens.textMuted,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                            )
                            // The underline is always laid out and only becomes transparent when
                            // the tab is inactive, so switching tabs does not shift the layout.
                            Box(
                                modifier = Modifier
                                    .size(width = 14.dp, height = 1.5.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (active) tokens.textPrimary else Color.Transparent,
                                    ),
                            )
                        }
                    }
                }
            }
            // A selection on the chart writes scrubbed, which switches the eyebrow to the sample
            // time and the hero to the picked value. minYMax goes in as thresholdPct.
            TelemetryAreaChart(
                points = spec.points,
                isPercent = spec.isPercent,
                thresholdPct = spec.minYMax,
                formatValue = spec.formatAxis,
                color = spec.color,
                height = 76.dp,
                onSelectPoint = { point -> scrubbed = point },
            )
        }
    }
}

/**
 * Host resource summary with three modes. With null health it shows a spinner while loading, the
 * error text if there is one, or nothing. In compact mode it is one row of sessions, autonomy and
 * the tightest disk or host memory. Otherwise it is a bento grid of session and autonomy tiles
 * plus a row of disk and memory tiles. The session, autonomy and intervention figures are derived
 * once before the branch.
 */
@Composable
internal fun PrimaryHostCard(
    health: FleetHealth?,
    showMemory: Boolean,
    compact: Boolean,
    loading: Boolean,
    error: String?,
) {
    val colors = SpawnThemeTokens.colors
    // All three modes live in this Column. return@Column ends the lambda early for the null-health
    // and compact modes.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Loading wins over the error, so a retry in progress hides the old error. If neither is
        // set, the column stays empty.
        if (health == null) {
            if (loading) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    Text(
                        "同步宿主机资源…",
                        color = colors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else if (error != null) {
                Text(error, color = colors.danger, style = MaterialTheme.typography.bodySmall)
            }
            return@Column
        }
        // Counts come from the byState map, and a missing state counts as zero.
        val working = health.byState[FleetState.WORKING] ?: 0
        val waiting = health.byState[FleetState.WAITING] ?: 0
        val blocked = health.byState[FleetState.BLOCKED] ?: 0
        // Each state adds at most 8 blocks, in the order working, waiting, blocked, and the whole
        // list is then cut to 10. Example: working 5, waiting 4, blocked 3 give 5 success, 4 info
        // and 1 danger block.
        val sessionColors = remember(health.live, working, waiting, blocked, colors) {
            buildList {
                repeat(working.coerceAtMost(8)) { add(colors.success) }
                repeat(waiting.coerceAtMost(8)) { add(colors.info) }
                repeat(blocked.coerceAtMost(8)) { add(colors.danger) }
            }.take(10)
        }
        // Example: working 3, waiting 2, blocked 0 give "运行 3 · 待命 2". The blocked part is
        // appended only when the count is above zero.
        val sessionDetail = buildString {
            append("运行 ")
            append(working)
            append(" · 待命 ")
            append(waiting)
            if (blocked > 0) append(" · 阻塞 ").append(blocked)
        }
        val autonomyHours = health.agentHours24h
        val interventions = health.interventions24h
        // The server's humanPerAgentHour is used when present. Otherwise interventions are divided
        // by the hours, floored at 1.0, with null interventions as 0 and null hours as 1.0.
        // Example: 6 over 3.0h gives 2.0, and 6 over 0.5h gives 6.0.
        val interventionPerHour = health.humanPerAgentHour
            ?: (interventions ?: 0).toDouble() / (autonomyHours ?: 1.0).coerceAtLeast(1.0)
        // One minus the rate over 4, clamped to 0.18..1. Example: 2.0 gives 0.5, 6.0 gives -0.5
        // clamped to 0.18, and 0 gives 1.0.
        val autonomyProgress = (1.0 - (interventionPerHour / 4.0)).toFloat().coerceIn(0.18f, 1f)
        // Checked in order: exactly zero interventions, then a known count, then the server rate
        // to one decimal, then a placeholder when nothing is known.
        val autonomyLabel = when {
            interventions == 0 -> "零人工介入"
            interventions != null -> "介入 $interventions 次"
            health.humanPerAgentHour != null -> "介入 %.1f/h".format(Locale.US, health.humanPerAgentHour)
            else -> "统计中"
        }
        val memory = health.memory
        // Compact mode is chosen by the caller when mesh nodes exist.
        if (compact) {
            // Compact summary: sessions, autonomy and the tightest disk (or host memory) in one row
            val tightestDisk = health.disk.minByOrNull { it.freeBytes ?: Long.MAX_VALUE }
            val diskFree = tightestDisk?.freeBytes
            val diskFloor = tightestDisk?.floorBytes
            val diskWarn = tightestDisk?.warnBytes
            // At or below the floor gives danger. A "low" state, or free space at or below the
            // warn level, gives warning. Anything else, including unknown sizes, gives success.
            val diskTone = when {
                diskFree != null && diskFloor != null && diskFree <= diskFloor -> colors.danger
                tightestDisk != null &&
                    (tightestDisk.state == "low" || (diskWarn != null && diskFree != null && diskFree <= diskWarn)) ->
                    colors.warning
                else -> colors.success
            }
            // Used memory is total minus available, floored at 0 so odd figures never go negative.
            val usedMemory = memory?.let { (it.totalBytes - it.availableBytes).coerceAtLeast(0L) }
            // The ratio is clamped to 0.06..1 so the ring never looks empty, and it is 0.08
            // without usable memory figures. It is read only in the memory column below.
            val memoryRatio = if (memory != null && usedMemory != null && memory.totalBytes > 0L) {
                (usedMemory.toFloat() / memory.totalBytes).coerceIn(0.06f, 1f)
            } else {
                0.08f
            }
            HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.4f))
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Three columns of equal weight. The third may end up empty, and it still holds
                // its third of the width.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("会话", color = colors.textMuted, fontSize = 11.sp, lineHeight = 14.sp)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            text = "${health.live}/${health.agentsTotal}",
                            color = colors.textPrimary,
                            style = numericMetricStyle,
                        )
                        // The ring shows live over total agents, or 0.2 when the total is 0. Its
                        // color prefers blocked, then working, then info.
                        MiniRingGauge(
                            progress = if (health.agentsTotal > 0) health.live.toFloat() / health.agentsTotal else 0.2f,
                            color = when {
                                blocked > 0 -> colors.danger
                                working > 0 -> colors.success
                                else -> colors.info
                            },
                            trackColor = colors.surfaceRaised,
                            size = 16.dp,
                            stroke = 2.2.dp,
                        )
                    }
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("24h 自主", color = colors.textMuted, fontSize = 11.sp, lineHeight = 14.sp)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            text = autonomyHours?.let { "%.1fh".format(Locale.US, it) } ?: "—",
                            color = colors.textPrimary,
                            style = numericMetricStyle,
                        )
                        // Without hours the ring shows a fixed 0.25. The color is success only for
                        // exactly zero interventions.
                        MiniRingGauge(
                            progress = if (autonomyHours == null) 0.25f else autonomyProgress,
                            color = if (interventions == 0) colors.success else colors.accent,
                            trackColor = colors.surfaceRaised,
                            size = 16.dp,
                            stroke = 2.2.dp,
                        )
                    }
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The disk takes priority. Host memory shows only when there is no disk entry
                    // at all, and with neither the column stays blank.
                    if (tightestDisk != null) {
                        Text(
                            "${tightestDisk.label} 可用",
                            color = colors.textMuted,
                            fontSize = 11.sp,
                            lineHeight = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // In the success tone the figure uses the normal text color. Warning
                            // and danger color the number itself.
                            Text(
                                text = diskFree?.let { formatGib(it) } ?: "—",
                                color = if (diskTone == colors.success) colors.textPrimary else diskTone,
                                style = numericMetricStyle,
                            )
                            MiniRingGauge(
                                progress = when (diskTone) {
                                    colors.danger -> 0.9f
                                    colors.warning -> 0.72f
                                    else -> 0.28f
                                },
                                color = diskTone,
                                trackColor = colors.surfaceRaised,
                                size = 16.dp,
                                stroke = 2.2.dp,
                            )
                        }
                    } else if (memory != null && usedMemory != null) {
                        Text("主控内存", color = colors.textMuted, fontSize = 11.sp, lineHeight = 14.sp)
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                text = formatGib(usedMemory),
                                color = colors.textPrimary,
                                style = numericMetricStyle,
                            )
                            MiniRingGauge(
                                progress = memoryRatio,
                                color = colors.chartMem,
                                trackColor = colors.surfaceRaised,
                                size = 16.dp,
                                stroke = 2.2.dp,
                            )
                        }
                    }
                }
            }
            // Ends the Column lambda so the full grid below is not also drawn.
            return@Column
        }
        // Full mode shows at most the first two mounts, in the order health.disk lists them.
        val disk = health.disk.take(2)
        // A relative age of the health snapshot. Only the sessions tile shows it, and it is
        // omitted when generatedAtMs is null.
        val dataAgeText = health.generatedAtMs?.let { formatRelativeTime(it) }
        // IntrinsicSize.Max together with fillMaxHeight on each tile gives both tiles the height
        // of the taller one.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            BentoTile(
                label = "会话",
                modifier = Modifier.weight(1f).fillMaxHeight(),
                updatedAt = dataAgeText,
                detail = sessionDetail,
                detailTone = if (blocked > 0) colors.danger else colors.textMuted,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = "${health.live}/${health.agentsTotal}",
                        color = colors.textPrimary,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 19.sp,
                            lineHeight = 23.sp,
                            fontFeatureSettings = "tnum",
                        ),
                    )
                    // The strip takes the width left after the count text and draws the capped
                    // color list built above.
                    StatusBlockStrip(
                        colors = sessionColors,
                        emptyColor = colors.surfaceRaised,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            BentoTile(
                label = "24h 自主",
                modifier = Modifier.weight(1f).fillMaxHeight(),
                detail = autonomyLabel,
                detailTone = if (interventions == 0) colors.success else colors.textMuted,
            ) {
                // The autonomy tile body, with the same hours, progress and intervention rules as
                // the compact column but at a larger size.
                autonomyTileContent(autonomyHours, colors, autonomyProgress, interventions)
            }
        }
        // The second row is skipped when there are no disks and memory is either hidden or
        // unknown.
        if (disk.isNotEmpty() || (showMemory && memory != null)) {
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                disk.forEach { mount ->
                    val free = mount.freeBytes
                    val floor = mount.floorBytes
                    val warn = mount.warnBytes
                    // Low pressure is a "low" state or free space at or below the warn level.
                    // Critical is free space at or below the floor. Critical is checked first for
                    // tone, tint, progress and detail.
                    val lowPressure = mount.state == "low" || (free != null && warn != null && free <= warn)
                    val critical = free != null && floor != null && free <= floor
                    val tone = when {
                        critical -> colors.danger
                        lowPressure -> colors.warning
                        else -> colors.success
                    }
                    val tint = when {
                        critical -> colors.dangerTint
                        lowPressure -> colors.warningTint
                        else -> colors.successTint
                    }
                    // The ring fill is a fixed level per pressure, not a byte ratio.
                    val progress = when {
                        critical -> 0.92f
                        lowPressure -> 0.74f
                        else -> 0.28f
                    }
                    BentoTile(
                        label = "${mount.label} 可用",
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        detail = when {
                            critical -> "空间告急"
                            lowPressure -> "空间偏低"
                            else -> "可用充裕"
                        },
                        detailTone = if (critical || lowPressure) tone else colors.textMuted,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            // Unknown free space shows a placeholder text instead of a size. Only
                            // critical colors the number.
                            Text(
                                text = free?.let { formatGib(it) } ?: "未读",
                                color = if (critical) colors.danger else colors.textPrimary,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleLarge.copy(
                                    fontSize = 19.sp,
                                    lineHeight = 23.sp,
                                    fontFeatureSettings = "tnum",
                                ),
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            MiniRingGauge(
                                progress = progress,
                                color = tone,
                                trackColor = tint,
                                size = 24.dp,
                                stroke = 2.6.dp,
                            )
                        }
                    }
                }
                // Memory fills the second slot only when fewer than two disks are shown. With two
                // disks it is left out even when showMemory is true.
                if (disk.size < 2 && showMemory && memory != null) {
                    val used = (memory.totalBytes - memory.availableBytes).coerceAtLeast(0L)
                    // A total of zero or below gives 0 instead of dividing. Otherwise the ratio is
                    // clamped to 0..1.
                    val usedRatio = if (memory.totalBytes <= 0L) 0f else (used.toFloat() / memory.totalBytes.toFloat()).coerceIn(0f, 1f)
                    val warnBytes = memory.warnBytes
                    // Warns when available memory is strictly below warnBytes, while disks use
                    // at-or-below. A null threshold never warns.
                    val memoryWarn = if (warnBytes == null) false else memory.availableBytes < warnBytes
                    BentoTile(
                        label = "主控内存",
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        detail = "共 ${formatGib(memory.totalBytes)}",
                        detailTone = colors.textMuted,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = formatGib(used),
                                color = if (memoryWarn) colors.warning else colors.textPrimary,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleLarge.copy(
                                    fontSize = 19.sp,
                                    lineHeight = 23.sp,
                                    fontFeatureSettings = "tnum",
                                ),
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            // The ring keeps at least 0.08 fill so a nearly empty host still shows
                            // an arc.
                            MiniRingGauge(
                                progress = usedRatio.coerceAtLeast(0.08f),
                                color = if (memoryWarn) colors.warning else colors.chartMem,
                                trackColor = colors.surfaceRaised,
                                size = 24.dp,
                                stroke = 2.6.dp,
                            )
                        }
                    }
                } else if (disk.size == 1) {
                    // With one disk and no memory tile, the spacer takes the second weight so the
                    // disk tile stays half width, matching the row above.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The body of the full-mode autonomy tile: hours to one decimal, or a dash, next to a ring. The
 * ring shows a fixed 0.25 when hours are unknown and is green only for exactly zero interventions.
 */
@Composable
private fun autonomyTileContent(
    hours24h: Double?,
    colors: SpawnColors,
    progress: Float,
    interventions: Int?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = hours24h?.let { "%.1fh".format(Locale.US, it) } ?: "—",
            color = colors.textPrimary,
            style = MaterialTheme.typography.headlineSmall.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            ),
        )
        MiniRingGauge(
            progress = if (hours24h == null) 0.25f else progress,
            color = if (interventions == 0) colors.success else colors.accent,
            trackColor = colors.surfaceRaised,
            size = 24.dp,
            stroke = 3.dp,
        )
    }
}

// Header row of the mesh node list: draws the node count, the filter chips with their issue count,
// and the stale-update warning.
@Composable
fun MeshHeaderRow(
    list: List<NodeRow>,
    filter: NodeFilter,
    onFilterSelected: (NodeFilter) -> Unit,
    refreshError: String?,
) {
    val colors = SpawnThemeTokens.colors
    // The same rule as the ISSUES filter in NodesScreen: any non-LIVE state, low battery drain or
    // drained flag. The chip badge and the filtered list always agree.
    val issueCount = list.count { it.state != NodeState.LIVE || it.lowBatteryDrain || it.effectiveDrained }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = colors.border.copy(alpha = 0.4f), thickness = 0.5.dp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is of all nodes, not of the filtered rows.
            Text(
                "${list.size} 台节点",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.5.sp, lineHeight = 22.sp),
            )
            // With no nodes the chips are hidden, since every filter would be empty.
            if (list.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NodeFilter.entries.forEach { chip ->
                        val selected = filter == chip
                        // Only the ISSUES chip carries a count, and only when it is above zero.
                        // Example: 3 issues give the ISSUES label followed by " 3".
                        val label = if (chip == NodeFilter.ISSUES && issueCount > 0) {
                            "${chip.label} $issueCount"
                        } else {
                            chip.label
                        }
                        Column(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { onFilterSelected(chip) }
                                .padding(horizontal = 2.dp, vertical = 2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text(
                                label,
                                color = if (selected) colors.textPrimary else colors.textMuted,
                                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Box(
                                modifier = Modifier
                                    .size(width = 14.dp, height = 1.5.dp)
                                    .clip(CircleShape)
                                    .background(if (selected) colors.textPrimary else Color.Transparent),
                            )
                        }
                    }
                }
            }
        }
        // A null refreshError means no warning line is drawn.
        if (refreshError != null) {
            Text(
                "节点状态未及时更新：$refreshError",
                color = colors.warning,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One card per node. It holds a header with name, reach, route and schedulability, an optional CPU
 * sparkline and the status text; then capacity pills; two spec lines; an optional power row with
 * battery bar; and the heartbeat age. An optional colored stripe on the left marks nodes that need
 * attention.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NodeDetailCard(row: NodeRow, telemetry: List<TelemetryPoint>) {
    val colors = SpawnThemeTokens.colors
    // Only the first and third colors of nodeStateColors are used: the tint and the text color for
    // the status.
    val (tint, _, text) = nodeStateColors(row.state, colors)
    // Thin stripe on the left edge for nodes that need attention
    val alertTint =
        when {
            // LOST or low battery gives danger, even when the node is also drained. Drained alone
            // gives warning. Healthy nodes get no stripe.
            row.state == NodeState.LOST || row.lowBatteryDrain -> colors.danger
            row.effectiveDrained -> colors.warning
            else -> null
        }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SpawnRadius.card),
        color = colors.surface,
    ) {
        // IntrinsicSize.Min lets the stripe's fillMaxHeight match the content column instead of
        // taking unbounded height.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            if (alertTint != null) {
                Box(
                    modifier =
                        Modifier
                            .padding(start = 6.dp, top = 14.dp, bottom = 14.dp)
                            .width(2.dp)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(999.dp))
                            .background(alertTint),
                )
            }
            Column(
                modifier = Modifier.weight(1f).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            row.name,
                            style = MaterialTheme.typography.titleMedium,
                            color = colors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Null parts are dropped before joining, so an unknown schedulable flag
                        // leaves no empty separator.
                        Text(
                            listOfNotNull(
                                row.reachText(),
                                row.viaText(),
                                row.schedulable?.let { if (it) "可调度" else "不可调度" },
                            ).joinToString(" · "),
                            color = colors.textMuted,
                            style = monoTextStyle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // No history means no sparkline, and the status text moves up next to the name
                    // column.
                    if (telemetry.isNotEmpty()) {
                        MiniSparkline(
                            telemetry,
                            colors.chartCpu,
                            Modifier.width(64.dp).height(24.dp),
                        )
                    }
                    // A lost node gets its relative lost time after the state label. LIVE nodes
                    // use textSecondary instead of the state text color.
                    MinimalStatusText(
                        buildString {
                            append(row.state.label)
                            if (row.lostSinceMs != null) append(" ${formatRelativeTime(row.lostSinceMs)}")
                        },
                        tint,
                        if (row.state == NodeState.LIVE) colors.textSecondary else text,
                    )
                }

                // The drained pill shows only for LIVE nodes. The pill row is drawn only when at
                // least one pill applies.
                if (row.lowBatteryDrain || (row.effectiveDrained && row.state == NodeState.LIVE)) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (row.lowBatteryDrain) CapacityPill("电量耗尽", colors.danger)
                        if (row.effectiveDrained && row.state == NodeState.LIVE) CapacityPill("调度排残", colors.warning)
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // listOfNotNull drops a null arch. An unknown load still shows the label with
                    // a dash.
                    Text(
                        listOfNotNull(
                            "${row.coresText()} 核",
                            row.arch,
                            row.load1?.let { "负载 ${"%.2f".format(Locale.US, it)}" } ?: "负载 —",
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textPrimary,
                    )
                    Text(
                        buildString {
                            append("内存 ${formatGib(row.memBytes)}")
                            append(" · 磁盘余 ${formatGib(row.diskFreeBytes)}")
                            // GPU utilisation is appended only when the node has a GPU, and it
                            // shows with no decimals.
                            row.gpu?.let {
                                append(" · $it")
                                row.gpuUtilPct?.let { pct -> append(" ${"%.0f%%".format(Locale.US, pct)}") }
                            }
                        },
                        color = colors.textSecondary,
                        style = numericMetaStyle,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The whole power section appears only when power data is present. Its color
                // follows powerTone: LOW is danger, DRAINING is warning, anything else is success.
                row.power?.let { power ->
                    val powerColor =
                        when (row.powerTone()) {
                            PowerTone.LOW -> colors.danger
                            PowerTone.DRAINING -> colors.warning
                            else -> colors.success
                        }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text("电源", color = colors.textMuted, style = MaterialTheme.typography.bodySmall)
                            Text(
                                power.powerText(),
                                color = powerColor,
                                style = numericMetaStyle,
                            )
                        }
                        // The battery bar fills pct over 100, clamped to 0..1. Example: 45 gives
                        // 0.45 of the width and 130 gives the full width.
                        power.batteryPct?.let { pct ->
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(3.dp)
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(colors.surfaceRaised),
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxWidth((pct / 100f).coerceIn(0f, 1f)).fillMaxHeight().background(powerColor),
                                )
                            }
                        }
                    }
                }
                // Without a sample time the card says no heartbeat has been sampled yet instead of
                // showing an age.
                Text(
                    if (row.sampledMs == null) "尚未采样心跳" else "心跳 ${formatRelativeTime(row.sampledMs)}",
                    color = colors.textMuted,
                    style = monoTextStyle,
                )
            }
        }
    }
}

/**
 * A full-width text line for the infra brief. The caller trims it and skips this item when the
 * brief is blank, so the text is never empty here.
 */
@Composable
fun InfraBriefBanner(brief: String) {
    val colors = SpawnThemeTokens.colors
    Text(
        brief,
        style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp),
        color = colors.textPrimary,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
    )
}

// Collapsible system-alert card: a header row with a count and a toggle, and,
// when expanded, the first eight alert rows with their subject, time and text.
@Composable
fun OpenAlertsCollapsibleCard(
    list: List<OpenAlertRow>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.4f))
        // The whole header row is the toggle. IntrinsicSize.Min keeps its height to the tallest
        // text around the 16dp bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(SpawnRadius.tag))
                .clickable(onClick = onToggle)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .width(1.5.dp)
                    .height(16.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(colors.warning),
            )
            Spacer(Modifier.width(10.dp))
            // The count in parentheses is the full list size, even when only part of it is listed
            // below.
            Text(
                text = "系统告警 (${list.size})",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = if (expanded) "收起" else "查看明细",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // At most eight rows are listed. Example: twelve alerts show 12 in the header and
                // eight rows. Dividers go between rows only, never above the first.
                list.take(8).forEachIndexed { index, row ->
                    if (index > 0) {
                        HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.25f))
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(5.dp)
                                        .clip(CircleShape)
                                        .background(colors.warning),
                                )
                                // A blank subject falls back to the alert kind.
                                Text(
                                    text = row.subject.ifBlank { row.kind },
                                    color = colors.textPrimary,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // The fired time is shown as a relative age.
                            Text(
                                text = formatRelativeTime(row.firedAtMs),
                                color = colors.textMuted,
                                style = monoTextStyle,
                            )
                        }
                        Text(
                            text = row.text,
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

// Single-host explainer: a header row that toggles a short note on what the telemetry shows
// when the server reports no mesh nodes.
@Composable
private fun SingleHostModeCard(
    colors: SpawnColors,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.4f))
        // The whole row toggles the explainer text, and the clip bounds the ripple to the tag
        // shape.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(SpawnRadius.tag))
                .clickable(onClick = onToggleExpanded)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "单机模式",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = if (expanded) "收起" else "了解更多",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The note is composed only when expanded, so collapsed it takes no space.
        if (expanded) {
            Text(
                text = "服务器未上报任何节点，遥测只来自主控宿主机：内存取自宿主机，CPU 一栏显示主控活跃会话，不展示 GPU。接入节点后，节点列表与集群负载会自动出现。",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A centered spinner and text, shown only while the node list loads with no rows yet.
 */
@Composable
private fun NodesLoadingPlaceholder() {
    val colors = SpawnThemeTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Text("同步节点状态…", color = colors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
}

// Shown only when the node list failed with no rows loaded; 重试 runs the same refresh as a pull.
@Composable
private fun NodesErrorCard(
    colors: SpawnColors,
    nodes: UiResource<List<NodeRow>>,
    onRefresh: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SpawnRadius.card),
        color = colors.dangerTint,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null error shows as empty text. The caller shows this card only when the error is
            // set.
            Text(
                text = nodes.error.orEmpty(),
                modifier = Modifier.weight(1f),
                color = colors.danger,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Retry calls the same onRefresh as a pull. The refreshing flag and the new resource
            // come back through NodesScreen's parameters.
            Text(
                text = "重试",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(SpawnRadius.tag))
                    .clickable(onClick = onRefresh)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * A plain message card, used when rows exist but the current filter keeps none of them.
 */
@Composable
private fun NodesEmptyCard(colors: SpawnColors) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(SpawnRadius.card), color = colors.surface) {
        Text(
            text = "没有符合筛选条件的节点",
            modifier = Modifier.padding(16.dp),
            color = colors.textMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A small label on a background of the same color at 12% alpha. Node cards use it for the
 * low-battery and drained flags.
 */
@Composable
private fun CapacityPill(label: String, color: Color) {
    Surface(shape = RoundedCornerShape(SpawnRadius.chip), color = color.copy(alpha = 0.12f)) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
