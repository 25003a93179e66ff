package dev.spawn.android.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.NodeState
import dev.spawn.android.data.model.PowerTone
import dev.spawn.android.data.model.formatGib
import dev.spawn.android.data.repository.TelemetryPoint
import dev.spawn.android.ui.components.MiniSparkline
import dev.spawn.android.ui.components.MinimalStatusText
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.components.nodeStateColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NodeDetailCard(row: NodeRow, telemetry: List<TelemetryPoint>) {
    val colors = SpawnThemeTokens.colors
    val (tint, _, text) = nodeStateColors(row.state, colors)
    // Thin stripe on the left edge for nodes that need attention
    val alertTint =
        when {
            row.state == NodeState.LOST || row.lowBatteryDrain -> colors.danger
            row.effectiveDrained -> colors.warning
            else -> null
        }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SpawnRadius.card),
        color = colors.surface,
    ) {
        // IntrinsicSize.Min bounds the row to its content height, so the alert stripe's
        // fillMaxHeight spans exactly the text column instead of an unbounded or zero height.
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
            // weight(1f) gives the content column all width left after the optional stripe.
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
                        // listOfNotNull drops absent parts, so a null schedulable shows neither
                        // label rather than a default.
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
                    // With no telemetry the sparkline is skipped, and the weighted name column
                    // takes its width.
                    if (telemetry.isNotEmpty()) {
                        MiniSparkline(
                            telemetry,
                            colors.chartCpu,
                            Modifier.width(64.dp).height(24.dp),
                        )
                    }
                    // LIVE uses the secondary text colour instead of the state's own text colour.
                    MinimalStatusText(
                        buildString {
                            append(row.state.label)
                            // The relative time is appended whenever lostSinceMs is set, without
                            // checking the state.
                            if (row.lostSinceMs != null) append(" ${formatRelativeTime(row.lostSinceMs)}")
                        },
                        tint,
                        if (row.state == NodeState.LIVE) colors.textSecondary else text,
                    )
                }

                // Same conditions as the two pills below, so the FlowRow exists only when at least
                // one pill shows; an empty row would still take a 10.dp gap in the parent column.
                if (row.lowBatteryDrain || (row.effectiveDrained && row.state == NodeState.LIVE)) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (row.lowBatteryDrain) CapacityPill("电量耗尽", colors.danger)
                        // Only LIVE nodes get this pill, while the stripe above turns
                        // warning-coloured for a drained node in any state.
                        if (row.effectiveDrained && row.state == NodeState.LIVE) CapacityPill("调度排残", colors.warning)
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Locale.US keeps a dot decimal whatever the device locale, e.g. 0.5 becomes
                    // "0.50"; a null load shows a dash, and a null arch is dropped.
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
                            row.gpu?.let {
                                append(" · $it")
                                // Utilisation is shown only when a GPU name exists; "%.0f%%"
                                // rounds, e.g. 37.6 becomes "38%".
                                row.gpuUtilPct?.let { pct -> append(" ${"%.0f%%".format(Locale.US, pct)}") }
                            }
                        },
                        color = colors.textSecondary,
                        style = numericMetaStyle,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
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
                        power.batteryPct?.let { pct ->
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(3.dp)
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(colors.surfaceRaised),
                            ) {
                                // The fill fraction is clamped to 0..1, so 42 gives 0.42 of the
                                // track, while 120 fills it and a negative value leaves it empty.
                                Box(
                                    modifier = Modifier.fillMaxWidth((pct / 100f).coerceIn(0f, 1f)).fillMaxHeight().background(powerColor),
                                )
                            }
                        }
                    }
                }
                // A null sampledMs shows a not-yet-sampled label instead of a relative time.
                Text(
                    if (row.sampledMs == null) "尚未采样心跳" else "心跳 ${formatRelativeTime(row.sampledMs)}",
                    color = colors.textMuted,
                    style = monoTextStyle,
                )
            }
        }
    }
}

@Composable
private fun InfraBriefBanner(brief: String) {
    val colors = SpawnThemeTokens.colors
    Text(
        brief,
        style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp),
        color = colors.textPrimary,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
    )
}
