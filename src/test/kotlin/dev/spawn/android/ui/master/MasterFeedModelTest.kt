/*
 * Checks how buildMasterFeed merges session commands and timeline events into one newest-first
 * feed under the FOCUSED and ALL filters. Both tests use the same fixed lists: six events and four
 * commands with rising timestamps. Two system boot commands share the same text, and one human
 * command is only a space. Each test compares the whole result against an expected list of
 * MasterFeedItem values, so order, folding and grouping are all asserted at once.
 */
package dev.spawn.android.ui.master

import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.TimelineEvent
import dev.spawn.android.ui.master.MasterFeedItem.ActivitySummaryItem
import dev.spawn.android.ui.master.MasterFeedItem.CommandItem
import dev.spawn.android.ui.master.MasterFeedItem.EventItem
import dev.spawn.android.ui.master.MasterFeedItem.ToolGroupItem
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class MasterFeedModelTest {
    /**
     * The id fills two positional slots of TimelineEvent. A tool name, when given, is the only
     * entry in the JSON payload, under "tool_name", which is what ToolGroupItem groups by.
     */
    private fun event(id: Long, name: String, at: Long, tool: String? = null) = TimelineEvent(
        id, name, null, at, id, null,
        JsonObject(tool?.let { mapOf("tool_name" to JsonPrimitive(it)) } ?: emptyMap()),
    )

    /**
     * Every command is built with state "done" and the same flags, so only principal, action, text
     * and time vary between fixtures.
     */
    private fun command(id: Long, principal: String, action: String, text: String, at: Long) =
        SessionCommand(id, action, principal, "done", true, text, null, at, null, null)

    private val started = event(1, "execution.started", 1_000)
    private val bash1 = event(2, "tool.started", 2_000, "Bash")
    private val bash2 = event(3, "tool.started", 3_000, "Bash")
    private val read = event(4, "tool.started", 4_000, "Read")
    /**
     * screen.observed appears in neither expected feed, so it falls outside the set of events the
     * feed keeps.
     */
    private val observed = event(5, "screen.observed", 4_500)
    private val acted = event(6, "message.acted", 5_000)
    private val human = command(11, "human", "input", "hi", 6_000)
    /**
     * boot1 and boot2 carry identical system text; the expected feeds fold them together into one
     * summary.
     */
    private val boot1 = command(12, "system", "start", "You are the Spawn supervisor", 7_000)
    private val boot2 = command(13, "system", "start", "You are the Spawn supervisor", 8_000)
    /**
     * Whitespace-only text, so this command is dropped rather than shown.
     */
    private val blank = command(14, "human", "input", " ", 9_000)

    private val commands = listOf(human, boot1, boot2, blank)
    private val timeline = listOf(started, bash1, bash2, read, observed, acted)

    @Test
    fun focusedFoldsHiddenRunsBetweenVisibleItems() {
        // Newest first; blank commands and events outside the feed's set are dropped.
        assertEquals(
            listOf(
                ActivitySummaryItem(0, 2, 0, listOf(CommandItem(boot2), CommandItem(boot1))),
                CommandItem(human),
                EventItem(acted),
                ActivitySummaryItem(
                    3, 1, 0,
                    listOf(EventItem(read), ToolGroupItem("Bash", listOf(bash2, bash1)), EventItem(started)),
                ),
            ),
            buildMasterFeed(commands, timeline, MasterFeedFilter.FOCUSED),
        )
    }

    /**
     * ALL keeps every feed event visible but still folds the two boot commands and merges the
     * consecutive Bash starts into one ToolGroupItem, newest first.
     */
    @Test
    fun allFoldsRepeatedMechanicalCommandsAndGroupsToolRuns() {
        assertEquals(
            listOf(
                ActivitySummaryItem(0, 2, 0, listOf(CommandItem(boot2), CommandItem(boot1))),
                CommandItem(human),
                EventItem(acted),
                EventItem(read),
                ToolGroupItem("Bash", listOf(bash2, bash1)),
                EventItem(started),
            ),
            buildMasterFeed(commands, timeline, MasterFeedFilter.ALL),
        )
        // Only the last 80 feed events are kept.
        val many = (1L..85L).map { event(it, "message.acted", it) }
        // 85 events in, ids 85 down to 6 out: 80 items, newest first.
        assertEquals(
            (85L downTo 6L).toList(),
            buildMasterFeed(emptyList(), many, MasterFeedFilter.ALL).map { (it as EventItem).event.eventId },
        )
    }
}
