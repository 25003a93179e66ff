/*
 * Turns raw mission-catalog and alert JSON into MissionRecord and OpenAlertRow lists. Each
 * normalizer accepts either a bare array or an object holding the list under "missions" or
 * "alerts". It drops entries that are not objects or lack an id or key, and fills missing text
 * fields with fallbacks. The top-level helpers below only forward to the extension readers.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Pure JSON → model normalizers for the mission catalog.
 */
object MissionCatalogNormalizer {
    fun normalizeMissions(raw: JsonElement): List<MissionRecord> {
        val items: List<JsonElement> = if (raw is JsonArray) {
            raw.toList()
        } else {
            // If asObj gives null, the result is an empty list instead of an error.
            asObj(raw)?.let { arr(it, "missions") } ?: emptyList()
        }

        return items.mapNotNull { el ->
            val o = asObj(el) ?: return@mapNotNull null
            // A mission without a numeric id is skipped with all its tasks. Tasks also need their
            // own id and are listed highest id first.
            val id = long(o, "id") ?: return@mapNotNull null
            val tasks = arr(o, "tasks").mapNotNull { tel ->
                val t = asObj(tel) ?: return@mapNotNull null
                val tid = long(t, "id") ?: return@mapNotNull null
                // The title tries task_title, label, the trimmed first line of brief, then "Task
                // #id", so tid 7 with none of these becomes "Task #7". The report is trimmed and
                // capped at 600 characters.
                MissionTaskRow(
                    id = tid,
                    agentId = str(t, "agent_id"),
                    sessionId = str(t, "session_id"),
                    state = str(t, "state") ?: "assigned",
                    title = str(t, "task_title")
                        ?: str(t, "label")
                        ?: str(t, "brief")?.lineSequence()?.firstOrNull()?.trim()
                        ?: "Task #$tid",
                    kind = str(t, "kind"),
                    reportExcerpt = str(t, "report")?.trim()?.take(600),
                    gateVerdict = obj(t, "last_gate")?.let { g -> str(g, "verdict") },
                    updatedAtMs = long(t, "updated_at_ms") ?: long(t, "created_at_ms"),
                )
            }.sortedByDescending { task -> task.id }

            // A missing state defaults to "active". The halted reason comes from "halted", else
            // "halt".
            MissionRecord(
                id = id,
                text = str(o, "text")
                    ?: str(o, "summary")
                    ?: str(o, "mission_name")
                    ?: "Mission #$id",
                state = str(o, "state") ?: "active",
                halted = str(o, "halted") ?: str(o, "halt"),
                paused = str(o, "paused"),
                createdAtMs = long(o, "created_at_ms"),
                updatedAtMs = long(o, "updated_at_ms"),
                tasks = tasks,
            )
        }
    }

    fun normalizeOpenAlerts(raw: JsonElement): List<OpenAlertRow> {
        val items: List<JsonElement> = if (raw is JsonArray) {
            raw.toList()
        } else {
            asObj(raw)?.let { arr(it, "alerts") } ?: emptyList()
        }

        return items.mapNotNull { el ->
            val o = asObj(el) ?: return@mapNotNull null
            val state = str(o, "state")?.lowercase()
            // Only rows whose state is "open" in any letter case pass, and a missing state drops
            // the row.
            if (state != "open") return@mapNotNull null
            // Rows are ordered by fired time, latest first. A missing fired time sorts as 0, after
            // any positive time.
            val key = str(o, "key") ?: return@mapNotNull null
            OpenAlertRow(
                key = key,
                kind = str(o, "kind") ?: "alert",
                subject = str(o, "subject") ?: "",
                text = str(o, "text") ?: key,
                firedAtMs = long(o, "fired_at_ms"),
            )
        }.sortedByDescending { it.firedAtMs ?: 0L }
    }
}

// FleetModels' JSON readers in argument form, as MissionCatalogNormalizer and TimelineEvent call them.
internal fun asObj(e: JsonElement): JsonObject? = e.asObj()

internal fun obj(o: JsonObject, key: String): JsonObject? = o.obj(key)

internal fun arr(o: JsonObject, key: String): List<JsonElement> = o.arr(key)

internal fun str(o: JsonObject, key: String): String? = o.str(key)

internal fun long(o: JsonObject, key: String): Long? = o.long(key)
