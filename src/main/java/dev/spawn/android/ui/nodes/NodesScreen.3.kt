package dev.spawn.android.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.FleetHealth
import dev.spawn.android.data.model.FleetState
import dev.spawn.android.data.model.formatGib
import dev.spawn.android.ui.components.BentoTile
import dev.spawn.android.ui.components.MiniRingGauge
import dev.spawn.android.ui.components.StatusBlockStrip
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.numericMetricStyle
import java.util.Locale

@Composable
internal fun PrimaryHostCard(
    health: FleetHealth?,
    showMemory: Boolean,
    compact: Boolean,
    loading: Boolean,
    error: String?,
) {
    val colors = SpawnThemeTokens.colors
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no health data, a spinner shows while loading, otherwise the error if there is one.
        // If neither applies, the card stays empty. Loading wins over a pending error.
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
        val working = health.byState[FleetState.WORKING] ?: 0
        val waiting = health.byState[FleetState.WAITING] ?: 0
        val blocked = health.byState[FleetState.BLOCKED] ?: 0
        // Each state contributes at most 8 blocks, and the strip keeps the first 10 in order:
        // working, waiting, blocked. So blocked blocks are the first to be cut. For example, 5
        // working, 4 waiting and 3 blocked makes 12, which becomes 5 success, 4 info and 1 danger.
        val sessionColors = remember(health.live, working, waiting, blocked, colors) {
            buildList {
                repeat(working.coerceAtMost(8)) { add(colors.success) }
                repeat(waiting.coerceAtMost(8)) { add(colors.info) }
                repeat(blocked.coerceAtMost(8)) { add(colors.danger) }
            }.take(10)
        }
        val sessionDetail = buildString {
            append("运行 ")
            append(working)
            append(" · 待命 ")
            append(waiting)
            if (blocked > 0) append(" · 阻塞 ").append(blocked)
        }
        val autonomyHours = health.agentHours24h
        val interventions = health.interventions24h
        // A rate supplied with the health data is used as is. Otherwise it is interventions
        // divided by agent hours, where missing interventions count as 0, missing hours as 1, and
        // hours below 1 are raised to 1. For example, 6 interventions over 3h gives 2/h, but over
        // 0.5h it gives 6/h.
        val interventionPerHour = health.humanPerAgentHour
            ?: (interventions ?: 0).toDouble() / (autonomyHours ?: 1.0).coerceAtLeast(1.0)
        // At 4 interventions per hour the ring would be empty, and at 0 it is full. The 0.18 floor
        // keeps a visible arc. For example, 2/h gives 0.5, while 6/h gives -0.5, which is clamped
        // to 0.18.
        val autonomyProgress = (1.0 - (interventionPerHour / 4.0)).toFloat().coerceIn(0.18f, 1f)
        // Branch order matters. An exact count of zero gets its own label before any other count.
        // The rate is used only when no count exists, and "统计中" appears only when neither exists.
        val autonomyLabel = when {
            interventions == 0 -> "零人工介入"
            interventions != null -> "介入 $interventions 次"
            health.humanPerAgentHour != null -> "介入 %.1f/h".format(Locale.US, health.humanPerAgentHour)
            else -> "统计中"
        }
        val memory = health.memory
        if (compact) {
            // Compact summary: sessions, autonomy and the tightest disk (or host memory) in one row
            val tightestDisk = health.disk.minByOrNull { it.freeBytes ?: Long.MAX_VALUE }
            val diskFree = tightestDisk?.freeBytes
            val diskFloor = tightestDisk?.floorBytes
            val diskWarn = tightestDisk?.warnBytes
            // Danger is checked before warning, so free space at or below the floor shows as
            // danger even when it is also under the warn level or state is "low".
            val diskTone = when {
                diskFree != null && diskFloor != null && diskFree <= diskFloor -> colors.danger
                tightestDisk != null &&
                    (tightestDisk.state == "low" || (diskWarn != null && diskFree != null && diskFree <= diskWarn)) ->
                    colors.warning
                else -> colors.success
            }
            // Used memory is clamped at 0 in case available exceeds total. The ratio is floored at
            // 0.06 so the ring never looks empty, and 0.08 is used when memory is missing or the
            // total is not positive.
            val usedMemory = memory?.let { (it.totalBytes - it.availableBytes).coerceAtLeast(0L) }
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
                        // With zero agents in total, a fixed 0.2 is shown instead of dividing by
                        // zero.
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
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale is.
                        Text(
                            text = autonomyHours?.let { "%.1fh".format(Locale.US, it) } ?: "—",
                            color = colors.textPrimary,
                            style = numericMetricStyle,
                        )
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
                    // Compact mode shows the tightest disk and falls back to host memory only when
                    // there are no disks. Unlike the full layout, it does not check showMemory.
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
            return@Column
        }
        // The full layout shows at most two mounts, in the order given, so the second row never
        // holds more than two tiles.
        val disk = health.disk.take(2)
        val dataAgeText = health.generatedAtMs?.let { formatRelativeTime(it) }
        // IntrinsicSize.Max together with fillMaxHeight on each tile makes both tiles in the row
        // as tall as the tallest one.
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
                    StatusBlockStrip(
                        colors = sessionColors,
                        emptyColor = colors.surfaceRaised,
                        modifier = Modifier.weight(1f),
                        fillWidth = true,
                    )
                }
            }
            BentoTile(
                label = "24h 自主",
                modifier = Modifier.weight(1f).fillMaxHeight(),
                detail = autonomyLabel,
                detailTone = if (interventions == 0) colors.success else colors.textMuted,
            ) {
                autonomyTileContent(autonomyHours, colors, autonomyProgress, interventions)
            }
        }
        // The second row is drawn only if there is a disk or memory to show in it.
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
                    // Low pressure comes from the reported state or from free space at or below
                    // the warn level. Critical needs both free space and floor to be known.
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
                // Memory takes the second slot only when fewer than two disks are shown and
                // showMemory is set.
                if (disk.size < 2 && showMemory && memory != null) {
                    val used = (memory.totalBytes - memory.availableBytes).coerceAtLeast(0L)
                    // A non-positive total yields 0, which avoids dividing by zero. The gauge
                    // below then lifts the ratio to at least 0.08 so the ring stays visible.
                    val usedRatio = if (memory.totalBytes <= 0L) 0f else (used.toFloat() / memory.totalBytes.toFloat()).coerceIn(0f, 1f)
                    val warnBytes = memory.warnBytes
                    // Memory warns only when available is strictly below the warn level, while
                    // disks also warn at equality. A missing level never warns.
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
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Renders the full-size autonomy figure and ring. Hours use Locale.US so the decimal separator is
 * always a dot, for example 3.5h. When hours are unknown, the value shows "—" and the ring sits at
 * a fixed 0.25 regardless of progress.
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
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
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
