/*
 * Converts a loosely shaped briefing JSON object into an ExecutiveBriefing, filling defaults where
 * values are absent. normalize rejects anything that is not an object, or that has none of the
 * recognised top-level keys. It then passes each decisions, missions and recent_outcomes entry
 * through its private normaliser. Entries that are not objects, or that the normaliser rejects,
 * are dropped.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object BriefingNormalizer {
    fun normalize(raw: JsonElement): ExecutiveBriefing {
        val o = raw.asObj() ?: throw IllegalArgumentException("Invalid briefing JSON")
        val expectedFields = setOf(
            "headline", "overall_status", "situation_narrative",
            "doing_now", "decisions", "missions", "recent_outcomes", "infra_brief",
        )
        // This passes when any one key exists, so an object holding only headline is accepted and
        // every other field takes its default.
        if (expectedFields.none { o.containsKey(it) }) {
            throw IllegalArgumentException("JSON object is not an ExecutiveBriefing")
        }

        // An unknown or absent status becomes BUSY through fromWire.
        val overallStatus = BriefingOverallStatus.fromWire(o.str("overall_status"))
        val doingNow = o.str("doing_now").orEmpty()
        val valueSummary = o.str("value_summary").orEmpty()
        val progressSummary = o.str("progress_summary").orEmpty()

        // A missing or blank situation_narrative is rebuilt from the trimmed, non-blank doing_now,
        // value_summary and progress_summary joined by spaces; for example " Deploying ", "" and
        // "3 of 5" give "Deploying 3 of 5".
        return ExecutiveBriefing(
            schemaVersion = o.int("schema_version") ?: 1,
            generatedAtMs = o.long("generated_at_ms") ?: 0L,
            model = o.str("model") ?: "neon",
            overallStatus = overallStatus,
            headline = o.str("headline").orEmpty(),
            situationNarrative = o.str("situation_narrative")?.trim()?.takeIf { it.isNotBlank() }
                ?: listOf(doingNow, valueSummary, progressSummary)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .joinToString(" "),
            doingNow = doingNow,
            valueSummary = valueSummary,
            progressSummary = progressSummary,
            decisions = o.arr("decisions").mapNotNull { it.asObj()?.let(::normalizeDecision) },
            missions = o.arr("missions").mapNotNull { it.asObj()?.let(::normalizeMission) },
            recentOutcomes = o.arr("recent_outcomes").mapNotNull { it.asObj()?.let(::normalizeOutcome) },
            infraBrief = o.str("infra_brief").orEmpty(),
        )
    }

    private fun normalizeDecision(o: JsonObject): BriefingDecision? {
        // A decision without a title is skipped. A missing id becomes the title's hash code, so
        // id-less decisions with equal titles share an id. The suggested-action prefix is stripped
        // in both full-width and ASCII colon forms, and the fallback prompt quotes at most 36
        // title characters.
        val title = o.str("title") ?: return null
        return BriefingDecision(
            id = o.str("id") ?: title.hashCode().toString(),
            severity = o.str("severity") ?: "medium",
            tag = o.str("tag") ?: "待决策",
            title = title,
            whyItMatters = o.str("why_it_matters").orEmpty(),
            suggestedAction = o.str("suggested_action").orEmpty().trim()
                .removePrefix("建议：")
                .removePrefix("建议:")
                .trim(),
            actionLabel = o.str("action_label").orEmpty().trim(),
            prefillPrompt = o.str("prefill_prompt")
                ?: "关于「${title.take(36)}」，请给出处理建议：",
            missionId = o.long("mission_id"),
        )
    }

    private fun normalizeMission(o: JsonObject): BriefingMission? {
        // A mission without a numeric id is skipped. progress_pct is clamped, so 140 becomes 100
        // and -5 becomes 0, while an absent value stays null. A blank narrative is rebuilt from
        // doing and why_it_matters joined by an ideographic full stop.
        val id = o.long("id") ?: return null
        val doing = o.str("doing").orEmpty()
        val why = o.str("why_it_matters").orEmpty()
        return BriefingMission(
            id = id,
            name = o.str("name") ?: "Mission #$id",
            narrative = o.str("narrative")?.trim()?.takeIf { it.isNotBlank() }
                ?: listOf(doing, why).map { it.trim() }.filter { it.isNotBlank() }.joinToString("。"),
            doing = doing,
            whyItMatters = why,
            progressLabel = o.str("progress_label").orEmpty(),
            progressPct = o.int("progress_pct")?.coerceIn(0, 100),
            status = o.str("status") ?: "working",
            blocker = o.str("blocker"),
            nextStep = o.str("next_step"),
        )
    }

    private fun normalizeOutcome(o: JsonObject): BriefingOutcome? {
        // An outcome needs only a title; the other fields default to empty or null.
        val title = o.str("title") ?: return null
        return BriefingOutcome(
            title = title,
            impact = o.str("impact").orEmpty(),
            missionId = o.long("mission_id"),
            atLabel = o.str("at_label").orEmpty(),
        )
    }
}
