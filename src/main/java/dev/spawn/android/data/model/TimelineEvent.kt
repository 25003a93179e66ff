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
        // The result can be an empty string: screen.observed with no usable fields, or an unknown
        // event with an empty payload.
        return when (eventName) {
            "execution.started" -> "启动执行 (${d.str("engine") ?: "agent"})"
            "execution.terminal_started" -> "终端启动 (${d.str("terminal") ?: ""})"
            "message.received" -> d.str("text") ?: "收到消息"
            "message.acted" -> {
                val outcome = d.str("outcome") ?: "acted"
                val why = d.str("why")
                // A blank reason is dropped rather than shown as empty parentheses.
                if (why.isNullOrBlank()) "确认回执: $outcome" else "确认回执: $outcome ($why)"
            }
            "message.taken" -> "引擎已接收指令"
            "message.typed" -> "已键入指令"
            "screen.observed" -> {
                val state = d.str("state") ?: ""
                val evidence = d.str("evidence")?.take(80)
                // Blank parts are skipped and evidence is cut to 80 characters, e.g. "idle ·
                // Waiting for input".
                listOfNotNull(state.ifBlank { null }, evidence?.ifBlank { null }).joinToString(" · ")
            }
            "tool.started" -> {
                val name = d.str("tool_name") ?: "Tool"
                val summary = d.str("summary")
                if (summary.isNullOrBlank()) name else "$name: $summary"
            }
            "tool.completed" -> {
                val ms = d.long("duration_ms")
                if (ms != null) "工具完成 (${ms}ms)" else "工具完成"
            }
            "model.usage" -> {
                val model = d.str("model") ?: "model"
                val out = d.long("output_tokens")
                if (out != null) "$model · 输出 $out tok" else model
            }
            "artifact.committed" -> {
                val a = d.obj("artifact")
                // Only the first 8 characters of the commit are shown.
                val commit = a?.let { it.str("commit") }?.take(8)
                val branch = a?.let { it.str("branch") }
                val proj = a?.let { it.str("project") }
                // Missing fields drop out, keeping the order project · branch · commit.
                val parts = listOfNotNull(proj, branch, commit)
                if (parts.isEmpty()) "产出物已提交" else "已提交: ${parts.joinToString(" · ")}"
            }
            "turn.failed" -> d.str("error") ?: "轮次失败"
            "turn.stopped" -> "轮次结束"
            else -> {
                // Unknown kind: render the first few payload entries.
                d.entries.take(3).joinToString(", ") { "${it.key}=${it.value.toString().take(60)}" }
            }
        }
    }
}
