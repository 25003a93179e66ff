/*
 * Items of one feed that merges timeline events and session commands with grouped and folded runs
 * of them. Each item exposes sortMs for ordering and uniqueKey for identity. Groups take their
 * time from their first item, and a missing timestamp sorts as 0.
 */
package dev.spawn.android.ui.master

import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.TimelineEvent

// ── 时间轴事件与命令合并流的条目 ──────────────────────────────────────
sealed interface MasterFeedItem {
    val sortMs: Long
    val uniqueKey: String

    data class EventItem(val event: TimelineEvent) : MasterFeedItem {
        override val sortMs = event.recordedAtMs ?: 0L
        /**
         * The session sequence is part of the key, so one event id under different sequences
         * yields distinct items.
         */
        override val uniqueKey = "ev-${event.eventId}-${event.sessionSeq ?: 0L}"
    }

    data class CommandItem(val cmd: SessionCommand) : MasterFeedItem {
        override val sortMs = cmd.createdAtMs ?: 0L
        override val uniqueKey = "cmd-${cmd.commandId}"
    }

    /** 连续 tool 事件聚合 */
    data class ToolGroupItem(val toolName: String, val events: List<TimelineEvent>) : MasterFeedItem {
        override val sortMs = events.firstOrNull()?.recordedAtMs ?: 0L
        override val uniqueKey = "tg-${events.firstOrNull()?.eventId ?: 0L}-${events.lastOrNull()?.eventId ?: 0L}-${events.size}"
    }

    /** 连续 tool/system 事件折叠摘要行 */
    data class ActivitySummaryItem(
        val toolCount: Int,
        val systemCount: Int,
        val turnCount: Int,
        val foldedItems: List<MasterFeedItem>,
    ) : MasterFeedItem {
        override val sortMs = foldedItems.firstOrNull()?.sortMs ?: 0L
        /**
         * An empty fold yields the key fold-null-null-0, since null renders as text in the
         * template.
         */
        override val uniqueKey = "fold-${foldedItems.firstOrNull()?.uniqueKey}-${foldedItems.lastOrNull()?.uniqueKey}-${foldedItems.size}"
    }
}
