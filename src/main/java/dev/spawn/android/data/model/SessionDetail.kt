/*
 * Bundles one session's fleet state, sequence number, executions, open tools and timeline with its
 * latest event's id and time, both nullable.
 */
package dev.spawn.android.data.model

data class SessionDetail(
    val sessionId: String,
    val agentId: String,
    val state: FleetState,
    val sessionSeq: Long,
    val executions: List<SessionExecution>,
    val openTools: List<OpenTool>,
    val lastEventId: Long?,
    val lastEventAtMs: Long?,
    val timeline: List<TimelineEvent>,
)
