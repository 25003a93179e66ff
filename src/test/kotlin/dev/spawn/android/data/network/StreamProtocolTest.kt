/*
 * Tests the live-stream path in two steps. SseParser turns raw server-sent-event text into frames,
 * and StreamProtocol.frameToSignal turns each frame plus the current cursor into an optional
 * LiveSignal and the next cursor. The caller threads the cursor, so each call depends on the one
 * before. The second test maps signals to the set of LiveTopic values that should be refreshed.
 */
package dev.spawn.android.data.network

import dev.spawn.android.data.model.LiveSignal
import dev.spawn.android.data.model.LiveTopic
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamProtocolTest {
    @Test
    fun readyEventsAndResyncMoveTheCursorAndStaleIdsAreDropped() {
        // One parser instance keeps unfinished input between feed calls, so "node.upd" and "ated"
        // join into one event name.
        val parser = SseParser()
        // Chunks split mid-line and a CRLF frame, as a socket delivers them.
        val frames = parser.feed("retry: 3000\n\nevent: ready\ndata: {\"latest_event_id\":41,\"replayed\":0}\n\nid: 42\nevent: node.upd") +
            parser.feed("ated\ndata: {}\n\nid: 40\nevent: task.done\r\ndata: {}\r\n\r\n") +
            parser.feed("event: resync\ndata: {\"reason\":\"slow_consumer\",\"latest_event_id\":50}\n\n")
        // The cursor starts null and is replaced by every returned next value, as a stream reader
        // would do.
        var cursor: Long? = null
        val signals = frames.mapNotNull { frame ->
            StreamProtocol.frameToSignal(frame, cursor).let { (signal, next) -> cursor = next; signal }
        }
        // The retry-only frame yields no signal but still carries its retryMs.
        assertEquals(3000L, frames.first().retryMs)
        // The frame with id 40 is below the cursor of 42 set by the node event, so it yields no
        // signal.
        assertEquals(
            listOf(LiveSignal.Ready(41, 0), LiveSignal.Event(42, "node.updated", JsonObject(emptyMap())), LiveSignal.Resync("slow_consumer", 50)),
            signals,
        )
        // The slow_consumer resync leaves the cursor at 42 rather than moving it to 50.
        assertEquals(42L, cursor)
        // Any other resync reason jumps to the server's latest id.
        assertEquals(50L, StreamProtocol.frameToSignal(frames.last().copy(data = "{\"reason\":\"gap\",\"latest_event_id\":50}"), 42).second)
    }

    @Test
    fun topicsFollowTheEventName() {
        // These four topics come with every event name tested here.
        val always = setOf(LiveTopic.FLEET, LiveTopic.MASTER, LiveTopic.DIGEST, LiveTopic.ATTENTION)
        fun topics(name: String, data: String? = null) =
            StreamProtocol.topicsFor(LiveSignal.Event(1, name, data?.let { Json.parseToJsonElement(it) }))
        assertEquals(always + LiveTopic.NODES, topics("node.updated"))
        assertEquals(always + LiveTopic.FEATURES, topics("mission.created"))
        assertEquals(always, topics("turn.stopped"))
        // control.recorded with a resident.set record adds only FEATURES; with no data it adds
        // both FEATURES and NODES.
        assertEquals(always + LiveTopic.FEATURES, topics("control.recorded", """{"detail":{"record":{"type":"resident.set"}}}"""))
        assertEquals(always + LiveTopic.FEATURES + LiveTopic.NODES, topics("control.recorded"))
        // A resync refreshes every topic, while ready refreshes none.
        assertEquals(LiveTopic.entries.toSet(), StreamProtocol.topicsFor(LiveSignal.Resync("gap", null)))
        assertEquals(emptySet<LiveTopic>(), StreamProtocol.topicsFor(LiveSignal.Ready(1, 0)))
    }
}
