/*
 * Renders a modal bottom sheet for inspecting a sub-agent without acting on it. It shows a header
 * with identity and a refresh button, a read-only notice, and one of three sub-tabs chosen by
 * local state. Data comes from SubAgentInspectState plus an optional FleetAgent, and the header
 * prefers agent fields over state.detail fields. The sheet never changes the state it is given:
 * refresh and dismissal go out through the two callbacks, and new data appears only when the
 * caller recomposes with a new state. Loading and error handling depend on whether any cached data
 * exists: with some, a thin bar appears above the tabs; with none, a spinner or an error block
 * replaces the tab content.
 */
package dev.spawn.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.FleetAgent
import dev.spawn.android.data.repository.SubAgentInspectState
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.SyncSheetSystemBars
import dev.spawn.android.ui.theme.monoTextStyle

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs. When agent is null, the header falls back to state.detail and sessionId, and the
 * terminal tab loses its screenTail fallback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubAgentReadOnlySheet(
    state: SubAgentInspectState,
    agent: FleetAgent?,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The isDark flag on these tokens drives the scrim, notice, selected-tab and terminal colours
    // below, so every light/dark split in the sheet reads from this one value.
    val colors = SpawnThemeTokens.colors
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-height stop
    // between hidden and expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Plain remember keeps the chosen tab across recompositions only. It starts at TIMELINE
    // whenever the sheet enters composition again, and it is not restored after activity
    // recreation.
    var subTab by remember { mutableStateOf(InspectSubTab.TIMELINE) }

    // A scrim tap or swipe-down only calls onDismiss; the sheet goes away when the caller stops
    // composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = SpawnRadius.sheet, topEnd = SpawnRadius.sheet),
        containerColor = colors.surface,
        contentColor = colors.textPrimary,
        // 半透明遮罩：黑色 α 25% 亮 / α 40% 暗。
        scrimColor = Color.Black.copy(alpha = if (colors.isDark) 0.40f else 0.25f),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // 同步系统条图标明暗。
        SyncSheetSystemBars(dark = colors.isDark)
        // Children are spaced 12dp apart in this order: header, notice, optional label, optional
        // progress bar, tab strip, content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // sheet 内容避开系统导航条。
                .navigationBarsPadding()
                .padding(horizontal = 18.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 标题行：标题 + 刷新。
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all width left after the refresh button, so
                // long ids are ellipsized rather than pushing the button off the row.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The title resolves in order: agent.agentId, then detail.agentId if it is
                    // non-empty, then sessionId. For example, with agent null and detail.agentId
                    // equal to "", takeIf yields null and sessionId is shown.
                    Text(
                        text = agent?.agentId ?: state.detail?.agentId?.takeIf { it.isNotEmpty() } ?: state.sessionId,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 18.sp,
                            lineHeight = 24.sp,
                        ),
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The subtitle always starts with sessionId and appends " · engine" and " ·
                    // state label" only when present, with agent state taking precedence over
                    // detail state. With no engine but a known state, the result is sessionId, " ·
                    // ", then the label.
                    Text(
                        text = buildString {
                            append(state.sessionId)
                            agent?.engine?.let { append(" · ${it}") }
                            (agent?.state ?: state.detail?.state)?.let { append(" · ${it.displayLabel}") }
                        },
                        style = monoTextStyle,
                        color = colors.textMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The button only invokes onRefresh; progress feedback comes back through
                // state.loading and the indicators below.
                IconButton(onClick = onRefresh) {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "刷新",
                        tint = colors.textSecondary,
                    )
                }
            }

            // 只读模式提示条。
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SpawnRadius.control),
                color = colors.warning.copy(alpha = if (colors.isDark) 0.10f else 0.08f),
            ) {
                // The notice is static text; the sheet has no input field or send action, so it
                // matches what the sheet can do.
                Text(
                    text = "只读模式：仅可查看，不能发送指令。",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.warning,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }

            // 原始 label（FleetAgent.label），独立于 displayLabel：最多三行，超出省略。
            val rawLabel = agent?.label
            // The label appears only when agent is non-null and its label is non-null.
            if (rawLabel != null) {
                Text(
                    text = rawLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textSecondary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // 刷新中但已有缓存数据：标题行下方给一条细进度条。仅有缓存时才显示——
            // 无缓存时由下方居中 spinner 占位，两个进度指示不会同时出现。
            if (state.loading && (state.detail != null || state.commands.isNotEmpty() || state.pane != null)) {
                // Its condition is the negation of the empty flag computed further down, written
                // inline. Both checks must list the same three sources, or the bar and the spinner
                // could show together or not at all.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp),
                    color = colors.accent,
                    trackColor = colors.surfaceRaised,
                )
            }

            // 子 Tab 切换条（时间线 / 指令 / 终端）。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(SpawnRadius.control))
                    .background(colors.surfaceRaised)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The order of entries sets the left-to-right tab order, and weight(1f) on each
                // segment gives them equal widths.
                InspectSubTab.entries.forEach { tab ->
                    val selected = tab == subTab
                    // clip comes before clickable so the ripple stays inside the rounded 9dp pill
                    // instead of the full rectangle.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(9.dp))
                            .clickable { subTab = tab },
                        shape = RoundedCornerShape(9.dp),
                        color = if (selected) {
                            // The selected pill uses surfaceHover in dark mode and surface in
                            // light mode, so it stands out against the surfaceRaised track in
                            // both.
                            if (colors.isDark) colors.surfaceHover else colors.surface
                        } else Color.Transparent,
                    ) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                text = when (tab) {
                                    // This when has no else branch, so adding an InspectSubTab
                                    // entry will not compile until it gets a label here and a
                                    // content branch below.
                                    InspectSubTab.TIMELINE -> "时间线"
                                    InspectSubTab.COMMANDS -> "指令"
                                    InspectSubTab.PANE -> "终端"
                                },
                                style = MaterialTheme.typography.labelLarge,
                                color = if (selected) colors.textPrimary else colors.textMuted,
                            )
                        }
                    }
                }
            }

            // 无任何数据时：加载中显示居中 spinner，读取失败显示错误条。
            val detail = state.detail
            val commands = state.commands
            val pane = state.pane
            // empty holds only when all three sources are absent. With detail null, no commands
            // but a pane present, it is false, so the tabs render even if an error is set.
            val empty = detail == null && commands.isEmpty() && pane == null
            // Loading takes precedence over error. The error block appears only when there is no
            // cached data; once any data exists the error is not shown anywhere in the sheet.
            if (state.loading && empty) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 220dp box is close to the 200dp minimum of the content panels, which
                    // limits how much the sheet height jumps when data arrives.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            } else if (state.error != null && empty) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(SpawnRadius.control),
                    color = colors.dangerTint,
                ) {
                    // The error is rendered through toString, so whatever type it holds is shown
                    // in its default string form.
                    Text(
                        text = state.error.toString(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textPrimary,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
            } else {
                // Each branch reads the detail, commands and pane locals captured above, so
                // switching tabs never refetches data.
                when (subTab) {
                    InspectSubTab.TIMELINE -> {
                        // 时间线倒序（新到旧），最多取 50 条。
                        val timeline = (detail?.timeline ?: emptyList()).reversed().take(50)
                        if (timeline.isEmpty()) {
                            Text(
                                text = "暂无时间线记录",
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.textMuted,
                                modifier = Modifier.padding(vertical = 24.dp),
                            )
                        } else {
                            // 列表高度限定在 200–420dp，超出部分在列表内滚动。
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 200.dp, max = 420.dp),
                            ) {
                                // LazyColumn requires unique keys, so each eventId and sessionSeq
                                // pair must be unique within the shown 50 entries, or the list
                                // throws at runtime.
                                items(
                                    timeline,
                                    key = { "${it.eventId}-${it.sessionSeq}" },
                                ) { event ->
                                    // 点击条目展开完整摘要。
                                    var expanded by remember { mutableStateOf(false) }
                                    // expanded lives in plain remember inside a keyed item. It
                                    // follows its event when the order shifts, but it resets once
                                    // the item scrolls out of composition.
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { expanded = !expanded }
                                            .padding(vertical = 6.dp),
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                    ) {
                                        // The first line always shows the sequence number and
                                        // event name in mono, for example "#12 · " followed by the
                                        // name, cut to one line.
                                        Text(
                                            text = "#${event.sessionSeq} · ${event.eventName}",
                                            style = monoTextStyle,
                                            color = colors.textPrimary,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // When summaryText returns an empty string, the excerpt
                                        // line is omitted. Otherwise it is limited to two lines
                                        // until tapped, and then unbounded.
                                        event.summaryText().takeIf { it.isNotEmpty() }?.let { excerpt ->
                                            Text(
                                                text = excerpt,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = colors.textMuted,
                                                maxLines = if (expanded) Int.MAX_VALUE else 2,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    InspectSubTab.COMMANDS -> {
                        // 指令历史（只读）。
                        if (commands.isEmpty()) {
                            Text(
                                text = "暂无历史指令记录",
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.textMuted,
                                modifier = Modifier.padding(vertical = 24.dp),
                            )
                        } else {
                            // Commands keep their given order; unlike the timeline, they are
                            // neither reversed nor capped.
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 200.dp, max = 420.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The renderer is built once per content pass from the full list
                                // and the theme colours. It is then called per index with this
                                // LazyItemScope, and each commandId must be unique to serve as a
                                // key.
                                val commandItem = SubAgentCommandItem(commands, colors)
                                items(
                                    commands.size,
                                    key = { commands[it].commandId },
                                ) { index -> commandItem(this, index) }
                            }
                        }
                    }

                    // Example: with pane null and the agent's judgement carrying a screenTail, the
                    // tail is shown; with neither, the placeholder appears in the same mono style
                    // as real output.
                    InspectSubTab.PANE -> {
                        // 只读终端快照：pane → agent judgement screenTail 降级 → 空态。
                        val paneText = pane?.text
                            ?: agent?.judgement?.screenTail
                            ?: "暂无终端输出"
                        // Dark mode uses the appShell token, while light mode uses a fixed colour
                        // literal instead of a theme token.
                        val termBg = if (colors.isDark) colors.appShell else Color(0xFFF7F7F9)
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 200.dp, max = 420.dp),
                            shape = RoundedCornerShape(SpawnRadius.nestedCard),
                            color = termBg,
                        ) {
                            // The panel is capped at 420dp, and verticalScroll lets longer output
                            // scroll inside it. There is no horizontal scroll, so long terminal
                            // lines wrap.
                            Text(
                                text = paneText,
                                style = monoTextStyle,
                                color = colors.textSecondary,
                                modifier = Modifier
                                    .verticalScroll(rememberScrollState())
                                    .padding(12.dp),
                            )
                        }
                    }
                }
            }
            // 末尾留白。
            Spacer(Modifier.height(4.dp))
        }
    }
}
