/*
 * Renders the metadata strip of a mission progress card as sibling items of a flow row, so the
 * parent FlowRow can wrap each item on its own. No state is held here. The caller owns both
 * MutableState<Boolean> flags, and the deploy tag and the raw text toggle only flip them. The
 * deploy tag appears only when a live deploy exists, and the toggle appears only when
 * hasDifferentRaw is true.
 */
package dev.spawn.android.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.FeatureDeploy
import dev.spawn.android.data.model.FeatureMission
import dev.spawn.android.ui.components.SpawnIcons
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.monoTextStyle

/** Flow row content of the mission progress card: mission id, live deploy tag and raw text toggle. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.MissionRunMeta(
    mission: FeatureMission,
    missions: List<FeatureMission>,
    liveDeploy: FeatureDeploy?,
    showDeployReason: MutableState<Boolean>,
    colors: SpawnColors,
    hasDifferentRaw: Boolean,
    showRawText: MutableState<Boolean>,
) {
    // The id, the feature count and the chevron share one inner Row, so the flow row wraps them as
    // a single unit.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text("#${mission.id} · ${mission.counts.features} 项", color = colors.textMuted, softWrap = false, maxLines = 1, style = monoTextStyle)
        // The chevron is shown only when there is more than one mission, and it has no click
        // handler of its own.
        if (missions.size > 1) {
            Icon(SpawnIcons.chevronDown, contentDescription = "切换任务线", modifier = Modifier.size(13.dp), tint = colors.textMuted)
        }
    }
    if (liveDeploy != null) {
        // The dot colour follows the deploy's ok flag: success when it is true, danger otherwise.
        val dot = if (liveDeploy.ok) colors.success else colors.danger
        // Clip comes before clickable, so the touch ripple follows the rounded tag shape. Clicks
        // are disabled when reason is null or blank.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(SpawnRadius.tag))
                .clickable(enabled = !liveDeploy.reason.isNullOrBlank()) { showDeployReason.value = !showDeployReason.value }
                .padding(horizontal = 2.dp, vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(dot))
            // A null or blank head leaves only the dot. Otherwise, for example, a 40-character
            // head shows just its first 7 characters.
            liveDeploy.head?.takeIf { it.isNotBlank() }?.let {
                Text(it.take(7), color = colors.textMuted, softWrap = false, maxLines = 1, style = monoTextStyle)
            }
        }
    }
    if (hasDifferentRaw) {
        MissionRawTextToggle(showRawText, colors)
    }
}

/**
 * Both the label and the colour read showRawText, so each tap recomposes the text. It uses the
 * accent colour while raw text is shown and the muted colour otherwise.
 */
@Composable
private fun MissionRawTextToggle(showRawText: MutableState<Boolean>, colors: SpawnColors) {
    Text(
        if (showRawText.value) "收起" else "原文",
        modifier = Modifier
            .clip(RoundedCornerShape(SpawnRadius.tag))
            .clickable { showRawText.value = !showRawText.value }
            .padding(horizontal = 3.dp, vertical = 1.dp),
        color = if (showRawText.value) colors.accent else colors.textMuted,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}
