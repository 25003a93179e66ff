/*
 * Turns epoch-millisecond timestamps and long ids into short display strings, maps fleet, feature
 * and node states to color triples, and draws small Compose labels. Each timestamp formatter
 * returns "—" for a null or non-positive input, so callers can pass missing values straight
 * through. In each color triple the middle color is a tint or raised surface, which lines up with
 * StatusBadge's backgroundColor slot between dotColor and textColor.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.FeatureState
import dev.spawn.android.data.model.FleetState
import dev.spawn.android.data.model.NodeState
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Elapsed seconds are bucketed, and each bucket truncates by integer division. For example, 7199 s
 * gives 1 hour and 90000 s gives 1 day.
 */
fun formatRelativeTime(timestampMs: Long?, nowMs: Long = System.currentTimeMillis()): String {
    if (timestampMs == null || timestampMs <= 0L) return "—"
    val diffSec = (nowMs - timestampMs) / 1000
    // A timestamp ahead of nowMs, such as from clock skew, gets the same label as a very recent
    // one instead of a negative count.
    if (diffSec < 0) return "刚刚"
    if (diffSec < 45) return "刚刚"
    // Between 45 and 59 s, diffSec / 60 is 0, so max lifts it to 1.
    if (diffSec < 3600) return "${max(1L, diffSec / 60)} 分钟前"
    if (diffSec < 86400) return "${diffSec / 3600} 小时前"
    return "${diffSec / 86400} 天前"
}

/**
 * A start later than nowMs is rejected with "—". Hours are shown up to 48 h, so 2879 minutes reads
 * "47h" and 2880 minutes reads "2d".
 */
fun formatDurationBrief(sinceMs: Long?, nowMs: Long = System.currentTimeMillis()): String {
    if (sinceMs == null || sinceMs <= 0L || sinceMs > nowMs) return "—"
    val totalMin = (nowMs - sinceMs) / 60000L
    return when {
        totalMin < 1 -> "<1m"
        totalMin < 60 -> "${totalMin}m"
        totalMin < 48 * 60 -> "${totalMin / 60}h"
        else -> "${totalMin / (60 * 24)}d"
    }
}

fun formatClockTime(timestampMs: Long?): String {
    if (timestampMs == null || timestampMs <= 0L) return "—"
    // A new formatter is built on every call because SimpleDateFormat instances are not
    // thread-safe. Output uses the device's default time zone with a 24-hour clock.
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    return fmt.format(Date(timestampMs))
}

fun formatClockShort(timestampMs: Long?): String {
    if (timestampMs == null || timestampMs <= 0L) return "—"
    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    return fmt.format(Date(timestampMs))
}

/**
 * An id longer than maxLen keeps a head, an ellipsis and the last keepTail characters. With the
 * defaults, a 30-character id becomes 11 + 1 + 6 = 18 characters. The head is never shorter than
 * 3, so a small maxLen can be exceeded.
 */
fun middleEllipsizeId(id: String, keepTail: Int = 6, maxLen: Int = 18): String {
    // Ids no longer than keepTail + 4 are returned unchanged, even when they are longer than
    // maxLen.
    if (id.length <= maxLen || id.length <= keepTail + 4) return id
    val head = id.take((maxLen - keepTail - 1).coerceAtLeast(3))
    return "$head…${id.takeLast(keepTail)}"
}

/**
 * These when expressions have no else branch, so adding a state to the model type stops
 * compilation until a triple is chosen for it.
 */
fun fleetStateColors(state: FleetState, c: SpawnColors): Triple<Color, Color, Color> =
    when (state) {
        FleetState.WORKING -> Triple(c.success, c.successTint, c.success)
        FleetState.WAITING -> Triple(c.info, c.infoTint, c.info)
        FleetState.BLOCKED -> Triple(c.danger, c.dangerTint, c.danger)
        // Finished fleets share the muted look of planned features, with a separate secondary
        // color for the text.
        FleetState.COMPLETED -> Triple(c.textMuted, c.surfaceRaised, c.textSecondary)
        FleetState.UNKNOWN -> Triple(c.warning, c.warningTint, c.warning)
    }

fun featureStateColors(state: FeatureState, c: SpawnColors): Triple<Color, Color, Color> =
    when (state) {
        FeatureState.PLANNED -> Triple(c.textMuted, c.surfaceRaised, c.textSecondary)
        FeatureState.IMPLEMENTED -> Triple(c.info, c.infoTint, c.info)
        FeatureState.VERIFIED -> Triple(c.accent, c.accentTint, c.accent)
        FeatureState.LIVE -> Triple(c.success, c.successTint, c.success)
    }

fun nodeStateColors(state: NodeState, c: SpawnColors): Triple<Color, Color, Color> =
    when (state) {
        NodeState.LIVE -> Triple(c.success, c.successTint, c.success)
        NodeState.DRAINED -> Triple(c.warning, c.warningTint, c.warning)
        NodeState.LOST -> Triple(c.danger, c.dangerTint, c.danger)
    }

/**
 * A 999.dp corner radius clamps to half the height, which gives a pill shape. The "tnum" feature
 * gives digits a fixed width, so changing counts don't make the badge jitter.
 */
@Composable
fun StatusBadge(
    label: String,
    dotColor: Color,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = backgroundColor,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(dotColor),
            )
            Text(
                text = label,
                color = textColor,
                style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** Minimal status: 6dp dot + label. */
@Composable
fun MinimalStatusText(
    label: String,
    dotColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(dotColor),
        )
        Text(
            text = label,
            color = textColor,
            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Default colors are read from SpawnThemeTokens each time the chip is composed. Unlike the status
 * labels, it has no dot and accepts no modifier.
 */
@Composable
fun TagChip(
    text: String,
    color: Color = SpawnThemeTokens.colors.textSecondary,
    backgroundColor: Color = SpawnThemeTokens.colors.surfaceRaised,
) {
    Surface(
        shape = RoundedCornerShape(SpawnRadius.tag),
        color = backgroundColor,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
