/*
 * Checks MissionCatalogNormalizer against hand-written JSON for missions with nested tasks and for
 * open alerts. The inputs include entries with no id, odd states and padded or multi-line text, to
 * show what is dropped, defaulted, trimmed or reordered.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class MissionCatalogNormalizerTest {
    @Test
    fun missions() {
        // A task with no id is dropped, and first() takes mission 1.
        val m = MissionCatalogNormalizer.normalizeMissions(Json.parseToJsonElement("""{"missions":[
            {"id":1,"summary":"S","halt":"h","tasks":[
              {"id":2,"state":"accepted","brief":"first\nsecond","report":"  r  ","last_gate":{"verdict":"pass"},"created_at_ms":4},
              {"id":5}, {"id":6,"state":"cancelled","label":"L"}, {"state":"x"}]},
            {"text":"no id"}, {"id":3}]}""")).first()
        // summary becomes the text, a missing state becomes active, and halt is carried over as
        // halted.
        assertEquals(listOf("S", "active", "h"), listOf(m.text, m.state, m.halted))
        // Tasks come out as 6, 5, 2, the reverse of their input order.
        assertEquals(listOf(6L, 5L, 2L), m.tasks.map { it.id })
        // Title is the label when given, else the first line of brief, else "Task #<id>".
        assertEquals(listOf("L", "Task #5", "first"), m.tasks.map { it.title })
        val done = m.tasks.last()
        // Task 2's report is trimmed, its verdict is taken from last_gate, updatedAtMs falls back
        // to created_at_ms, and accepted gets its own label.
        assertEquals(listOf("r", "pass", 4L, "已合入"), listOf(done.reportExcerpt, done.gateVerdict, done.updatedAtMs, done.stateLabel))
        assertEquals(listOf("已取消", "执行中"), m.tasks.take(2).map { it.stateLabel })
        // One task done (accepted) and one active (no state); the cancelled one is left out of the
        // total of 2, so progress is 1 of 2, 50 percent.
        assertEquals(listOf(1, 1, 2, 50), listOf(m.doneTasksCount, m.activeTasksCount, m.effectiveTotalTasksCount, m.taskProgressPct))
        // A bare array is also read as the mission list, and a mission with no text is titled
        // "Mission #<id>".
        assertEquals(listOf("Mission #3"), MissionCatalogNormalizer.normalizeMissions(Json.parseToJsonElement("""[{"id":3}]""")).map { it.text })
    }

    @Test
    fun openAlerts() {
        val alerts = MissionCatalogNormalizer.normalizeOpenAlerts(Json.parseToJsonElement("""[
            {"key":"k1","state":"OPEN"},{"key":"k2","state":"open","fired_at_ms":5,"text":"t"},
            {"key":"k3","state":"closed","fired_at_ms":9},{"state":"open"},{"key":"k4"}]"""))
        // Only rows with a key and an open state survive, compared without case; k2 with a fired
        // time sorts before k1, kind defaults to alert, and text falls back to the key.
        assertEquals(listOf(OpenAlertRow("k2", "alert", "", "t", 5), OpenAlertRow("k1", "alert", "", "k1", null)), alerts)
    }
}
