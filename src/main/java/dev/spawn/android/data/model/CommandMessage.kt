/*
 * Renders a command message's delivery and handling history as one display string, with the phase
 * first and any acted outcome appended after " · ".
 */
package dev.spawn.android.data.model

import kotlin.math.floor

data class CommandMessage(
    val state: String,
    val typedAtMs: Long?,
    val takenAtMs: Long?,
    val answeredAtMs: Long?,
    val taken: Int,
    val notTaken: Boolean,
    val actedOutcome: String?,
    val actedWhy: String?,
) {
    fun lifecycleLabel(createdAtMs: Long?): String {
        val takenAt = takenAtMs
        // Branch order matters: with taken at zero, a set takenAtMs falls through to the notTaken
        // and typed checks. A null createdAtMs makes the receive time zero, shown as "<1 s".
        val phase = when {
            takenAt != null && taken >= 1 -> {
                val parts = mutableListOf<String>()
                parts += "接收耗时 ${durationText(takenAt - (createdAtMs ?: takenAt))}"
                answeredAtMs?.let { parts += "回复耗时 ${durationText(it - takenAt)}" }
                if (taken > 1) parts += "重复读取 ${taken}×"
                parts.joinToString(" · ")
            }
            typedAtMs != null && notTaken -> "未接收 (已键入)"
            notTaken -> "未接收 (未键入)"
            typedAtMs != null -> "已键入，待引擎读取"
            else -> "待键入"
        }
        val act = actedOutcome?.let {
            // A declined outcome with a non-blank reason shows that reason's first 79 characters;
            // other outcomes show unchanged.
            if (it == "declined" && !actedWhy.isNullOrBlank()) {
                "declined: ${actedWhy.take(79)}"
            } else {
                actedOutcome
            }
        }
        return if (act != null) "$phase · $act" else phase
    }

    private fun durationText(ms: Long): String {
        // Negative spans clamp to zero and each unit is floored, so 125_000 ms shows "2 min".
        val n = ms.coerceAtLeast(0)
        return when {
            n < 1000 -> "<1 s"
            n < 60_000 -> "${floor(n / 1000.0).toLong()} s"
            n < 3_600_000 -> "${floor(n / 60_000.0).toLong()} min"
            else -> "${floor(n / 3_600_000.0).toLong()} h"
        }
    }
}
