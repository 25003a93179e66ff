/*
 * Feeds BriefingNormalizer one messy briefing and checks its defaults, trimming, clamping and
 * dropped items.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BriefingNormalizerTest {
    @Test
    fun briefing() {
        val b = BriefingNormalizer.normalize(Json.parseToJsonElement("""{"overall_status":"weird",
            "situation_narrative":" ","doing_now":"A ","progress_summary":"B",
            "decisions":[{"title":"T","suggested_action":" 建议：do "},{"severity":"high"}],
            "missions":[{"id":1,"progress_pct":140,"doing":"d","why_it_matters":"w"},{"name":"no id"}],
            "recent_outcomes":[{"title":"o","mission_id":1},{"impact":"no title"}]}"""))
        // The unknown status "weird" falls back to BUSY, and schemaVersion and model take defaults
        // because the input has neither.
        assertEquals(listOf(1, "neon", BriefingOverallStatus.BUSY), listOf(b.schemaVersion, b.model, b.overallStatus))
        // A blank narrative is rebuilt from doing_now and progress_summary, each trimmed and then
        // joined with a space.
        assertEquals("A B", b.situationNarrative)
        val d = b.decisions.single()
        // The decision without a title is dropped. The kept one takes its id from the title's
        // hashCode, severity defaults to medium, and the "建议：" prefix is stripped from the action.
        assertEquals(listOf("T".hashCode().toString(), "medium", "待决策", "do", "关于「T」，请给出处理建议："),
            listOf(d.id, d.severity, d.tag, d.suggestedAction, d.prefillPrompt))
        val m = b.missions.single()
        // The missing name becomes "Mission #1", the narrative joins doing and why with "。", and a
        // progress of 140 is clamped to 100.
        assertEquals(listOf("Mission #1", "d。w", 100, "working"), listOf(m.name, m.narrative, m.progressPct, m.status))
        assertEquals(1L, b.recentOutcomes.single().missionId)
        // The status string is matched regardless of case.
        assertEquals(BriefingOverallStatus.NEEDS_ATTENTION,
            BriefingNormalizer.normalize(Json.parseToJsonElement("""{"overall_status":"NEEDS_ATTENTION"}""")).overallStatus)
        // An object with none of the briefing fields throws rather than returning an empty
        // briefing.
        assertTrue(runCatching { BriefingNormalizer.normalize(Json.parseToJsonElement("""{"foo":1}""")) }.isFailure)
    }
}
