/*
 * Holds one normalized mission and derives task counts and a completion percentage from its tasks
 * on each read.
 */
package dev.spawn.android.data.model

import kotlin.math.roundToInt

data class MissionRecord(
    val id: Long,
    val text: String,
    val state: String,
    val halted: String?,
    val paused: String?,
    val createdAtMs: Long?,
    val updatedAtMs: Long?,
    val tasks: List<MissionTaskRow>,
) {
    val doneTasksCount: Int get() = tasks.count { it.isDone }
    val reportedTasksCount: Int get() = tasks.count { it.state == "reported" }
    val activeTasksCount: Int get() = tasks.count { it.isActive }

    /** Tasks that are not cancelled; falls back to all tasks when every task is cancelled. */
    val effectiveTotalTasksCount: Int
        get() {
            // Cancelled tasks leave the denominator unless every task is cancelled.
            val notCancelled = tasks.count { it.state != "cancelled" }
            return if (notCancelled <= 0) tasks.size else notCancelled
        }

    val taskProgressPct: Int?
        get() {
            val total = effectiveTotalTasksCount
            if (total <= 0) return null
            val done = doneTasksCount
            // With 3 tasks, one cancelled and one counted done, the total is 2 and the result is
            // 50. With 2 done of 3, the value is 66.67, which rounds to 67.
            return ((done * 100f) / total).roundToInt().coerceIn(0, 100)
        }
}
