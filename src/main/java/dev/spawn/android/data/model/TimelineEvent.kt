/*
 * Turns a timeline event into a one-line summary by matching its event name against a fixed set of
 * names. Fields are pulled from the JSON detail through nullable lookups (str, long, obj), and a
 * missing field either falls back to a default label or is dropped from the text. An unmatched
 * name gets a generic rendering of the payload.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonObject

/**
 * One timeline event. The payload is decoded as a free JSON object; a few
 * well-known fields are rendered per event name, and anything unrecognized
 * falls back to a rendering of the payload entries.
 */
data class TimelineEvent(
    val eventId: Long,
    val eventName: String,
    val executionId: String?,
    val recordedAtMs: Long?,
    val sessionSeq: Long?,
    val source: String?,
    val detail: JsonObject,
) {
    /** Short human-readable summary of this event. */
    fun summaryText(): String {
        val d = detail
        // Matching is on the exact event name string, so any other name, including a differently
        // cased one, goes to the else branch.
        return when (eventName) {
            "execution.started" -> "启动执行 (${str(d, "engine") ?: "agent"})"
            "execution.terminal_started" -> "终端启动 (${str(d, "terminal") ?: ""})"
            "message.received" -> str(d, "text") ?: "收到消息"
            "message.acted" -> {
                val outcome = str(d, "outcome") ?: "acted"
                val why = str(d, "why")
                // A null or blank why leaves only the outcome. For example, outcome "ok" with why
                // "" renders the label followed by "ok" and no parentheses.
                if (why.isNullOrBlank()) "确认回执: $outcome" else "确认回执: $outcome ($why)"
            }
            "message.taken" -> "引擎已接收指令"
            "message.typed" -> "已键入指令"
            "screen.observed" -> {
                val state = str(d, "state") ?: ""
                // Evidence is cut to at most 80 characters to keep the summary short.
                val evidence = str(d, "evidence")?.take(80)
                // Blank parts are dropped, so state "idle" with no evidence yields just "idle". If
                // both parts are blank, the result is an empty string.
                listOfNotNull(state.ifBlank { null }, evidence?.ifBlank { null }).joinToString(" · ")
            }
            "tool.started" -> {
                val name = str(d, "tool_name") ?: "Tool"
                val summary = str(d, "summary")
                if (summary.isNullOrBlank()) name else "$name: $summary"
            }
            "tool.completed" -> {
                val ms = long(d, "duration_ms")
                if (ms != null) "工具完成 (${ms}ms)" else "工具完成"
            }
            "model.usage" -> {
                val model = str(d, "model") ?: "model"
                val out = long(d, "output_tokens")
                if (out != null) "$model · 输出 $out tok" else model
            }
            "artifact.committed" -> {
                val a = obj(d, "artifact")
                // Only the first 8 characters of the commit are kept. All three parts are null
                // when the artifact object is absent.
                val commit = a?.let { str(it, "commit") }?.take(8)
                val branch = a?.let { str(it, "branch") }
                val proj = a?.let { str(it, "project") }
                // Parts keep the order project, branch, commit. For example, project "app" and
                // branch "main" with no commit join to "app · main".
                val parts = listOfNotNull(proj, branch, commit)
                if (parts.isEmpty()) "产出物已提交" else "已提交: ${parts.joinToString(" · ")}"
            }
            "turn.failed" -> str(d, "error") ?: "轮次失败"
            "turn.stopped" -> "轮次结束"
            else -> {
                // Unknown kind: render the first few payload entries.
                d.entries.take(3).joinToString(", ") { "${it.key}=${it.value.toString().take(60)}" }
            }
        }
    }
}
