package dev.spawn.android.ui.nodes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.FleetHealth
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.NodeState
import dev.spawn.android.data.model.formatGib
import dev.spawn.android.data.repository.TelemetryHistory
import dev.spawn.android.data.repository.TelemetryPoint
import dev.spawn.android.ui.components.TelemetryAreaChart
import dev.spawn.android.ui.components.formatClockTime
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.heroNumberStyle
import dev.spawn.android.ui.theme.heroUnitStyle
import dev.spawn.android.ui.theme.numericMetaStyle
import dev.spawn.android.ui.theme.sectionEyebrowStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// Cluster telemetry card: picks the chart data and labels for the selected metric tab, draws the
// header with the hero figure, the tab row and the area chart. The scrubbed point is reset when
// the selected tab or the history changes.
@Composable
private fun ClusterTelemetryCard(
    fleetHealth: FleetHealth?,
    rows: List<NodeRow>,
    history: TelemetryHistory,
    isRemote: Boolean,
    selectedTab: TelemetryMetricTab,
    onSelectTab: (TelemetryMetricTab) -> Unit,
) {
    val tokens = SpawnThemeTokens.colors
    // Keyed on both the tab and the history, so a point scrubbed on one series is dropped when the
    // tab switches or new history arrives. It is never shown against a different series.
    var scrubbed by remember(selectedTab, history) { mutableStateOf<TelemetryPoint?>(null) }
    // Rows with a null gpu are not counted. A null gpuVramGb adds 0 to the VRAM total.
    val gpuRows = remember(rows) { rows.count { it.gpu != null } }
    val gpuVramGib = remember(rows) { rows.sumOf { it.gpuVramGb ?: 0 } }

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

    val spec = when (selectedTab) {
        TelemetryMetricTab.CPU -> {
            val daemon = history.clusterCpuLoad
            val hasDaemon = daemon.isNotEmpty()
            // When the daemon load series is empty, the tab plots active sessions instead. The
            // hero then shows a rounded integer, and minYMax 2.0 keeps the chart from flattening
            // at low counts.
            val points = if (hasDaemon) daemon else history.activeAgents
            val load1 = scrubbed ?: points.lastOrNull()
            // LOST nodes are left out of the core count, and a node with null cores adds 0. With
            // no cores, the caption skips this part.
            val cores = rows.filter { it.state != NodeState.LOST }.sumOf { it.cores ?: 0 }
            // This always reads the latest CPU percentage, not the scrubbed point, so the caption
            // does not follow scrubbing.
            val avgCpu = history.clusterCpuPct.lastOrNull()?.value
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
                    if (cores > 0) append("$cores 核")
                    avgCpu?.let {
                        // The separator is added only when the core count was written first. For
                        // example, 16 cores at 42.3% gives "16 核 · 42%", and 0 cores gives "42%".
                        if (isNotEmpty()) append(" · ")
                        append("%.0f%%".format(Locale.US, it))
                    }
                    // If there are neither cores nor a percentage, the caption falls back to the
                    // sample count, so it is never blank.
                    if (isEmpty()) append("${points.size} 样本")
                } else "${points.size} 样本 · 实时采样",
                formatAxis = { value -> if (hasDaemon) "%.1f".format(Locale.US, value) else value.roundToInt().toString() },
            )
        }
        TelemetryMetricTab.MEMORY -> {
            val points = history.memoryPct
            val usedPct = scrubbed ?: points.lastOrNull()
            // This is the latest used GiB, not the scrubbed one. Only the percentage hero follows
            // the scrubbed point.
            val used = history.memoryUsedGib.lastOrNull()?.value
            val total = fleetHealth?.memory?.totalBytes?.let { formatGib(it) } ?: "—"
            // Memory axis labels between 0 and 10 that are more than 0.05 from a whole number keep
            // one decimal. For example, 2.5 gives "2.5%", 2.02 gives "2%", and 12.5 gives "13%".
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
            val daemon = history.gpuUtilPct
            val hasDaemon = daemon.isNotEmpty()
            val points = if (hasDaemon) daemon else history.activeAgents
            val value = scrubbed ?: points.lastOrNull()
            // Without daemon GPU data, the hero falls back in order. It shows total VRAM if any
            // row reports it, otherwise the GPU row count, otherwise the latest active-session
            // count. For example, rows with 24 and 48 GiB show "72" with "G VRAM".
            ChartSpec(
                points = points,
                color = tokens.chartGpu,
                isPercent = hasDaemon,
                minYMax = if (hasDaemon) 0.0 else 2.0,
                eyebrow = scrubbed?.let { "采样于 ${formatClockTime(it.timestampMs)}" }
                    ?: when {
                        // Daemon data takes priority over the GPU-row count. This order must match
                        // heroValue and heroUnit below.
                        hasDaemon -> "GPU 集群均值"
                        gpuRows > 0 -> "GPU 显存总量"
                        else -> "活跃会话趋势"
                    },
                heroValue = if (hasDaemon) value?.let { "%.0f".format(Locale.US, it.value) } ?: "—"
                    else if (gpuRows > 0) (if (gpuVramGib > 0) gpuVramGib else gpuRows).toString()
                    else value?.let { it.value.roundToInt().toString() } ?: "—",
                heroUnit = if (hasDaemon) "%" else if (gpuRows > 0) (if (gpuVramGib > 0) "G VRAM" else "GPU") else "会话",
                caption = if (hasDaemon) buildString {
                    // The GPU row count is always shown here, even when it is 0. VRAM is appended
                    // only when it is positive.
                    append("$gpuRows 台 GPU")
                    if (gpuVramGib > 0) append(" · 共 ${gpuVramGib}G VRAM")
                } else if (gpuRows > 0) "GPU 实时利用率未上报 · 叠加活跃趋势" else "当前集群无独立 GPU",
                formatAxis = { value -> if (hasDaemon) "${value.roundToInt()}%" else value.roundToInt().toString() },
            )
        }
    }

    // Remote sessions offer only the memory and CPU tabs. CPU is labelled "会话" here, and no GPU
    // tab is drawn.
    val tabs = if (isRemote) {
        listOf(
            TelemetryMetricTab.MEMORY to "内存",
            TelemetryMetricTab.CPU to "会话",
        )
    } else {
        // Local mode lists every tab in enum order, using each tab's own label.
        TelemetryMetricTab.entries.map { it to it.label }
    }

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
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The weight lets the header text take the leftover width and ellipsize, so long
                // captions cannot push the tabs off the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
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
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    tabs.forEach { (tab, label) ->
                        val active = tab == selectedTab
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
                            // The inactive underline is transparent rather than absent, so every
                            // tab keeps the same height and labels do not shift when the selection
                            // changes.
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
            TelemetryAreaChart(
                points = spec.points,
                percent = spec.isPercent,
                minYMax = spec.minYMax,
                formatAxis = spec.formatAxis,
                color = spec.color,
                height = 76.dp,
                onPointSelected = { point -> scrubbed = point },
            )
        }
    }
}
