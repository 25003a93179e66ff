package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Pure JSON → model normalizers for the mission catalog.
 */
object MissionCatalogNormalizer {
    /**
     * Accepts a bare array or an object holding a "missions" array; any other shape yields an
     * empty list.
     */
    fun normalizeMissions(raw: JsonElement): List<MissionRecord> {
        val items: List<JsonElement> = if (raw is JsonArray) {
            raw.toList()
        } else {
            raw.asObj()?.let { it.arr("missions") } ?: emptyList()
        }

        return items.mapNotNull { el ->
            val o = el.asObj() ?: return@mapNotNull null
            // Missions and tasks without a numeric id are dropped silently.
            val id = o.long("id") ?: return@mapNotNull null
            // Tasks end up ordered by id, highest first.
            val tasks = o.arr("tasks").mapNotNull { tel ->
                val t = tel.asObj() ?: return@mapNotNull null
                val tid = t.long("id") ?: return@mapNotNull null
                // Title falls back through task_title, label, the first line of brief, then "Task
                // #<id>"; report is trimmed and capped at 600 characters.
                MissionTaskRow(
                    id = tid,
                    agentId = t.str("agent_id"),
                    sessionId = t.str("session_id"),
                    state = t.str("state") ?: "assigned",
                    title = t.str("task_title")
                        ?: t.str("label")
                        ?: t.str("brief")?.lineSequence()?.firstOrNull()?.trim()
                        ?: "Task #$tid",
                    kind = t.str("kind"),
                    reportExcerpt = t.str("report")?.trim()?.take(600),
                    gateVerdict = t.obj("last_gate")?.let { g -> g.str("verdict") },
                    updatedAtMs = t.long("updated_at_ms") ?: t.long("created_at_ms"),
                )
            }.sortedByDescending { task -> task.id }

            MissionRecord(
                id = id,
                text = o.str("text")
                    ?: o.str("summary")
                    ?: o.str("mission_name")
                    ?: "Mission #$id",
                state = o.str("state") ?: "active",
                halted = o.str("halted") ?: o.str("halt"),
                paused = o.str("paused"),
                createdAtMs = o.long("created_at_ms"),
                updatedAtMs = o.long("updated_at_ms"),
                tasks = tasks,
            )
        }
    }

    fun normalizeOpenAlerts(raw: JsonElement): List<OpenAlertRow> {
        val items: List<JsonElement> = if (raw is JsonArray) {
            raw.toList()
        } else {
            raw.asObj()?.let { it.arr("alerts") } ?: emptyList()
        }

        // Newest firing first; alerts without fired_at_ms sort as if fired at 0.
        return items.mapNotNull { el ->
            val o = el.asObj() ?: return@mapNotNull null
            val state = o.str("state")?.lowercase()
            // Only alerts whose state is "open", in any case, are kept; a missing state drops the
            // alert.
            if (state != "open") return@mapNotNull null
            // Key is required, and it also stands in for text when text is absent.
            val key = o.str("key") ?: return@mapNotNull null
            OpenAlertRow(
                key = key,
                kind = o.str("kind") ?: "alert",
                subject = o.str("subject") ?: "",
                text = o.str("text") ?: key,
                firedAtMs = o.long("fired_at_ms"),
            )
        }.sortedByDescending { it.firedAtMs ?: 0L }
    }
}
