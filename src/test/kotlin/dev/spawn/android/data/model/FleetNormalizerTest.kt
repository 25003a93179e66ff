/*
 * Feeds hand-built JSON for each FleetNormalizer entry point and checks which items are dropped,
 * which fields fall back to others, how states map, and which inputs make it throw.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FleetNormalizerTest {
    private fun json(s: String) = Json.parseToJsonElement(s)

    @Test
    fun fleet() {
        // The bare number 3 and the agent without a session_id are both dropped, which leaves two
        // agents.
        val board = FleetNormalizer.normalizeFleet(json("""{"agents":[
            {"session_id":"session_supervisor","judgement":{"state":"blocked","evidence":{"task":"t"}}},
            {"session_id":"s2","agent_id":"a2","state":"working","ended_at_ms":5}, 3, {"agent_id":"x"}],
          "health":{"by_state":{"WORKING":2,"idle":"n"},"memory":{"total_bytes":10},
            "disk":[{"path":"/d","recorded":{"state":"warn"}}]}}"""))
        val (sup, worker) = board.agents
        assertEquals(2, board.agents.size)
        // The supervisor session gets role "supervisor" and rank 0, and its agentId and label fall
        // back to the session id.
        assertEquals(listOf("supervisor", "session_supervisor", "session_supervisor"), listOf(sup.role, sup.agentId, sup.label))
        assertEquals(0, sup.roleRank)
        // The agent without ended_at_ms is live, while the worker with ended_at_ms 5 is not.
        assertTrue(sup.live)
        // With no top-level state, the judgement's "blocked" decides the agent's state.
        assertEquals(FleetState.BLOCKED, sup.state)
        assertEquals("t", sup.judgement?.task)
        assertEquals(listOf("worker", "a2"), listOf(worker.role, worker.label))
        assertEquals(1, worker.roleRank)
        assertFalse(worker.live)
        assertEquals(FleetState.WORKING, worker.state)
        val health = board.health!!
        // "WORKING" maps regardless of case. The "idle" entry, whose value is not a number, ends
        // up as UNKNOWN with 0.
        assertEquals(mapOf(FleetState.WORKING to 2, FleetState.UNKNOWN to 0), health.byState)
        // A memory object holding only total_bytes gives no memory row.
        assertNull(health.memory)
        // A disk's label comes from path and its state from recorded.state.
        assertEquals(listOf("/d", "warn"), health.disk.single().let { listOf(it.label, it.state) })
    }

    @Test
    fun digest() {
        val d = FleetNormalizer.normalizeDigest(json("""{"digest_text":"ok",
            "fleet":{"sessions":3,"live":2,"states":{"idle":2,"busy":5,"x":"y"}},
            "nodes":[{"name":"n1","load1":0.5},{"name":"n2"}],
            "missions":[{"id":4,"halted":"gate","last_gate_failure":{"reason":"r"}},{"title":"no id"}]}"""))
        assertEquals(listOf(3, 2), listOf(d.sessionsCount, d.liveCount))
        // State counts are sorted by count, highest first, and the non-numeric "x" is dropped.
        assertEquals(listOf("busy" to 5, "idle" to 2), d.stateCounts)
        // Only nodes that report load1 appear in nodeLoads.
        assertEquals(mapOf("n1" to 0.5), d.nodeLoads)
        // The mission without an id is dropped; the kept one takes lastGateReason from
        // last_gate_failure.reason.
        assertEquals("r", d.missions.single().lastGateReason)
        assertEquals("ok", d.digestText)
        // A digest without digest_text throws.
        assertTrue(runCatching { FleetNormalizer.normalizeDigest(json("""{"fleet":{}}""")) }.isFailure)
    }

    @Test
    fun attention() {
        val a = FleetNormalizer.normalizeAttention(json("""{"generated_at_ms":1,"pending":[
            {"session_id":"s","label":"L","line":"l","why":"w","since_ms":2},{"label":"no id"}]}"""))
        // The session id fills both of the first two fields, and the entry without a session_id is
        // dropped.
        assertEquals(listOf(AttentionItem("s", "s", "L", "l", "w", 2)), a.pending)
    }

    @Test
    fun session() {
        val s = FleetNormalizer.normalizeSession(json("""{"session_id":"s",
            "state":{"observation":{"state":"waiting"},"agent_id":"a"},"freshness":{"last_session_seq":9},
            "executions":[{"execution_id":"e1","exit_code":0},{"engine":"no id"}],
            "timeline":{},"events":[{"id":3,"event_name":"message.acted","detail":{"outcome":"ok","why":" "}},
              {"event_name":"artifact.committed","detail":{"artifact":{"commit":"0123456789","project":"p"}}}]}"""))
        // The state is read from state.observation.state, and agentId is read from the nested
        // state object as well.
        assertEquals(FleetState.WAITING, s.state)
        assertEquals(listOf("a", "e1"), listOf(s.agentId, s.executions.single().executionId))
        assertEquals(9L, s.sessionSeq)
        // An event without an id gets eventId 0.
        assertEquals(listOf(3L, 0L), s.timeline.map { it.eventId })
        // A blank why is left out of the summary, and the commit hash is cut to its first 8
        // characters after the project.
        assertEquals(listOf("确认回执: ok", "已提交: p · 01234567"), s.timeline.map { it.summaryText() })
        // A plain string works for state too.
        assertEquals(FleetState.COMPLETED, FleetNormalizer.normalizeSession(json("""{"state":"completed"}""")).state)
    }

    @Test
    fun commands() {
        val rows = FleetNormalizer.normalizeCommands(json("""{"commands":[{"id":7,"text":"hi",
            "message":{"taken":2,"taken_at_ms":126000,"acted":{"outcome":"declined","why":"no"}}},{"text":"no id"}]}"""))
        val c = rows.single()
        // The command without an id is dropped, and action defaults to "input".
        assertEquals(listOf(7L, "input"), listOf(c.commandId, c.action))
        // The time from the argument 1000 to taken_at_ms 126000 is 125000 ms, which shows as 2
        // min; taken 2 shows as 2× re-reads.
        assertEquals("接收耗时 2 min · 重复读取 2× · declined: no", c.message?.lifecycleLabel(1000))
        // A bare top-level array is accepted, and command_id serves as the id.
        assertEquals(listOf(1L), FleetNormalizer.normalizeCommands(json("""[{"command_id":1}]""")).map { it.commandId })
    }

    @Test
    fun pane() {
        // The fields not supplied come out as null in the third position.
        assertEquals(SessionPane(1, true, null, "$ "), FleetNormalizer.normalizePane(json("""{"captured_at_ms":1,"live":true,"text":"$ "}""")))
        // An array in place of a pane object throws.
        assertTrue(runCatching { FleetNormalizer.normalizePane(json("[]")) }.isFailure)
    }
}
