/*
 * Holds one mission task's fields and derives done, active and display-label flags from its state
 * string, testing the shared DONE_TASK_STATES and ACTIVE_TASK_STATES sets.
 */
package dev.spawn.android.data.model

data class MissionTaskRow(
    val id: Long,
    val agentId: String?,
    val sessionId: String?,
    val state: String,
    val title: String,
    val kind: String?,
    val reportExcerpt: String?,
    val gateVerdict: String?,
    val updatedAtMs: Long?
) {
    val isDone: Boolean get() = state in DONE_TASK_STATES
    val isActive: Boolean get() = state in ACTIVE_TASK_STATES
    val stateLabel: String
        get() = when {
            // Done is checked first, so a state in both sets gets the done label.
            isDone -> "已合入"
            state == "reported" -> "待审核"
            isActive -> "执行中"
            state == "cancelled" -> "已取消"
            else -> state.ifBlank { "未知" }
        }
}
