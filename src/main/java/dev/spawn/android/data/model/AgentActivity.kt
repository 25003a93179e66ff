/*
 * Holds an agent's activity snapshot: current tool, background jobs, last event, turn state and
 * counters; only jobs is non-nullable.
 */
package dev.spawn.android.data.model

data class AgentActivity(
    val currentTool: String?,
    val currentToolSummary: String?,
    val jobs: List<BackgroundJob>,
    val lastEventName: String?,
    val lastEventAtMs: Long?,
    val turnOpen: Boolean?,
    val turnAtMs: Long?,
    val eventCount: Long?,
    val toolCalls: Long?,
    val executions: Long?,
)
