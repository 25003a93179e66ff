package dev.spawn.android.ui.features

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.FeatureDeploy
import dev.spawn.android.data.model.FeatureMission
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.heroNumberStyle
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle

// ── Thin one-line progress card ──────────────────────────────────────────

/**
 * Compact mission progress card: title and percentage, brief narrative,
 * halted notice, mission selector with search toggle, view-mode tabs,
 * deploy-reason and raw-text disclosures, and either the task summary
 * (TASKS mode) or the segmented progress bar with stage filter chips.
 */
@Composable
private fun MissionProgressCard(
    mission: FeatureMission,
    unifiedMission: UnifiedMission,
    missions: List<FeatureMission>,
    deploy: FeatureDeploy? = null,
    menuExpanded: Boolean,
    onCardClick: () -> Unit,
    onMenuDismiss: () -> Unit,
    onMissionSelected: (FeatureMission) -> Unit,
    onOpenGate: () -> Unit,
    viewMode: FeatureViewMode,
    onViewModeChange: (FeatureViewMode) -> Unit,
    searchOpen: Boolean,
    hasSearchQuery: Boolean,
    onSearchToggle: () -> Unit,
    filter: FeatureFilter,
    showFilterRow: Boolean,
    canToggleAll: Boolean,
    allExpanded: Boolean,
    onFilterChange: (FeatureFilter) -> Unit,
    onToggleAll: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    val counts = mission.counts
    // Coerced to at least 1 so a mission with zero features divides by 1 and shows 0% instead of
    // dividing by zero. For example, 3 live plus 2 verified out of 10 features gives 50. toInt()
    // truncates, so 2 of 3 gives 66, not 67.
    val total = counts.features.coerceAtLeast(1)
    // A progressPct supplied by the unified mission always wins. The count-based figure is only a
    // fallback when it is null.
    val pct = unifiedMission.progressPct
        ?: ((counts.live + counts.verified) * 100f / total).toInt()
    // Keyed on the features list, so the live-unverified scan reruns only when that list changes,
    // not on every recomposition.
    val liveUnverifiedCount = remember(mission.features) {
        mission.features.count { it.isLiveUnverified() }
    }
    // MissionRecord drives the TASKS tab.
    val missionRecord = unifiedMission.missionRecord
    // A missing mission record is treated like one with no tasks, which also drops TASKS from the
    // available modes below.
    val tasks = missionRecord?.tasks ?: emptyList()
    // Available view modes: every mode when the mission record has tasks,
    // otherwise only TREE and MINDMAP. Recomputed only when tasks.size changes.
    val availableModes = remember(tasks.size) {
        if (tasks.isNotEmpty()) FeatureViewMode.entries
        else listOf(FeatureViewMode.TREE, FeatureViewMode.MINDMAP)
    }
    val missionText = mission.text.trim()
    val displayTitleText = unifiedMission.displayTitle.trim()
    // Both sides are trimmed before comparing, so mission text that only repeats the title doesn't
    // count as full text, and the raw-text disclosure stays hidden.
    val hasFullMissionText = missionText.isNotBlank() && missionText != displayTitleText

    // Three independent collapsible regions. State is rememberSaveable and
    // keyed by mission.id so it resets when the user switches missions.
    var rawTextShown by rememberSaveable(mission.id) { mutableStateOf(false) }
    var deployReasonShown by rememberSaveable(mission.id) { mutableStateOf(false) }
    var gateReasonShown by rememberSaveable(mission.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            // Animate height changes triggered by disclosure toggles.
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ── Section A: title row + percentage ────────────────────────────
        // Title left, percentage right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            val cleanDisplayTitle = displayTitleText
            // Falls back to the mission id when the trimmed display title is blank, so the title
            // row never renders empty.
            Text(
                text = cleanDisplayTitle.ifBlank { "Mission #${mission.id}" },
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 28.sp
                ),
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.dp))
            // Switches to the success colour at 100 and above, whether the value came from
            // progressPct or from the count fallback.
            Text(
                text = "$pct%",
                style = heroNumberStyle.copy(
                    fontSize = 26.sp,
                    letterSpacing = (-0.5).sp,
                    lineHeight = 32.sp
                ),
                color = if (pct >= 100) colors.success else colors.textPrimary
            )
        }

        // ── Section A.0: mission narrative preview (always shown) ─────────
        // The narrative is never hidden behind a tap-to-reveal control; it is
        // truncated to 3 lines so a long brief cannot dominate the card.
        val previewNarrative = unifiedMission.brief?.displayNarrative
            ?.ifBlank { null }.orEmpty()
        // A blank narrative has already been collapsed to an empty string above, so this check
        // hides the whole text block rather than leaving an empty line.
        if (previewNarrative.isNotBlank()) {
            Text(
                text = previewNarrative,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 13.5.sp, lineHeight = 21.sp
                ),
                color = colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }

        // ── Section A.1: halted / gate block indicator ──────────────────
        if (unifiedMission.isHalted) {
            // Row 1: [gate-text ── flex] ─── [去主控处理 →]
            // Tapping the gate text toggles the full gate reason below.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val halted = unifiedMission.effectiveHalted
                    // When effectiveHalted is null, the fixed waiting text is shown instead of the
                    // string "null".
                    val gateText = "已暂停 · ${halted ?: "等待定夺"}"
                    // The gate text only responds to taps when there is a non-blank reason to
                    // reveal. Otherwise toggling would flip state with nothing to show.
                    val gatePressable = !unifiedMission.lastGateReason.isNullOrBlank()
                    Text(
                        gateText,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.danger,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable(enabled = gatePressable) {
                                gateReasonShown = !gateReasonShown
                            }
                    )
                    Text(
                        "去主控处理 →",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        color = colors.textSecondary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable(onClick = onOpenGate)
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    )
                }
                // The flag alone is not enough: a null or blank reason renders nothing even when
                // gateReasonShown is true. The flag is keyed by mission.id, so it survives the
                // mission leaving and re-entering the halted state.
                if (gateReasonShown) {
                    unifiedMission.lastGateReason
                        ?.takeIf { it.isNotBlank() }
                        ?.let { reason ->
                            Text(
                                "门禁：$reason",
                                style = monoTextStyle,
                                color = colors.textMuted,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3
                            )
                        }
                }
            }
        }

        // ── Section A.4: mission-chip selector + search ──────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Mission selector chip — tap opens the dropdown.
            // Wrapped in Box so DropdownMenu anchors to the chip, not the Row.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The chip row opens the dropdown only when there is more than one mission, since
                // a single mission has nothing to switch to. Whether the menu is open is held by
                // the caller through menuExpanded.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable(enabled = missions.size > 1, onClick = onCardClick)
                        .padding(vertical = 2.dp)
                ) {
                    // The chips receive both disclosure flags and their setters, because they are
                    // what toggle the deploy-reason and raw-text sections rendered further down
                    // this column.
                    missionProgressChips(
                        mission, deploy, colors, deployReasonShown,
                        { deployReasonShown = it }, rawTextShown, { rawTextShown = it }
                    )
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = onMenuDismiss,
                    containerColor = colors.surfaceRaised
                ) {
                    // The current mission is passed so the menu can tell it apart from the others
                    // in the list.
                    missionProgressMenuItems(missions, onMissionSelected, colors, mission)
                }
            }
            // Search toggle button — only shown in TREE mode.
            if (viewMode == FeatureViewMode.TREE) {
                // The button stays highlighted while a query is still applied after the field is
                // closed. The icon switches to Close only while the field is actually open.
                val searchActive = searchOpen || hasSearchQuery
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(SpawnRadius.control))
                        .background(
                            if (searchActive) colors.accentTint
                            else Color.Transparent
                        )
                        .clickable(onClick = onSearchToggle),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (searchOpen) Icons.Rounded.Close else Icons.Rounded.Search,
                        contentDescription = "搜索",
                        tint = if (searchActive) colors.accent else colors.textMuted,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }

        // ── Section A.5: view-mode segmented toggle ──────────────────────
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.heightIn(min = 32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            availableModes.forEach { mode ->
                val selected = viewMode == mode
                val label = when (mode) {
                    // Only the TASKS tab carries a count. The other modes use their own label.
                    FeatureViewMode.TASKS -> "任务(${tasks.size})"
                    else -> mode.label
                }
                Surface(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onViewModeChange(mode) },
                    shape = RoundedCornerShape(8.dp),
                    color = if (selected) colors.surfaceRaised else Color.Transparent
                ) {
                    Text(
                        label,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                        color = if (selected) colors.textPrimary else colors.textMuted,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }

        // ── Deploy reason disclosure ──────────────────────────────────────
        if (deployReasonShown) {
            // Nothing renders when there is no deploy or its reason is blank, even if the chip set
            // deployReasonShown.
            deploy?.reason?.takeIf { it.isNotBlank() }?.let { reason ->
                Text(
                    buildString {
                        append(reason)
                        // The relative time is appended only when the deploy has a timestamp.
                        // Without one, the line is just the reason.
                        deploy?.atMs?.let { append(" · ${formatRelativeTime(it)}") }
                    },
                    style = monoTextStyle,
                    color = colors.textMuted
                )
            }
        }

        // ── Raw text disclosure ───────────────────────────────────────────
        if (rawTextShown && hasFullMissionText) {
            // Shown only when the user opened it and the mission text says more than the title.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SpawnRadius.control),
                color = colors.surface,
            ) {
                Text(
                    missionText,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textMuted,
                    modifier = Modifier.padding(10.dp),
                )
            }
        }

        // ── Section TASKS: MissionRecord task summary ─────────────────────
        if (viewMode == FeatureViewMode.TASKS) {
            // Task stage counters.
            missionRecord?.let { mr ->
                Text(
                    "已合入 ${mr.doneTasksCount} · 执行中 ${mr.activeTasksCount} · 待审 ${mr.reportedTasksCount} · 共 ${tasks.size} 子任务",
                    style = numericMetaStyle,
                    color = colors.textMuted
                )
            }
            // The divider stands in for the progress bar, so the TASKS layout keeps a visual break
            // before the content below.
            HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.35f))
        } else {
            // ── Section B: progress bar + filter chips ───────────────────
            SegmentedFeatureBar(counts)
            if (showFilterRow) {
                // Scrolls sideways instead of wrapping, so a long set of chips keeps the filter
                // row to one line.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                ) {
                    // The ALL chip is always present, even when there are zero features, so there
                    // is always a way back to the unfiltered view.
                    StageFilterChip(
                        "全部 ${counts.features}",
                        filter == FeatureFilter.ALL,
                        colors.textPrimary,
                    ) { onFilterChange(FeatureFilter.ALL) }
                    // Each stage chip appears only when its count is above zero, so empty stages
                    // add no chips to the row.
                    if (counts.live > 0) {
                        StageFilterChip(
                            "上线 ${counts.live}",
                            filter == FeatureFilter.LIVE,
                            colors.success,
                        ) { onFilterChange(FeatureFilter.LIVE) }
                    }
                    if (counts.verified > 0) {
                        StageFilterChip(
                            "验证 ${counts.verified}",
                            filter == FeatureFilter.VERIFIED,
                            colors.accent,
                        ) { onFilterChange(FeatureFilter.VERIFIED) }
                    }
                    if (counts.implemented > 0) {
                        StageFilterChip(
                            "实现 ${counts.implemented}",
                            filter == FeatureFilter.IMPLEMENTED,
                            colors.info,
                        ) { onFilterChange(FeatureFilter.IMPLEMENTED) }
                    }
                    if (counts.planned > 0) {
                        StageFilterChip(
                            "规划 ${counts.planned}",
                            filter == FeatureFilter.PLANNED,
                            colors.textSecondary,
                        ) { onFilterChange(FeatureFilter.PLANNED) }
                    }
                    if (counts.blocked > 0) {
                        StageFilterChip(
                            "阻塞 ${counts.blocked}",
                            filter == FeatureFilter.BLOCKED,
                            colors.danger,
                        ) { onFilterChange(FeatureFilter.BLOCKED) }
                    }
                    // Live but not yet verified features.
                    if (liveUnverifiedCount > 0) {
                        StageFilterChip(
                            "未验上线 $liveUnverifiedCount",
                            filter == FeatureFilter.LIVE_UNVERIFIED,
                            colors.warning,
                        ) { onFilterChange(FeatureFilter.LIVE_UNVERIFIED) }
                    }
                    // The expand/collapse control shows only when the caller says toggling
                    // applies. Its label follows allExpanded as passed in.
                    if (canToggleAll) {
                        val label = if (allExpanded) "展开全部" else "收起全部"
                        Text(
                            label,
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.textMuted,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = onToggleAll)
                                .padding(horizontal = 6.dp, vertical = 4.dp)
                        )
                    }
                }
            }
        }
    }
}
