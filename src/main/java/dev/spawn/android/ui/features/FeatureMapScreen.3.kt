package dev.spawn.android.ui.features

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.FeatureDeploy
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.heroNumberStyle
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle

// Compact mission card: title and progress, status line, deploy info and
// expandable raw goal, deploy reason and gate reason texts.
@Composable
private fun MissionOverviewOnlyCard(
    mission: UnifiedMission,
    deploy: FeatureDeploy? = null,
    onOpen: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    val featureMission = mission.featureMission
    val mr = mission.missionRecord
    val brief = mission.brief
    val progress = mission.progressPct
    val goalText = mission.title.trim()
    val displayTitle = mission.displayTitle.trim()
    // The raw goal toggle appears only when the trimmed title is non-blank and differs from the
    // display title, so it never repeats the heading.
    val showRawGoal = goalText.isNotBlank() && goalText != displayTitle
    // Each toggle is keyed by mission.id, so a card reused for another mission starts collapsed,
    // while each mission's expanded state survives recreation.
    var rawExpanded by rememberSaveable(mission.id) { mutableStateOf(false) }
    // Survives a later deploy change or removal, so the reason text below checks the current
    // reason again before showing.
    var reasonExpanded by rememberSaveable(mission.id) { mutableStateOf(false) }
    var gateExpanded by rememberSaveable(mission.id) { mutableStateOf(false) }

    // animateContentSize smooths the height change when any of the three sections expands or
    // collapses.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A blank display title falls back to the mission id.
            Text(
                text = displayTitle.ifBlank { "Mission #${mission.id}" },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 20.sp,
                    lineHeight = 28.sp,
                    fontWeight = FontWeight.Medium,
                ),
                color = colors.textPrimary,
            )
            // The percentage is hidden when progress is null and turns to the success color at 100
            // or above.
            progress?.let {
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "$it%",
                    style = heroNumberStyle.copy(fontSize = 26.sp, lineHeight = 32.sp, letterSpacing = (-0.5).sp),
                    color = if (it >= 100) colors.success else colors.textPrimary,
                )
            }
        }

        val summary = brief?.displayNarrative.orEmpty()
        if (summary.isNotBlank()) {
            Text(
                text = summary,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp, lineHeight = 21.sp),
                color = colors.textSecondary,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        } else if (featureMission?.backlogError.isNullOrBlank() == false || featureMission?.mappingError.isNullOrBlank() == false) {
            // backlogError wins whenever it is non-null. mappingError is used only when
            // backlogError is null.
            val detail = featureMission?.backlogError ?: featureMission?.mappingError.orEmpty()
            Text(detail, style = MaterialTheme.typography.bodySmall, color = colors.textMuted)
        }

        if (mission.isHalted) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val gateReason = mission.lastGateReason
                // Tapping the pause line toggles the gate reason only when one exists. Without one
                // the tap does nothing.
                val hasGateReason = gateReason.isNullOrBlank().not()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When effectiveHalted is null, a fixed waiting message follows the paused
                    // label.
                    Text(
                        text = "已暂停 · ${mission.effectiveHalted ?: "等待定夺"}",
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable(enabled = hasGateReason) {
                                gateExpanded = !gateExpanded
                            },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.danger,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "去主控处理 →",
                        modifier = Modifier
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable(onClick = onOpen)
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.textSecondary,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // gateExpanded may still be true after the reason turns blank. The takeIf then
                // renders nothing.
                if (gateExpanded) {
                    gateReason?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = "门禁：$it",
                            style = monoTextStyle,
                            color = colors.textMuted,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label falls back in order: record counts when its effective total is above
                // 0, then the open task count, then the raw state text.
                val taskLabel = when {
                    mr != null && mr.effectiveTotalTasksCount > 0 -> {
                        "${mr.doneTasksCount}/${mr.effectiveTotalTasksCount} 任务完成"
                    }
                    mission.openTasks > 0 -> "${mission.openTasks} 个开放任务"
                    else -> mission.state
                }
                Text(
                    text = taskLabel,
                    style = numericMetaStyle,
                    color = colors.textSecondary,
                )
                Text(
                    text = "在主控中跟进 →",
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable(onClick = onOpen)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textSecondary,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "#${mission.id}",
                style = monoTextStyle,
                color = colors.textMuted,
            )
            deploy?.let { dep ->
                val dotColor = if (dep.ok) colors.success else colors.danger
                val reason = dep.reason
                val hasReason = reason.isNullOrBlank().not()
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable(enabled = hasReason) { reasonExpanded = !reasonExpanded }
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(dotColor))
                    val text = buildString {
                        // The head is cut to its first 8 characters. Without a head, the text
                        // shows a status word chosen by dep.ok.
                        append(dep.head?.take(8) ?: if (dep.ok) "已部署" else "异常")
                        // The relative time is appended only when atMs is present.
                        dep.atMs?.let { append(" · "); append(formatRelativeTime(it)) }
                    }
                    Text(text, style = monoTextStyle, color = colors.textMuted)
                }
            }
            if (showRawGoal) {
                Text(
                    text = if (rawExpanded) "收起原文" else "原文",
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable { rawExpanded = !rawExpanded }
                        .padding(vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (rawExpanded) colors.accent else colors.textMuted,
                )
            }
        }

        // Checks the reason again because reasonExpanded can outlive the deploy that set it. A
        // null deploy shows nothing.
        if (reasonExpanded && deploy?.reason.isNullOrBlank().not()) {
            Text(deploy?.reason.orEmpty(), style = monoTextStyle, color = colors.textMuted)
        }
        // Checks showRawGoal again because rawExpanded is saved and can stay true after the titles
        // change to match.
        if (rawExpanded && showRawGoal) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SpawnRadius.control),
                color = colors.surface,
            ) {
                Text(
                    goalText,
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textMuted,
                )
            }
        }
        mr?.let {
            // The bar and counts appear only when the record has tasks. The bar width comes from
            // mission.progressPct, not from these counts.
            if (it.tasks.isNotEmpty()) {
                val progressColor = colors.success
                // The track color depends only on whether the theme is dark.
                val track = if (colors.isDark) Color(0xFF26262E) else Color(0xFFE4E4EA)
                // A null progress counts as 0. For example, 45 becomes 0.45, and the fill covers
                // 45% of the track width.
                val pctF = ((progress ?: 0) / 100f)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(track),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // At 0 the fill box is skipped, so only the track is drawn.
                    if (pctF > 0f) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(pctF)
                                .fillMaxHeight()
                                .background(color = progressColor),
                        )
                    }
                }
                // The total here is tasks.size, which can differ from the effectiveTotalTasksCount
                // used in the label above.
                Text(
                    "已合入 ${it.doneTasksCount} · 执行中 ${it.activeTasksCount} · 待审 ${it.reportedTasksCount} · 共 ${it.tasks.size} 子任务",
                    style = numericMetaStyle,
                    color = colors.textMuted,
                )
            }
        }
        // Each card ends with its own divider, so stacked cards are separated without extra
        // spacing.
        HorizontalDivider(color = colors.border.copy(alpha = 0.35f), thickness = 0.5.dp)
    }
}
