/*
 * Builds two lists for the master screen. One is owner action cards made from digest and attention
 * snapshots. The other is a newest-first feed that merges session commands with selected timeline
 * events. In the ALL filter, runs of identical mechanical commands are folded first, then
 * consecutive starts of the same tool are grouped. In the FOCUSED filter, only commands and events
 * judged relevant stay visible, and each stretch of hidden items between them collapses into one
 * ActivitySummaryItem. isMechanicalCommand is the rule both feed paths use to decide which
 * commands count as noise.
 */
package dev.spawn.android.ui.master

import dev.spawn.android.data.model.AttentionSnapshot
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.TimelineEvent
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun buildOwnerActionItems(
    digest: DigestSnapshot?,
    attention: AttentionSnapshot?,
): List<OwnerActionItem> {
    val items = mutableListOf<OwnerActionItem>()
    // This set is filled while halted missions are added, so it must be complete before the
    // approvals loop reads it to skip duplicates.
    val seenMissionIds = mutableSetOf<Long>()

    digest?.missions?.filter { it.halted != null }?.forEach { mission ->
        val missionId = mission.id
        seenMissionIds += missionId
        val reason = mission.halted?.trim().orEmpty()
        val parts = buildList {
            if (reason.isNotBlank()) add(reason)
            val gate = mission.lastGateReason?.trim()
            if (!gate.isNullOrBlank()) add("Gate: $gate")
            // The mission title is capped at 54 characters so the joined detail stays short.
            val title = mission.title.trim().take(54)
            if (title.isNotBlank()) add(title)
        }
        items.add(
            OwnerActionItem(
                id = "halted-$missionId",
                kind = OwnerActionKind.HALTED,
                title = "Mission #$missionId 已暂停",
                detail = parts.joinToString(" · "),
                askMasterPrompt = "关于 Mission #$missionId（${reason.ifBlank { "已暂停" }}），请说明当前阻塞并给出恢复建议：",
                isBlocking = true,
            ),
        )
    }

    digest?.approvals?.forEach { approval ->
        // Skip halted-mission approvals already covered by a halted mission entry above.
        val missionId = approval.id.removePrefix("mission:").substringBefore(":").toLongOrNull()
        if (approval.kind == "mission_halted" && approval.id.startsWith("mission:") &&
            missionId != null && missionId in seenMissionIds
        ) {
            return@forEach
        }
        val label = approval.label.trim().ifBlank { approval.id }
        items.add(
            OwnerActionItem(
                id = "appr-${approval.id}",
                kind = OwnerActionKind.APPROVAL,
                title = label,
                detail = listOfNotNull(
                    approval.kind.takeIf { it.isNotBlank() },
                    approval.sessionId?.takeIf { it.isNotBlank() },
                ).joinToString(" · "),
                askMasterPrompt = "关于待审批项「${label.take(40)}」：",
                isBlocking = approval.kind.contains("halted") || approval.kind.contains("gate"),
            ),
        )
    }

    val seenNotes = mutableSetOf<String>()
    digest?.forOwner?.forEachIndexed { index, note ->
        val text = note.text.trim()
        if (text.isEmpty()) return@forEachIndexed
        // Set.add returns false for text already seen, so only the first copy of each trimmed note
        // is kept.
        if (!seenNotes.add(text)) return@forEachIndexed
        items.add(
            OwnerActionItem(
                id = "note-$index-${text.hashCode()}",
                kind = OwnerActionKind.NOTE,
                title = text,
                detail = "",
                askMasterPrompt = "回复主控留言「${text.take(36)}」：",
                isBlocking = false,
            ),
        )
    }

    val seenWarnings = mutableSetOf<String>()
    digest?.warnings?.forEachIndexed { index, warning ->
        val text = warning.trim()
        if (text.isEmpty()) return@forEachIndexed
        if (!seenWarnings.add(text)) return@forEachIndexed
        items.add(
            OwnerActionItem(
                id = "warn-$index-${text.hashCode()}",
                kind = OwnerActionKind.WARNING,
                title = text,
                detail = "",
                askMasterPrompt = "请排查系统提醒「${text.take(36)}」：",
                isBlocking = false,
            ),
        )
    }

    val pending = attention?.pending.orEmpty()
    if (pending.isNotEmpty()) {
        // A null or blank reason falls into the default "需要关注" bucket, so every pending item lands
        // in some group.
        val grouped = pending.groupBy { it.why?.trim()?.ifBlank { "需要关注" } ?: "需要关注" }
        // Example: reasons A×3, B×1, C×2 sort to A, C, B, giving the detail "A × 3 · C × 2 · B ×
        // 1". Groups with equal sizes keep their groupBy order.
        val top = grouped.entries.sortedByDescending { it.value.size }
        val primaryWhy = top.firstOrNull()?.key.orEmpty()
        val examples = top.take(3).joinToString(" · ") { "${it.key} × ${it.value.size}" }
        // The example comes from the first item of the largest group. A blank label falls back to
        // the agent id without its "agent_" prefix, and the result is capped at 44 characters.
        val example = top.firstOrNull()?.value?.firstOrNull()?.let { item ->
            item.label.trim().ifBlank { item.agentId.removePrefix("agent_") }
        }?.take(44)
        items.add(
            OwnerActionItem(
                id = "attention-summary",
                kind = OwnerActionKind.ATTENTION,
                title = "${pending.size} 项历史/活跃会话需关注",
                detail = listOfNotNull(examples, example?.let { "示例: $it" }).joinToString(" · "),
                askMasterPrompt = "请汇总当前 ${pending.size} 项待关注会话（主要原因：$primaryWhy）并说明是否需要处理。",
                isBlocking = false,
            ),
        )
    }

    return items
}

fun isMechanicalCommand(cmd: SessionCommand): Boolean {
    val action = cmd.action.trim()
    // "key" actions count as mechanical before the principal is checked, so they match even for
    // human commands.
    if (action.equals("key", ignoreCase = true)) return true
    // Any other human command is never mechanical.
    if (cmd.principal == "human") return false
    if (action.equals("start", ignoreCase = true)) return true
    // Commands whose text starts with one of these generated-message prefixes are treated as
    // mechanical.
    val text = cmd.text?.trim().orEmpty()
    return text.startsWith("You are the Spawn supervisor") ||
        text.startsWith("Spawn: the model auth") ||
        text.startsWith("Spawn dispatcher:")
}

fun buildMasterFeed(
    commands: List<SessionCommand>,
    timeline: List<TimelineEvent>,
    filter: MasterFeedFilter,
): List<MasterFeedItem> {
    // Commands with null or blank text are dropped entirely and never reach either filter.
    val commandItems = commands
        .filter { !it.text.isNullOrBlank() }
        .map { MasterFeedItem.CommandItem(it) }
    val eventItems = timeline
        .filter { it.eventName in RELEVANT_TIMELINE_EVENTS }
        .takeLast(80)
        .map { MasterFeedItem.EventItem(it) }
    val sorted = (commandItems + eventItems).sortedByDescending { it.sortMs }

    return when (filter) {
        // Commands are folded before tools are coalesced. Summaries produced by the fold are not
        // tool starts, so the coalescing step passes them through unchanged.
        MasterFeedFilter.ALL -> coalesceToolRuns(foldRepeatedMechanicalCommands(sorted))
        MasterFeedFilter.FOCUSED -> {
            val out = mutableListOf<MasterFeedItem>()
            val bundle = mutableListOf<MasterFeedItem>()

            // flushBundle replaces the hidden items gathered so far with a single summary, and
            // does nothing when no items are pending.
            fun flushBundle() {
                if (bundle.isEmpty()) return
                var tools = 0
                var system = 0
                var turns = 0
                // tool.started events count as tools and turn.stopped events as turns. Every other
                // event and every command counts as system. Grouped or summary items add their own
                // counts instead.
                bundle.forEach { item ->
                    when (item) {
                        is MasterFeedItem.EventItem -> when (item.event.eventName) {
                            "tool.started" -> tools++
                            "turn.stopped" -> turns++
                            else -> system++
                        }
                        is MasterFeedItem.CommandItem -> system++
                        is MasterFeedItem.ToolGroupItem -> tools += item.events.size
                        is MasterFeedItem.ActivitySummaryItem -> {
                            tools += item.toolCount
                            system += item.systemCount
                            turns += item.turnCount
                        }
                    }
                }
                out.add(
                    MasterFeedItem.ActivitySummaryItem(
                        toolCount = tools,
                        systemCount = system,
                        turnCount = turns,
                        foldedItems = coalesceToolRuns(bundle.toList()),
                    ),
                )
                bundle.clear()
            }

            for (item in sorted) {
                // Only non-mechanical commands and events in FOCUSED_EVENT_NAMES stand alone. Each
                // one closes the current bundle before being added.
                val visible = when (item) {
                    is MasterFeedItem.CommandItem -> !isMechanicalCommand(item.cmd)
                    is MasterFeedItem.EventItem -> item.event.eventName in FOCUSED_EVENT_NAMES
                    else -> false
                }
                if (visible) {
                    flushBundle()
                    out.add(item)
                } else {
                    bundle.add(item)
                }
            }
            // This final flush captures hidden items that come after the last visible one, at the
            // oldest end of the feed.
            flushBundle()
            out
        }
    }
}

/**
 * Only these event names enter the feed. All other timeline events are discarded before sorting.
 */
private val RELEVANT_TIMELINE_EVENTS = setOf(
    "tool.started",
    "message.acted",
    "turn.stopped",
    "turn.failed",
    "execution.started",
    "artifact.committed",
)

/**
 * These event names stay visible in FOCUSED. tool.started, turn.stopped and execution.started are
 * folded into summaries instead.
 */
private val FOCUSED_EVENT_NAMES = setOf(
    "artifact.committed",
    "message.acted",
    "turn.failed",
)

/**
 * Merges adjacent tool.started events that share a tool_name into a ToolGroupItem. A missing or
 * non-primitive tool_name reads as "Tool", so such events group together. Example: Read, Read,
 * Edit becomes one Read group of 2 followed by the single Edit event.
 */
private fun coalesceToolRuns(sorted: List<MasterFeedItem>): List<MasterFeedItem> {
    val out = mutableListOf<MasterFeedItem>()
    var idx = 0
    while (idx < sorted.size) {
        val item = sorted[idx]
        if (item !is MasterFeedItem.EventItem || item.event.eventName != "tool.started") {
            out.add(item)
            idx++
            continue
        }
        val toolName = (item.event.detail["tool_name"] as? JsonPrimitive)?.contentOrNull ?: "Tool"
        val run = mutableListOf(item.event)
        idx++
        while (idx < sorted.size) {
            val next = sorted[idx]
            if (next !is MasterFeedItem.EventItem || next.event.eventName != "tool.started") break
            val nextName = (next.event.detail["tool_name"] as? JsonPrimitive)?.contentOrNull ?: "Tool"
            if (nextName != toolName) break
            run.add(next.event)
            idx++
        }
        // A run of one keeps the original EventItem rather than a group.
        if (run.size >= 2) {
            out.add(MasterFeedItem.ToolGroupItem(toolName = toolName, events = run))
        } else {
            out.add(item)
        }
    }
    return out
}

private fun foldRepeatedMechanicalCommands(items: List<MasterFeedItem>): List<MasterFeedItem> {
    val out = mutableListOf<MasterFeedItem>()
    var idx = 0
    while (idx < items.size) {
        val item = items[idx]
        // Human commands never fold here, including "key" commands that isMechanicalCommand still
        // counts as mechanical.
        if (item !is MasterFeedItem.CommandItem || item.cmd.principal == "human" || !isMechanicalCommand(item.cmd)) {
            out.add(item)
            idx++
            continue
        }
        // The signature is the action plus the first 60 characters of the trimmed text. Two
        // commands with null text therefore match if their actions match.
        val signature = item.cmd.action to item.cmd.text?.trim()?.take(60)
        val run = mutableListOf(item)
        idx++
        while (idx < items.size) {
            val next = items[idx]
            if (next !is MasterFeedItem.CommandItem || next.cmd.principal == "human" || !isMechanicalCommand(next.cmd)) break
            if ((next.cmd.action to next.cmd.text?.trim()?.take(60)) != signature) break
            run.add(next)
            idx++
        }
        // A folded run is counted entirely as system activity, with zero tools and turns.
        if (run.size >= 2) {
            out.add(
                MasterFeedItem.ActivitySummaryItem(
                    toolCount = 0,
                    systemCount = run.size,
                    turnCount = 0,
                    foldedItems = run,
                ),
            )
        } else {
            out.add(item)
        }
    }
    return out
}
