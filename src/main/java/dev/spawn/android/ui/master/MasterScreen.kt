package dev.spawn.android.ui.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.AttentionSnapshot
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.MasterReceipt
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.OutboxEntry
import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.model.SessionPane
import dev.spawn.android.data.model.WriteProbeState
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.components.SubAgentCommandContent
import dev.spawn.android.ui.components.formatClockShort
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.sectionEyebrowStyle

/**
 * The Master tab: session card, morning brief, outbox and receipts, then the feed (or the terminal
 * pane) in one list, with the composer below it. onAskMaster asks the master about something: it
 * takes the prompt that prefills the composer; prefillRequest is that prefill coming back.
 */
@Composable
fun MasterScreen(
    landscapeWide: Boolean,
    fleetResource: UiResource<FleetBoard>,
    nodesResource: UiResource<List<NodeRow>>,
    sessionResource: UiResource<SessionDetail>,
    commandsResource: UiResource<List<SessionCommand>>,
    paneResource: UiResource<SessionPane>,
    digestResource: UiResource<DigestSnapshot>,
    attentionResource: UiResource<AttentionSnapshot>,
    writeProbe: WriteProbeState,
    outbox: List<OutboxEntry>,
    receipts: List<MasterReceipt>,
    isRefreshing: Boolean,
    onSend: (String, MasterMode) -> Unit,
    onRetryProbe: () -> Unit,
    onRetryOutbox: (String) -> Unit,
    onDiscardOutbox: (String) -> Unit,
    onDismissReceipt: (String) -> Unit,
    onNodesTab: () -> Unit,
    briefing: UiResource<ExecutiveBriefing>,
    missions: UiResource<List<MissionRecord>>,
    prefillRequest: Pair<Long, String>?,
    onPrefillConsumed: () -> Unit,
    onOpenMissions: () -> Unit,
    onOpenMission: (Long) -> Unit,
    onAskMaster: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = SpawnThemeTokens.colors
    val viewMode = rememberSaveable { mutableStateOf(MasterViewMode.TIMELINE) }
    val feedFilter = rememberSaveable { mutableStateOf(MasterFeedFilter.FOCUSED) }
    val digestExpanded = rememberSaveable { mutableStateOf(false) }
    val decisionsExpanded = rememberSaveable { mutableStateOf(false) }

    val commands = commandsResource.data.orEmpty()
    val timeline = sessionResource.data?.timeline.orEmpty()
    val feed = remember(commands, timeline, feedFilter.value) {
        buildMasterFeed(commands, timeline, feedFilter.value)
    }
    val brief = briefing.data
    val briefDecisions = brief?.decisions.orEmpty()
    val ownerActions = remember(digestResource.data, attentionResource.data) {
        buildOwnerActionItems(digestResource.data, attentionResource.data)
    }

    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isRefreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = colors.accent, trackColor = colors.surfaceRaised)
        }
        // Wide screens keep the column at a readable width in the middle.
        val columnModifier = if (landscapeWide) Modifier.widthIn(max = 760.dp) else Modifier
        LazyColumn(
            modifier = columnModifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "master-session", contentType = "session", content = MasterScreenSurfaceItem(colors, sessionResource))
            item(
                key = "master-brief",
                contentType = "brief",
                content = MasterScreenBriefingItem(
                    agent = fleetResource.data?.supervisor,
                    fleet = fleetResource,
                    nodes = nodesResource,
                    liveSubAgents = fleetResource.data?.subAgents.orEmpty().filter { it.live },
                    digest = digestResource,
                    brief = brief,
                    missionCatalog = missions,
                    briefDecisions = briefDecisions,
                    ownerActions = ownerActions,
                    recentOutcomes = brief?.recentOutcomes.orEmpty(),
                    hasDecisions = briefDecisions.isNotEmpty() || ownerActions.isNotEmpty(),
                    digestExpanded = digestExpanded,
                    viewMode = viewMode,
                    decisionsExpanded = decisionsExpanded,
                    onOpenNodesTab = onNodesTab,
                    onOpenFeaturesTab = onOpenMissions,
                    onOpenMission = onOpenMission,
                    onAskMaster = onAskMaster,
                ),
            )
            if (outbox.isNotEmpty() || receipts.isNotEmpty()) {
                item(
                    key = "master-outbox",
                    contentType = "outbox",
                    content = masterScreenOutboxItem(outbox, receipts, onRetryOutbox, onDiscardOutbox, onDismissReceipt),
                )
            }
            when (viewMode.value) {
                MasterViewMode.TIMELINE -> {
                    item(key = "master-feed-header", contentType = "feed-header", content = masterFeedHeaderItem(feedFilter))
                    if (feed.isEmpty()) {
                        item(key = "master-feed-empty", contentType = "feed-empty") { MasterSessionCard(colors, sessionResource)(this) }
                    } else {
                        items(
                            count = feed.size,
                            key = masterScreenItemKey({ it.uniqueKey }, feed),
                            contentType = masterScreenItemContentType(MasterScreenNoContentType, feed),
                            itemContent = masterScreenFeedItems(feed),
                        )
                    }
                }
                MasterViewMode.PANE -> item(key = "master-pane", contentType = "pane", content = MasterScreenPaneItem(paneResource, viewMode))
            }
        }
        MasterComposer(
            writeProbe = writeProbe,
            onRetryProbe = onRetryProbe,
            onSend = onSend,
            modifier = columnModifier,
            prefillRequest = prefillRequest,
            onPrefillConsumed = onPrefillConsumed,
            pendingOutboxCount = outbox.size,
        )
    }
}

/** The feed's title with the 精简 / 全量 filter choice. */
@Composable
internal fun MasterFeedHeaderRow(
    current: MasterFeedFilter,
    onSelect: (MasterFeedFilter) -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("近期时间线", style = sectionEyebrowStyle, color = colors.textMuted)
        Spacer(Modifier.weight(1f))
        MasterFeedFilter.entries.forEach { filter ->
            val selected = filter == current
            Text(
                text = filter.label,
                style = MaterialTheme.typography.labelMedium,
                color = if (selected) colors.textPrimary else colors.textMuted,
                modifier = Modifier
                    .clip(RoundedCornerShape(SpawnRadius.tag))
                    .clickable { onSelect(filter) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * One feed row: a command (human ones on the user bubble colour), an event, a run of one tool, or
 * a folded summary that opens to show the items it holds.
 */
@Composable
internal fun FeedEntryRow(item: MasterFeedItem) {
    val colors = SpawnThemeTokens.colors
    when (item) {
        is MasterFeedItem.CommandItem -> Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(SpawnRadius.control),
            color = if (item.cmd.principal == "human") colors.userBubble else colors.surfaceRaised,
        ) {
            SubAgentCommandContent(command = item.cmd, colors = colors)
        }
        is MasterFeedItem.EventItem -> FeedLine(
            time = item.event.recordedAtMs,
            title = item.event.eventName,
            text = item.event.summaryText(),
            danger = item.event.eventName == "turn.failed",
        )
        is MasterFeedItem.ToolGroupItem -> FeedLine(
            time = item.sortMs,
            title = "${item.toolName} × ${item.events.size}",
            text = item.events.first().summaryText(),
            danger = false,
        )
        is MasterFeedItem.ActivitySummaryItem -> {
            var expanded by remember(item.uniqueKey) { mutableStateOf(false) }
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val parts = listOfNotNull(
                    item.toolCount.takeIf { it > 0 }?.let { "工具 $it" },
                    item.systemCount.takeIf { it > 0 }?.let { "系统 $it" },
                    item.turnCount.takeIf { it > 0 }?.let { "轮次 $it" },
                )
                Text(
                    text = "已折叠 ${item.foldedItems.size} 项 · ${parts.joinToString(" · ")}" + if (expanded) " · 收起" else " · 展开",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textMuted,
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable { expanded = !expanded }
                        .padding(vertical = 4.dp),
                )
                if (expanded) {
                    item.foldedItems.forEach { FeedEntryRow(item = it) }
                }
            }
        }
    }
}

@Composable
private fun FeedLine(time: Long?, title: String, text: String, danger: Boolean) {
    val colors = SpawnThemeTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(formatClockShort(time), style = monoTextStyle, color = colors.textMuted)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = monoTextStyle, color = if (danger) colors.danger else colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (text.isNotEmpty()) {
                Text(text, style = MaterialTheme.typography.bodySmall, color = colors.textPrimary, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
